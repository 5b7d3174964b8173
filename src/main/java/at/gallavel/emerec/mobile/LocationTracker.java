package at.gallavel.emerec.mobile;

import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.util.Calendar;

/**
 * This is an interpretation for {@link LocationCallback} that adds least location
 * checks, then delegates the handling to a callback
 */
public class LocationTracker extends LocationCallback {

    /**
     * Only fixes accepted by isBetterLocation reach this listener.
     */
    private final LocationListener listener;
    private Location lastLocation = null;

    public LocationTracker(LocationListener listener) {
        this.listener = listener;
    }

    /**
     * Checks whether two providers are the same
     */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        // The first fix is always accepted.
        if (null == currentBestLocation) {
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // 1000 * 120 ms is two minutes. A newer fix beyond that wins whatever its accuracy, and an
        // older fix beyond that always loses.
        boolean isSignificantlyNewer = timeDelta > 1000 * 120;
        boolean isSignificantlyOlder = timeDelta < -1000 * 120;
        boolean isNewer = timeDelta > 0;

        // Nach einem Refresh können Positionen mit aktuellem Datum und schlechter Accuracy Positionen mit altem Datum und besserer Accuracy ersetzen
        if (isSignificantlyNewer) {
            return true;
            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate accuracy
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }

        return false;
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        super.onLocationResult(locationResult);

        // Results without a location are ignored.
        if (locationResult == null || locationResult.getLastLocation() == null) {
            return;
        }

        Location location = locationResult.getLastLocation();
        if (!isBetterLocation(location, lastLocation)) {
            String logMessage = "new location: " + location.getAccuracy() + "m from " + location.getProvider() + " (" + location.getLatitude() + "/" + location.getLongitude() + ") ignored";
            return;
        } else {
            String logMessage = "new location: " + location.getAccuracy() + "m from " + location.getProvider() + " (" + location.getLatitude() + "/" + location.getLongitude() + ") " + Calendar.getInstance().getTime().toString();
        }

        // The fix is stored before the listener runs, so later comparisons use the accepted fix.
        lastLocation = location;
        listener.onLocation(location);
    }
}
