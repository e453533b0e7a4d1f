/*
 * Lets the user add a note to a recommended link and share it. The text, link title and URL come
 * from the launching intent, and the screen closes at once when the URL is empty. Typed text is
 * mirrored into a field. The send menu item posts that text, title and URL through the app's task
 * controller while a non-cancelable progress dialog is shown. The success callback, the failure
 * callback and destruction each dismiss the dialog, and success also closes the screen.
 */
package com.talderex.daily.app;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.daily.R;
import com.talderex.daily.util.ErrorHandler;
import com.talderex.daily.util.StatUtils;
import com.talderex.daily.view.TextChangeListener;
import com.talderex.model.lifestream.Status;
import com.mcxiaoke.next.task.SimpleTaskCallback;
import com.mcxiaoke.next.task.TaskCallback;
import com.mcxiaoke.next.ui.dialog.ProgressDialogFragment;
import com.mcxiaoke.next.utils.AndroidUtils;
import com.mcxiaoke.next.utils.StringUtils;

import java.util.concurrent.Callable;

public class ComposeActivity extends BaseThemedActivity {

    private static String TAG = ComposeActivity.class.getSimpleName();

    @InjectView(R.id.attachment_box)
    View mAttachmentBox;
    @InjectView(R.id.attachment_title)
    TextView mAttachmentTitle;
    @InjectView(R.id.attachment_url)
    TextView mAttachmentUrl;
    @InjectView(android.R.id.edit)
    EditText mEditView;
    /**
     * The URL and title are read once from the intent in onCreate and are not changed afterwards.
     */
    private String mRecUrl;
    private String mRecTitle;
    /**
     * Starts as the intent's text and then follows every edit through the listener; doSend reads
     * it.
     */
    private String mText;
    /**
     * Non-null only between showProgressDialog and dismissProgressDialog, so it marks a post in
     * progress.
     */
    private ProgressDialogFragment mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_compose);

        hideProgressIndicator();

        // Injection has to follow setContentView, because the view lookup needs the inflated
        // layout.
        ButterKnife.inject(this);
        setActionBar();

        Intent intent = getIntent();
        mText = intent.getStringExtra(Intent.EXTRA_TEXT);
        mRecTitle = intent.getStringExtra("rec_title");
        mRecUrl = intent.getStringExtra("rec_url");

        // Without a URL there is nothing to attach, so the screen is left and no view is filled.
        if (StringUtils.isEmpty(mRecUrl)) {
            onBackPressed();
        } else {
            mEditView.setText(mText);
            mAttachmentTitle.setText(mRecTitle);
            mAttachmentUrl.setText(mRecUrl);
            // The listener is added after setText, and the initial text is already held in mText.
            mEditView.addTextChangedListener(new TextChangeListener() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    super.onTextChanged(s, start, before, count);
                    mText = s.toString();
                }
            });
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here closes a dialog left open when the activity ends mid-post; the
        // state-loss variant avoids failing after state has been saved.
        dismissProgressDialog();
    }

    @Override
    protected String getPageName() {
        return TAG;
    }

    private void setActionBar() {
        ActionBar ab = getActionBar();
        ab.setTitle(R.string.page_title_share_to_douban);
    }

    private void showProgressDialog() {
        // The null check means a second call while a dialog is showing creates no new one.
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialogFragment.create("", getString(R.string.dialog_progress_message));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show(getFragmentManager());
        }
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismissAllowingStateLoss();
            mProgressDialog = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The send item uses the theme's send icon and goes into the action bar when there is
        // room.
        menu.add(0, R.id.menu_send, 0, getString(R.string.send)).setIcon(getThemeValues().abIconSendResId)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_send) {
            doSend();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean useDialogStyle() {
        return true;
    }

    private void doSend() {
        // An empty URL makes the send button do nothing.
        if (!StringUtils.isEmpty(mRecUrl)) {
            Callable<Status> callable = new Callable<Status>() {
                @Override
                public Status call() throws Exception {
                    // call() reads the fields when it runs, so it posts the latest text rather
                    // than the text at tap time.
                    return getApp().getDataController().postStatus(mText, mRecTitle,
                            mRecUrl);
                }
            };

            TaskCallback<Status> callback = new SimpleTaskCallback<Status>() {
                @Override
                public void onTaskSuccess(Status status, Bundle extras) {
                    dismissProgressDialog();
                    StatUtils.onEvent(getApp(), "share_to_douban_ok");
                    AndroidUtils.showToast(getApp(), R.string.msg_share_result_ok);
                    AndroidUtils.hideSoftKeyboard(getApp(), mEditView);
                    // After a successful share the keyboard is hidden and the screen closes.
                    onBackPressed();
                }

                @Override
                public void onTaskFailure(Throwable throwable, Bundle extras) {
                    // On failure the screen stays open with its text, so the user can send again.
                    dismissProgressDialog();
                    ErrorHandler.handleException(getApp(), throwable);
                }
            };

            // The dialog is shown before the task is queued, so a callback that arrives first
            // still finds it to dismiss.
            showProgressDialog();
            getApp().getTaskController().add(callable, callback, ComposeActivity.this);
        }
    }


}
