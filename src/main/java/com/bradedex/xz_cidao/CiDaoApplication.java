package com.bradedex.xz_cidao;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * The app's Application (named in the manifest). It keeps the application context and the
 * activity in front, which the screens and helpers read statically.
 */
public class CiDaoApplication extends Application {
    private static CiDaoApplication instance;
    private static Activity currentActivity;
    private static boolean agreed;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static CiDaoApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance == null ? null : instance.getApplicationContext();
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    /** Called once the user has accepted the user agreement and the privacy policy. */
    public static void initAfterAgreement() {
        agreed = true;
    }
}
