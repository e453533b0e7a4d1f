package com.talderex.daily;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jodd.util.UnsafeUtil;

/**
 * The host's part for jodd 3.5.2 (Jerry, used by WebPageFragment) on this JVM: its UnsafeUtil
 * reads String's char[] "value" field as Android's String has it, but since Java 9 that field is
 * a byte[]; here the chars are copied instead. Set in robolectric.properties.
 */
@Implements(value = UnsafeUtil.class, isInAndroidSdk = false)
public class ShadowUnsafeUtil {
	@Implementation
	protected static char[] getChars(String string) {
		return string.toCharArray();
	}
}
