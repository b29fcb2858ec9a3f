/*
 * Creates the shared DbHelper when the process starts and exposes it through a static field that
 * is null until onCreate runs.
 */
package com.dormeza.appside.application;

import android.app.Application;

import com.dormeza.appside.db.DbHelper;

public class AppSideApplication extends Application {

    public static DbHelper dbHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        dbHelper = DbHelper.getInstance(this);
    }
}
