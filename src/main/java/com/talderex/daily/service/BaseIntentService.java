/*
 * Base for intent services: it drops null intents before handing work to subclasses and gives
 * access to the MainApp application and to the default EventBus.
 */
package com.talderex.daily.service;

import android.app.IntentService;
import android.content.Intent;

import com.talderex.daily.MainApp;

import de.greenrobot.event.EventBus;

abstract class BaseIntentService extends IntentService {
    public static final boolean	DEBUG		= false;
    public static final String BASE_TAG = BaseIntentService.class.getSimpleName();

    public BaseIntentService(String tag) {
    	super(tag);
    }
    
    protected final MainApp getApp(){
        return (MainApp) getApplication();
    }
    
    public static void postEvent(Object ev){
        EventBus.getDefault().post(ev);
    }
    
    @Override
    protected final void onHandleIntent(Intent intent) {
        // IntentService can be handed a null intent when the system restarts the service, so
        // onHandleIntentSafe never receives null.
        if(intent!=null){
            onHandleIntentSafe(intent);
        }
    }
    
    protected abstract void onHandleIntentSafe(Intent intent);

}
