package com.jalvora.id_638564403804898758.application.navigationmodes.supporting;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Connectivity check. Needs the ACCESS_NETWORK_STATE permission.
 */
public class Network {

    /**
     * True when the system has a default network; false for a null context.
     */
    public static boolean isUserConnected(Context context) {
        if (context == null) {
            return false;
        }
        // A missing connectivity service also counts as not connected.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 23) {
            // From API 23, a default network with any capabilities counts as connected.
            android.net.Network network = cm.getActiveNetwork();
            NetworkCapabilities capabilities = network == null ? null : cm.getNetworkCapabilities(network);
            return capabilities != null;
        }
        //noinspection deprecation
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
