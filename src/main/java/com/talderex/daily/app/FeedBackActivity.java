/*
 * Collects feedback text and posts it. A text listener copies each edit into mText. The send menu
 * item hands that text to the task controller's feedback call while a non-cancelable progress
 * dialog is shown. The success callback, the failure callback and destruction each dismiss the
 * dialog. Success closes the screen, and empty text shows a hint toast instead of posting.
 */
package com.talderex.daily.app;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.daily.R;
import com.talderex.daily.util.ErrorHandler;
import com.talderex.daily.view.TextChangeListener;
import com.mcxiaoke.next.task.SimpleTaskCallback;
import com.mcxiaoke.next.task.TaskCallback;
import com.mcxiaoke.next.ui.dialog.ProgressDialogFragment;
import com.mcxiaoke.next.utils.AndroidUtils;
import com.mcxiaoke.next.utils.StringUtils;

public class FeedBackActivity extends BaseThemedActivity {

    private static String TAG = FeedBackActivity.class.getSimpleName();
    @InjectView(android.R.id.edit)
    EditText mEditView;
    /**
     * Stays null until the user first types, because nothing fills it in onCreate.
     */
    private String mText;
    /**
     * Set only while a post is running; the null check in showProgressDialog keeps it to a single
     * dialog.
     */
    private ProgressDialogFragment mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_feedback);
        hideProgressIndicator();

        // Injection has to follow setContentView so the edit view can be found.
        ButterKnife.inject(this);
        setActionBar();

        mEditView.addTextChangedListener(new TextChangeListener() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                mText = s.toString();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a dialog still open when the activity is destroyed mid-post, without failing
        // after state has been saved.
        dismissProgressDialog();
    }

    @Override
    protected String getPageName() {
        return TAG;
    }

    private void setActionBar() {
        ActionBar ab = getActionBar();
        ab.setTitle(R.string.feedback_title);
    }

    @Override
    public boolean useDialogStyle() {
        return true;
    }

    private void showProgressDialog() {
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
        // The send item is labelled with the feedback post string and shown in the action bar when
        // there is room.
        menu.add(0, R.id.menu_send, 0, getString(R.string.feedback_post)).setIcon(getThemeValues().abIconSendResId)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_send) {
            doPostFeedBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void doPostFeedBack() {
        // Null (nothing typed yet) or empty text is not sent, and the hint toast asks for input
        // instead.
        if (StringUtils.isNotEmpty(mText)) {
            TaskCallback<Boolean> callback = new SimpleTaskCallback<Boolean>() {
                @Override
                public void onTaskSuccess(Boolean result, Bundle extras) {
                    dismissProgressDialog();
                    AndroidUtils.showToast(getApp(), R.string.msg_feedback_post_success);
                    AndroidUtils.hideSoftKeyboard(getApp(), mEditView);
                    // On success the screen closes after the keyboard is hidden.
                    finish();
                }

                @Override
                public void onTaskFailure(Throwable throwable, Bundle extras) {
                    // On failure the dialog is dismissed but the screen and its text remain, so
                    // the user can retry.
                    dismissProgressDialog();
                    ErrorHandler.handleException(getApp(), throwable);
                }
            };

            // The dialog is shown before the post is started, so a callback that arrives quickly
            // still finds it to dismiss.
            showProgressDialog();
            getApp().getTaskController().doPostFeedBack(mText, callback, this);
        } else {
            AndroidUtils.showToast(getApp(), R.string.feedback_input_hint);
        }

    }


}
