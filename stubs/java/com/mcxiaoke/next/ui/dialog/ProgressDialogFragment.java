/*
 * Stand-in for com.mcxiaoke.next.ui.dialog.ProgressDialogFragment (the "next" ui module, not
 * served), written from its callers: a native DialogFragment that shows an indeterminate
 * android.app.ProgressDialog with a title (none when empty) and a message.
 */
package com.mcxiaoke.next.ui.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Stores the title and message in the fragment arguments and shows them in an indeterminate
 * ProgressDialog when the dialog is created. A null or empty title gives a dialog without one.
 */
public class ProgressDialogFragment extends DialogFragment {
    public static final String TAG = ProgressDialogFragment.class.getSimpleName();

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    public static ProgressDialogFragment create(CharSequence title, CharSequence message) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putCharSequence(ARG_TITLE, title);
        args.putCharSequence(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    public static ProgressDialogFragment create(CharSequence title, CharSequence message,
                                                boolean cancelable) {
        ProgressDialogFragment fragment = create(title, message);
        fragment.setCancelable(cancelable);
        return fragment;
    }

    public void show(FragmentManager manager) {
        show(manager, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CharSequence title = getArguments().getCharSequence(ARG_TITLE);
        ProgressDialog dialog = new ProgressDialog(getActivity());
        if (!TextUtils.isEmpty(title)) {
            dialog.setTitle(title);
        }
        dialog.setMessage(getArguments().getCharSequence(ARG_MESSAGE));
        dialog.setIndeterminate(true);
        return dialog;
    }
}
