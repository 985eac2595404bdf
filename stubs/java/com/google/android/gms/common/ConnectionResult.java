// Stand-in for the Google Play services ConnectionResult (not served): the type of a failed connection's result; the stand-in client never fails.
package com.google.android.gms.common;

public final class ConnectionResult {
    private ConnectionResult() {
    }
}
