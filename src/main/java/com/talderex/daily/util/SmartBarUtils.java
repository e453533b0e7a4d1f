package com.talderex.daily.util;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.lang.reflect.Method;

/**
 * Meizu SmartBar support, through the methods Flyme adds to Build and ActionBar. Elsewhere the
 * device has no SmartBar and the calls do nothing.
 */
public final class SmartBarUtils {

    private SmartBarUtils() {
    }

    public static boolean hasSmartBar() {
        try {
            Method method = Build.class.getMethod("hasSmartBar");
            return (Boolean) method.invoke(null);
        } catch (Exception e) {
            return false;
        }
    }

    public static void setSmartBarBackIcon(ActionBar actionBar, Drawable drawable) {
        try {
            Method method = ActionBar.class.getMethod("setBackButtonDrawable", Drawable.class);
            method.invoke(actionBar, drawable);
        } catch (Exception e) {
        }
    }

}
