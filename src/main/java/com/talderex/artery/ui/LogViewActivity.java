/*
 * Shows a text file named by the "log" extra and keeps appending new content as the file grows.
 * realtimeShowLog opens the file and schedules a poll on one background thread. Each poll reads
 * new lines from a saved byte offset and posts them to mHandler, which appends them on the main
 * thread. onDestroy stops the polling.
 */
package com.talderex.artery.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.TextView;

import com.talderex.artery.R;
import com.talderex.artery.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LogViewActivity extends Activity {

    static final int UPDATE_LOG_VIEW = 1;
    TextView mLogView;
    TextView mTitle;
    File mLog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.artery_act_logview);
        String path = getIntent().getStringExtra("log");
        mTitle = (TextView) findViewById(R.id.title);

        mLogView = (TextView) findViewById(R.id.context);
        // With no path extra, mLog stays null, the view stays empty and no polling starts.
        if (!TextUtils.isEmpty(path)){
            mLog = new File(path);
        }
        if (mLog != null && mLog.exists()) {
            try {
                realtimeShowLog(mLog);
                mTitle.setText(mLog.getParent()+"/"+mLog.getName());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        exec.shutdown();
        if (mRandomFile != null) {
            try {
                mRandomFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    ScheduledExecutorService exec = Executors.newScheduledThreadPool(1);
    /**
     * Byte offset where the next poll starts reading.
     */
    private long lastTimeFileSize;
    private RandomAccessFile mRandomFile;

    public void realtimeShowLog(final File logFile) throws IOException {
        final RandomAccessFile randomFile = new RandomAccessFile(logFile, "r");
        mRandomFile = randomFile;
        // A file over 100000 bytes is shown from its last 100000 bytes: a 250000-byte file starts
        // at offset 150000, and a 5000-byte file starts at 0.
        lastTimeFileSize = (logFile.length()>100000)?(randomFile.length() - 100000):0;
        // The first poll runs at once, and each later one starts 100 ms after the previous one
        // ends.
        exec.scheduleWithFixedDelay(new Runnable() {

            public void run() {
                try {
                    long len = randomFile.length();
                    if (lastTimeFileSize < len) {
                        LogUtils.d("artery7","catching log");
                        randomFile.seek(lastTimeFileSize);
                        String line = "";
                        int i=0;
                        StringBuilder logPiece = new StringBuilder();
                        // At most 41 lines are taken per poll. A line read past that is not
                        // counted, so the next poll seeks back to the saved offset and reads it
                        // again.
                        while ((line = randomFile.readLine())!= null && i <= 40) {
                            // readLine maps each byte to one char, so re-encoding as ISO-8859-1
                            // recovers the raw bytes, which are then decoded as UTF-8.
                            logPiece.append(new String(line.getBytes("ISO-8859-1"), "UTF-8"))
                                    .append("\n");
                            // Because of that byte-to-char mapping, the line length equals its
                            // byte count; the 1 covers the newline.
                            lastTimeFileSize += line.length() + 1;
                            i++;
                        }

                        Message message = new Message();
                        message.what = UPDATE_LOG_VIEW;
                        Bundle data = new Bundle();
                        data.putString("log", logPiece.toString());
                        message.setData(data);
                        mHandler.sendMessage(message);
                    }
                } catch (Throwable e) {
                    LogUtils.e(e.toString());
                }
            }
        }, 0, 100, TimeUnit.MILLISECONDS);
    }

    /**
     * Built while the activity is constructed on the main thread, so handleMessage runs there and
     * may touch mLogView.
     */
    final Handler mHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_LOG_VIEW:
                    String log = msg.getData().getString("log");
                    if (!TextUtils.isEmpty(log)) {
                        mLogView.append(log);
                    }
                    break;
                default:
                 break;
            }

        }
    };

}
