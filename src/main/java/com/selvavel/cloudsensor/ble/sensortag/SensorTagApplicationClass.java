package com.selvavel.cloudsensor.ble.sensortag;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The application. It counts the started activities so that the operation receiver can tell
 * whether a screen of the app is in front.
 */
public class SensorTagApplicationClass extends Application {

    private static SensorTagApplicationClass instance;
    private int startedActivities = 0;

    /**
     * True while at least one activity of the app is started (between onStart and onStop).
     */
    public static boolean isAppInForeground() {
        return instance != null && instance.startedActivities > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
