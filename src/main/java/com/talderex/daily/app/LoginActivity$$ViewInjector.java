/*
 * Binds LoginActivity's two text fields, both buttons and the scroll view to views in its layout.
 * inject finds each id through the finder, casts it and assigns the activity's package-private
 * field, and reset sets all five fields back to null.
 */
package com.talderex.daily.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import butterknife.ButterKnife;

import com.talderex.daily.R;

public class LoginActivity$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final LoginActivity target, Object source) {
        View view;
        // Each lookup fails with the quoted field name when the id is missing, rather than leaving
        // a null field.
        view = finder.findRequiredView(source, R.id.edit_username, "field 'mUserId'");
        target.mUserId = (EditText) view;
        view = finder.findRequiredView(source, R.id.edit_password, "field 'mPasswordEdit'");
        target.mPasswordEdit = (EditText) view;
        view = finder.findRequiredView(source, R.id.btn_login, "field 'mLoginButton'");
        target.mLoginButton = (Button) view;
        view = finder.findRequiredView(source, R.id.btn_signup, "field 'mRegisterText'");
        target.mRegisterText = (Button) view;
        // The scroll view is bound so that onCreate can give it the initial focus.
        view = finder.findRequiredView(source, R.id.scroll, "field 'mScrollView'");
        target.mScrollView = (ScrollView) view;
    }

    public static void reset(LoginActivity target) {
        target.mUserId = null;
        target.mPasswordEdit = null;
        target.mLoginButton = null;
        target.mRegisterText = null;
        target.mScrollView = null;
    }
}
