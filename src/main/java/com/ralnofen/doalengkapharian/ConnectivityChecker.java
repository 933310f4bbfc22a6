/*
 * Reports whether the network is available without needing a Context from the caller, by reaching
 * the running application through reflection.
 */
package com.ralnofen.doalengkapharian;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
public final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    /**
     * Asks the ConnectivityManager of the running application, which is found without a Context
     * argument through ActivityThread.currentApplication(). Gives false when that is not possible.
     */
    public static boolean isAvailable() {
        try {
            // Any failure here, such as the class or method being absent or the call returning
            // null, lands in the catch and gives false.
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // getActiveNetworkInfo is null when there is no default network, which also counts as
            // offline.
            return (info != null) && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }
}
