/*
 * Stand-in for com.mcxiaoke.next.ui.dialog.AlertDialogFragment (the "next" ui module, not served),
 * written from its callers: a native DialogFragment that shows an android.app.AlertDialog with the
 * title, message and buttons given to its Builder, and reports its dismissal to the dismiss
 * listener.
 */
package com.mcxiaoke.next.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shows an android.app.AlertDialog built from values that the nested Builder writes directly into
 * the fragment's fields, so they must be set before the dialog is created. A button appears only
 * when its text was set. onDismiss runs the DialogFragment handling first, then forwards to the
 * dismiss listener.
 */
public class AlertDialogFragment extends DialogFragment {
    public static final String TAG = AlertDialogFragment.class.getSimpleName();

    private CharSequence mTitle;
    private CharSequence mMessage;
    private CharSequence mPositiveText;
    private DialogInterface.OnClickListener mPositiveListener;
    private CharSequence mNegativeText;
    private DialogInterface.OnClickListener mNegativeListener;
    private DialogInterface.OnDismissListener mOnDismissListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(mTitle);
        builder.setMessage(mMessage);
        if (mPositiveText != null) {
            builder.setPositiveButton(mPositiveText, mPositiveListener);
        }
        if (mNegativeText != null) {
            builder.setNegativeButton(mNegativeText, mNegativeListener);
        }
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }

    public static class Builder {
        private final Context mContext;
        private final AlertDialogFragment mFragment = new AlertDialogFragment();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(int titleId) {
            return setTitle(mContext.getText(titleId));
        }

        public Builder setTitle(CharSequence title) {
            mFragment.mTitle = title;
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(mContext.getText(messageId));
        }

        public Builder setMessage(CharSequence message) {
            mFragment.mMessage = message;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            mFragment.mPositiveText = mContext.getText(textId);
            mFragment.mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            mFragment.mNegativeText = mContext.getText(textId);
            mFragment.mNegativeListener = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            mFragment.mOnDismissListener = listener;
            return this;
        }

        public AlertDialogFragment create() {
            return mFragment;
        }
    }
}
