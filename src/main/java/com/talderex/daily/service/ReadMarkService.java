/*
 * Manages read marks, the ids of read posts, through four commands carried in the cmd extra. Save
 * stores one id in AppDataStore. Load copies every stored mark into DataHolder's memory. Backup
 * writes up to BACKUP_COUNT_MAX ids to a comma-separated file, at most once per run of the
 * StateMachine flag and once per 24 hours. Restore reads that file back into the store and then
 * runs load, so restore followed by use needs no separate load call.
 */
package com.talderex.daily.service;

import android.content.Context;
import android.content.Intent;

import com.talderex.daily.controller.DataHolder;
import com.talderex.daily.controller.PreferenceController;
import com.talderex.daily.controller.StateMachine;
import com.talderex.daily.db.AppDataStore;
import com.talderex.daily.util.MiscUtils;
import com.mcxiaoke.next.Charsets;
import com.mcxiaoke.next.utils.IOUtils;
import com.mcxiaoke.next.utils.LogUtils;
import com.mcxiaoke.next.utils.StringUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class ReadMarkService extends BaseIntentService {

    private static final String TAG = ReadMarkService.class.getSimpleName();

    public ReadMarkService() {
        super(TAG);
    }

    public static void backup(Context context) {
        startService(context, ServiceConstants.CMD_READ_MARKS_BACKUP, 0);
    }

    public static void restore(Context context) {
        startService(context, ServiceConstants.CMD_READ_MARKS_RESTORE, 0);
    }

    public static void load(Context context) {
        startService(context, ServiceConstants.CMD_READ_MARKS_LOAD, 0);
    }

    public static void save(Context context, int id) {
        startService(context, ServiceConstants.CMD_READ_MARKS_SAVE, id);
    }

    /**
     * The id is attached only when positive; doSave defaults to 0 and ignores values of 0 or
     * below, so save(context, 0) stores nothing.
     */
    private static void startService(Context context, int cmd, int id) {
        final Intent intent = new Intent(context, ReadMarkService.class);
        intent.putExtra("com.talderex.daily.hd.extra.cmd", cmd);
        if (id > 0) {
            intent.putExtra("com.talderex.daily.hd.extra.ID", id);
        }
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntentSafe(Intent intent) {
        final int cmd = intent.getIntExtra("com.talderex.daily.hd.extra.cmd", ServiceConstants.CMD_NONE);
        LogUtils.v(TAG, "onHandleIntent() cmd:" + cmd);
        switch (cmd) {
            case ServiceConstants.CMD_READ_MARKS_BACKUP:
                doBackup(intent);
                break;
            case ServiceConstants.CMD_READ_MARKS_RESTORE:
                doRestore(intent);
                break;
            case ServiceConstants.CMD_READ_MARKS_LOAD:
                doLoad(intent);
                break;
            case ServiceConstants.CMD_READ_MARKS_SAVE:
                doSave(intent);
                break;
            default:
                break;
        }
    }

    private void doBackup(Intent intent) {
        final StateMachine sm = StateMachine.getInstance();
        // The in-memory flag stops repeat backups in this process before the stored timestamp is
        // even read.
        if (sm.isReadMarkBackedUp()) {
            return;
        }
        final PreferenceController pc = getApp().getPreferenceController();
        final long now = System.currentTimeMillis();
        final long lastBackupTime = pc.getReadMarkLastBackupTime();
        // at most one backup per day
        if (now - lastBackupTime < 86400000L) {
            return;
        }
        LogUtils.v(TAG, "doBackup()");
        // 避免重复执行
        sm.setReadMarkBackedUp(true);
        // Both the flag and the timestamp are recorded before any data is read, so an empty store
        // or a failed write still counts as the day's backup.
        pc.saveReadMarkLastBackupTime();

        // 这里需要处理下备份的条数
        final AppDataStore store = getApp().getAppDataStore();
        final List<Integer> marks = store.getReadMarksAll();
        if (marks == null || marks.isEmpty()) {
            LogUtils.v(TAG, "doBackup() empty, ignore.");
            return;
        }

        final StringBuilder sb = new StringBuilder();
        final int size = marks.size();
        // Example: with 2500 stored marks, only the first 1000 in the order getReadMarksAll
        // returns are written.
        final int limit = Math.min(size, BACKUP_COUNT_MAX);
        for (int i = 0; i < limit; i++) {
            // Each id is prefixed with a comma, and substring(1) drops the first one: marks [5, 9]
            // build ",5,9" and then "5,9". The builder is non-empty because empty lists returned
            // earlier.
            sb.append(",");
            sb.append(marks.get(i));
        }

        final File realFile = MiscUtils.getReadMarkBackupFile();
        final File tempFile = MiscUtils.getReadMarkTempBackupFile();
        try {
            final String text = sb.substring(1);
            // Writing to a temporary file first means a failed write never reaches the rename and
            // leaves the previous backup intact. The finally clause then removes any leftover
            // temporary file.
            IOUtils.writeString(tempFile, text);
            tempFile.renameTo(realFile);
        } catch (Exception ex) {
        } finally {
            tempFile.delete();
        }
    }

    private void doRestore(Intent intent) {
        final File file = MiscUtils.getReadMarkBackupFile();
        // File.length() is 0 for a missing file, so this check also covers a backup that was never
        // written.
        if (file == null || file.length() == 0) {
            LogUtils.v(TAG, "doRestore() file not exists");
            return;
        }
        String text = null;
        try {
            text = IOUtils.readString(file, Charsets.UTF_8);
        } catch (Exception ex) {
            LogUtils.e(TAG, "doRestore() read file error:" + ex);
        }
        if (StringUtils.isEmpty(text)) {
            return;
        }
        // "5,9" splits into ["5","9"], which are passed to putReadMarks as strings.
        final String[] arr = text.split(",");
        if (arr == null || arr.length == 0) {
            return;
        }

        final List<String> marks = Arrays.asList(arr);
        final AppDataStore store = getApp().getAppDataStore();
        store.putReadMarks(marks);
        // Reloads so DataHolder reflects the restored marks right away.
        doLoad(intent);
    }

    private void doLoad(Intent intent) {
        final AppDataStore store = getApp().getAppDataStore();
        final List<Integer> marks = store.getReadMarksAll();
        // An empty store leaves DataHolder untouched rather than clearing it.
        if (marks == null || marks.isEmpty()) {
            LogUtils.v(TAG, "doLoad() empty, ignore.");
            return;
        }
        LogUtils.v(TAG, "doLoad() size=" + marks.size());
        DataHolder.getInstance().putReadMarks(marks);
    }

    private void doSave(Intent intent) {
        final int id = intent.getIntExtra("com.talderex.daily.hd.extra.ID", 0);
        LogUtils.v(TAG, "doSave() id=" + id);
        if (id > 0) {
            final AppDataStore store = getApp().getAppDataStore();
            store.putReadMark(id);
        }
    }

    /**
     * Caps how many ids doBackup writes to the file.
     */
    private static final int BACKUP_COUNT_MAX = 1000;
}
