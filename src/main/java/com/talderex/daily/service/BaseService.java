package com.talderex.daily.service;

import android.app.Service;

import com.talderex.daily.MainApp;

/**
 * Base of the app's services, giving them the Application as MainApp.
 */
abstract class BaseService extends Service {

    protected final MainApp getApp() {
        return (MainApp) getApplication();
    }

}
