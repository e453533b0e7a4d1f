/*
 * Lets an implementing class hand out the MainApp object.
 */
package com.talderex.daily.model;

import com.talderex.daily.MainApp;

public interface IApplication {

    MainApp getApp();
}
