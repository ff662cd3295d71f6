/*
 * Static check of the device's active network through ConnectivityManager, using a Context that
 * must be set before the first call.
 */
package com.prilato.hazimra3ed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityUtils {

    /**
     * The application context, handed over by {@link AudioplayerApplication#onCreate()}.
     */
    static Context context;

    /**
     * @return 'true' if Android reports a connected active network.
     */
    public static boolean isNetworkAvailable() {
        // context must be non-null here, or this line throws NullPointerException.
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which gives false.
        return info != null && info.isConnected();
    }
}
