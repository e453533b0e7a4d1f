/*
 * A ListPreference whose row uses the app's R.layout.preference layout, set in both constructors
 * so instances inflated from XML and those created in code look the same.
 */
package com.talderex.daily.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.talderex.daily.R;

public class CustomListPreference extends ListPreference {

	public CustomListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setLayoutResource(R.layout.preference);
	}

	public CustomListPreference(Context context) {
		super(context);
		this.setLayoutResource(R.layout.preference);
	}
}
