/*
 * Checks text against Android's built-in email address pattern; null is invalid.
 */
package com.talderex.daily.util;

import android.util.Patterns;

public final class PatternUtils {

    private PatternUtils() {
    }

    public static boolean isValidEmail(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

}
