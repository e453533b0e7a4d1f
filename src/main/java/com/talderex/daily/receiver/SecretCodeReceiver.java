/*
 * Flips the stored developer mode each time a broadcast arrives, and calls UIUtils.showDebug only
 * when that flip turns the mode on.
 */
package com.talderex.daily.receiver;

import android.content.Context;
import android.content.Intent;

import com.talderex.daily.MainApp;
import com.talderex.daily.controller.PreferenceController;
import com.talderex.daily.util.UIUtils;
import com.mcxiaoke.next.utils.LogUtils;
import com.mcxiaoke.next.utils.StringUtils;

public class SecretCodeReceiver extends BaseBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtils.v("onReceive() "+StringUtils.toString(intent));
		PreferenceController controller = MainApp.get(context).getPreferenceController();
        boolean isDev = controller.isDeveloperMode();
        controller.setDeveloperMode(!isDev);
        // isDev holds the old value, so this branch runs only when the mode was just enabled;
        // disabling shows nothing.
        if(!isDev){
        	UIUtils.showDebug(context);
        }
	}
	
}
