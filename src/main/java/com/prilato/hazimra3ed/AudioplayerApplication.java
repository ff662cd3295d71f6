/*
 * Gives ConnectivityUtils the application context at startup; AudioCacheMap.getDirectory reads it.
 */
package com.prilato.hazimra3ed;

import android.app.Application;

public class AudioplayerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityUtils.context = getApplicationContext();
    }
}
