/*
 * Starts MapTripService as a foreground service whenever this broadcast arrives, without reading
 * the intent; the compat call picks the start method that suits the platform level.
 */
package at.gallavel.emerec.mobile.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import at.gallavel.emerec.mobile.service.MapTripService;

public final class MapTripReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, new Intent(context, MapTripService.class));
    }
}
