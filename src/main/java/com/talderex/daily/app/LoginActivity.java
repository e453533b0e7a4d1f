/*
 * Collects a user name and password, or a login code from an activation link, runs the login
 * through the task controller and returns the account to the caller. onCreate sizes the window,
 * binds views and keeps mUserName and mPassword in step with the two fields. Login starts from the
 * button or from done, send or enter on the keyboard, and checkLogin validates the input before
 * doLogin shows a progress dialog. An activation link may come in the launch intent, a new intent
 * or a register result, and the last of these defers its dialog to onPostResume. Both login paths
 * end in onLoginSuccess, which returns RESULT_OK with the account, stores it and finishes.
 */
package com.talderex.daily.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.daily.R;
import com.talderex.daily.account.AccountInfo;
import com.talderex.daily.controller.PreferenceController;
import com.talderex.daily.util.ErrorHandler;
import com.talderex.daily.util.PatternUtils;
import com.talderex.daily.util.StatUtils;
import com.talderex.daily.util.UIUtils;
import com.talderex.daily.view.TextChangeListener;
import com.mcxiaoke.next.task.SimpleTaskCallback;
import com.mcxiaoke.next.task.TaskCallback;
import com.mcxiaoke.next.ui.dialog.ProgressDialogFragment;
import com.mcxiaoke.next.utils.AndroidUtils;
import com.mcxiaoke.next.utils.StringUtils;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = LoginActivity.class.getName();

    private static final String STATE_USERNAME = "STATE_USERNAME";
    private static final String STATE_PASSWORD = "STATE_PASSWORD";

    private Context mContext;
    private String mUserName;
    private String mPassword;
    private boolean mWaitResult;

    @InjectView(R.id.edit_username) EditText mUserId;
    @InjectView(R.id.edit_password) EditText mPasswordEdit;
    @InjectView(R.id.btn_login) Button mLoginButton;
    @InjectView(R.id.btn_signup) Button mRegisterText;
    @InjectView(R.id.scroll) ScrollView mScrollView;

    /**
     * Set when a register result starts a code login before the activity has resumed; onPostResume
     * then shows the dialog once.
     */
    private boolean mPendingShowDialog;
    /**
     * At most one progress dialog exists at a time; null when none is showing.
     */
    private ProgressDialogFragment mDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = getIntent();
        mWaitResult = intent.getBooleanExtra("com.talderex.daily.hd.extra.BOOLEAN", false);
        mContext = this;
        initWindowSize();
        setContentView(R.layout.act_login);
        hideProgressIndicator();
        ButterKnife.inject(this);
        mLoginButton.setOnClickListener(this);
        mRegisterText.setOnClickListener(this);
        // Each edit is copied into a field, and checkLogin reads those fields instead of the
        // views.
        mUserId.addTextChangedListener(new TextChangeListener() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                mUserName = s.toString();
            }
        });

        mPasswordEdit.addTextChangedListener(new TextChangeListener() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                mPassword = s.toString();
            }
        });

        // Done, send or enter on the password field submits the form; see checkConfirm.
        mPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                return checkConfirm(actionId, event);
            }
        });
        // 请求ScrollView获得焦点，防止初始状态下EditText中的Cursor闪烁
        // 因为ScrollView比较大，他会自动获得焦点
        mScrollView.requestFocus();

        // A recreated screen refills both fields, and a fresh one prefills only the last user id.
        // Because setText fires the text listeners, mUserName and mPassword follow.
        if (savedInstanceState != null) {
            String userId = savedInstanceState.getString(STATE_USERNAME);
            String password = savedInstanceState.getString(STATE_PASSWORD);
            mUserId.setText(userId);
            mPasswordEdit.setText(password);
        } else {
            PreferenceController pc = getApp().getPreferenceController();
            String lastUserId = pc.getLastUserId();
            mUserId.setText(lastUserId);
        }
        // A launch carrying data may be an activation link, which logs in at once with the dialog
        // shown.
        if (intent.getData() != null) {
            handleRegisterIntent(intent, true);
        }

    }

    private void initWindowSize() {
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The window takes a fraction of the display: portrait 1080x1920 gives 864x1152, and
        // landscape 1920x1080 gives 1152x864.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            lp.width = (int) (display.getWidth() * 0.80);
            lp.height = (int) (display.getHeight() * 0.60);
        } else {
            lp.width = (int) (display.getWidth() * 0.60);
            lp.height = (int) (display.getHeight() * 0.80);
        }
        getWindow().setAttributes(lp);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A link delivered to the already running activity is handled like one in the launch
        // intent, with the dialog shown at once.
        handleRegisterIntent(intent, true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_USERNAME, mUserName);
        outState.putString(STATE_PASSWORD, mPassword);
    }

    public void onClick(View v) {
        // Login validates the input first. Sign-up logs a stat event and opens registration for a
        // result, which onActivityResult handles.
        switch (v.getId()) {
            case R.id.btn_login:
                checkLogin();
                break;
            case R.id.btn_signup:
                StatUtils.onEvent(this, "register");
                UIUtils.showRegisterForResult(this);
                break;
        }
    }

    private void checkButton() {
        final boolean noUserName = StringUtils.isEmpty(mUserName);
        final boolean noPassword = StringUtils.isEmpty(mPassword);
        if (noUserName || noPassword) {
            disableButton();
        } else {
            enableButton();
        }
    }

    private void enableButton() {
        mLoginButton.setEnabled(true);
    }

    private void disableButton() {
        mLoginButton.setEnabled(false);
    }

    private boolean checkConfirm(int actionId, KeyEvent event) {
        boolean result = false;
        // An IME action may arrive with a null event, and a hardware enter arrives as key events.
        // Only the key-down counts, so one press submits once; returning true consumes the action.
        boolean actionConfirm = actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_SEND;
        boolean keyEvent = event != null
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN;
        if (actionConfirm || keyEvent) {
            checkLogin();
            result = true;
        }
        return result;
    }

    private void checkLogin() {
        // Only the user name is trimmed, so " bob " becomes "bob". A name containing @ must be a
        // valid email, and one without @ is sent as typed. Checks stop at the first failure and
        // show a toast.
        String userName = StringUtils.trim(mUserName);
        String password = mPassword;
        if (StringUtils.isEmpty(userName)) {
            AndroidUtils.showToast(this, R.string.error_username_empty);
        } else if (userName.contains("@") && !PatternUtils.isValidEmail(userName)) {
            AndroidUtils.showToast(this, R.string.error_email_format);
        } else if (StringUtils.isEmpty(password)) {
            AndroidUtils.showToast(this, R.string.error_password_empty);
        } else {
            AndroidUtils.hideSoftKeyboard(this, mPasswordEdit);
            doLogin(userName, password);
        }
    }

    private void doLogin(String userName, String password) {
        TaskCallback<AccountInfo> callback = new SimpleTaskCallback<AccountInfo>() {
            @Override
            public void onTaskFailure(Throwable e, Bundle extras) {
                dismissDialog();
                ErrorHandler.handleException(getApp(), e);
            }

            @Override
            public void onTaskSuccess(AccountInfo account, Bundle extras) {
                dismissDialog();
                onLoginSuccess(account);
            }
        };
        getApp().getTaskController().doLogin(
                userName, password, callback, this);
        // The dialog is shown after the task is started. Both callbacks close it through
        // dismissDialog, which does nothing when no dialog is showing.
        showDialog();
    }

    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override

    protected void onPostResume() {
        super.onPostResume();
        if (mPendingShowDialog) {
            // The flag is cleared before showing, so the deferred dialog appears only once.
            mPendingShowDialog = false;
            showDialog();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK register result that carries a valid link starts a code login. show is false
        // because onActivityResult runs before the activity resumes, so the dialog waits for
        // onPostResume.
        if (data != null && data.getData() != null) {
            if (resultCode == RESULT_OK) {
                switch (requestCode) {
                    // register request
                    case UIUtils.REQUEST_CODE_REGISTER:
                        if (handleRegisterIntent(data, false)) {
                            mPendingShowDialog = true;
                        }
                        break;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissDialog();
        getApp().getTaskController().cancelAll(this);
    }

    private boolean handleRegisterIntent(Intent intent, boolean show) {
        boolean result = false;
        final Uri uri = intent.getData();
        // Accepts only links with the app's scheme, the activated host and a non-empty login_code,
        // and returns whether a login was started.
        if (uri != null
                && "doubandaily".equals(uri.getScheme())
                && "activated".equals(uri.getHost())) {
            String code = uri.getQueryParameter("login_code");
            if (!StringUtils.isEmpty(code)) {
                doLoginWithCode(uri.getQueryParameter("login_code"), show);
                result = true;
            }
        }
        return result;
    }

    private void doLoginWithCode(String code, boolean show) {
        TaskCallback<AccountInfo> callback = new SimpleTaskCallback<AccountInfo>() {
            @Override
            public void onTaskSuccess(AccountInfo accountInfo, Bundle extras) {
                dismissDialog();
                // A null account only closes the dialog and leaves the screen open.
                if (accountInfo != null) {
                    onLoginSuccess(accountInfo);
                }
            }

            @Override
            public void onTaskFailure(Throwable e, Bundle extras) {
                dismissDialog();
                ErrorHandler.handleException(LoginActivity.this, e);
            }
        };
        if (show) {
            showDialog();
        }
        getApp().getTaskController().doLoginWithCode(code, callback, this);
    }

    private void dismissDialog() {
        if (mDialog != null) {
            // Allowing state loss lets a callback that arrives after the state was saved still
            // close the dialog.
            mDialog.dismissAllowingStateLoss();
            mDialog = null;
        }
    }

    private void showDialog() {
        if (mDialog == null) {
            // Empty title with the login message. It is not cancelable, so it stays until a
            // callback dismisses it.
            mDialog = ProgressDialogFragment.create("", getString(R.string.login_progress_message));
            mDialog.setCancelable(false);
            mDialog.show(getFragmentManager());
        }
    }

    private void onLoginSuccess(final AccountInfo account) {
        Intent intent = new Intent();
        // The caller gets the account in the DATA extra with RESULT_OK. The account is also added
        // through the account controller before the screen finishes.
        intent.putExtra("com.talderex.daily.hd.extra.DATA", account);
        setResult(RESULT_OK, intent);
        StatUtils.onLogin(this, account.getId());
        getApp().getAccountController().addAccount(account, true);
        finish();
    }

    @Override
    protected String getPageName() {
        return TAG;
    }
}
