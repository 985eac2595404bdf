package com.jalvora.id_638564403804898758.application.util.locationhandling;

import android.location.Location;

/**
 * Decides whether a new location fix should replace the current best one.
 */
public class LocationCheck {

    private static final int TWO_MINUTES = 1000 * 60 * 2;

    /**
     * True when there is no current best fix. Otherwise a fix more than two minutes newer wins,
     * one more than two minutes older loses, and in between accuracy and provider decide.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        // location itself must not be null.
        if (currentBestLocation == null) {
            return true;
        }

        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Accuracy is a radius in metres, so larger means worse. The cast truncates, so a
        // difference of 0.4 m gives 0 and the fixes count as equally accurate.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // More than 200 m worse is too much even for a newer fix from the same provider.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    private static boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}
