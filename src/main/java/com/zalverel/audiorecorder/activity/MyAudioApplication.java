/*
 * An Application subclass whose constructor and onCreate only defer to the framework defaults.
 */
package com.zalverel.audiorecorder.activity;

import android.app.Application;

public class MyAudioApplication extends Application {

    public MyAudioApplication() {}

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
