/*
 * Runs as a short-lived foreground service that checks whether MapTrip's active navigation still
 * heads to the destination stored in AppPreferences. If it does, and the device is near the stored
 * start or its location is unknown, the service clears both stored values and calls
 * Api.stopServer. onStartCommand first tries the last known location, then registerListeners
 * initialises the API. initResult, onGps or the 10-second fallback call syncNavigation, whose
 * answer flows through getCurrentDestinationResult into getDestinationCoordinateResult, where the
 * decision is made. The location field and the initialized and listenersRegistered flags are
 * shared by these callbacks, and a 15-second timer stops the service whatever state it reached.
 */
package at.gallavel.emerec.mobile.service;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.navigation.AppPreferences;
import at.gallavel.emerec.mobile.navigation.NotificationHelper;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.velravik.android.mti.Api;
import de.velravik.android.mti.ApiListener;
import de.velravik.android.mti.GPS;
import de.velravik.android.mti.GPSListener;
import de.velravik.android.mti.Navigation;
import de.velravik.android.mti.NavigationListener;
import de.velravik.android.mti.enums.ApiError;
import de.velravik.android.mti.enums.GpsMsgType;
import de.velravik.android.mti.enums.Info;
import de.velravik.android.mti.extension.MTIHelper;

public final class MapTripService extends Service implements ApiListener, NavigationListener, GPSListener {
    /**
     * Both handlers post to the main looper, so the delayed runnables run on the main thread,
     * where the lifecycle methods also run; onDestroy removes their pending messages.
     */
    private final Handler fallbackHandler = new Handler(Looper.getMainLooper());
    private final Handler stopHandler = new Handler(Looper.getMainLooper());
    /**
     * True only after initResult reports OK; initApi skips Api.init while it is set, and uninitApi
     * clears it.
     */
    private boolean initialized;
    /**
     * Device position used for the start-distance check. It stays null until the last known
     * location or a GPS fix with a non-zero simulated value arrives, and while it is null
     * syncNavigation waits for onGps or the fallback timer.
     */
    private Location location;
    /**
     * Guards registerListeners so a repeated start command does not initialise and register twice;
     * shutdown resets it so the next registration initialises again.
     */
    private boolean listenersRegistered;

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Foreground status with notification id 301 is requested before anything else;
            // createNotification creates the notification's channel first.
            startForeground(301, createNotification());
            // Without the permission the last known location is skipped, and location stays null
            // until onGps supplies one.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Both outcomes end in registerListeners, so initialisation starts whether or not
                // a last location exists; a successful call may still deliver null, which leaves
                // location unset.
                LocationServices.getFusedLocationProviderClient(this).getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {

                    @Override
                    public final void onSuccess(Location location) {
                        MapTripService.this.location = location;
                        MapTripService.this.registerListeners();
                    }
                }).addOnFailureListener(new OnFailureListener() {

                    @Override
                    public final void onFailure(Exception e) {
                        MapTripService.this.registerListeners();
                    }
                });
            } else {
                registerListeners();
            }
            // Sync without a known location if none arrived, and stop the service after a timeout
            this.fallbackHandler.postDelayed(new Runnable() {

                public final void run() {
                    if (MapTripService.this.location == null) {
                        MapTripService.this.syncNavigation();
                    }
                }
            }, 10000L);
            // 15 seconds after each start the service stops itself, 5 seconds after the fallback
            // sync, whatever the navigation check has reached.
            this.stopHandler.postDelayed(new Runnable() {

                public final void run() {
                    MapTripService.this.stopSelf();
                }
            }, 15000L);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // START_STICKY asks the system to restart the service if its process is killed.
        return START_STICKY;
    }

    private final Notification createNotification() {
        // The channel is created before the builder refers to "tts_channel", since on newer
        // Android versions a notification posted to a missing channel is not shown.
        NotificationHelper.INSTANCE.createNotificationChannel(this, getString(R.string.channel_voice_output_name), getString(R.string.channel_voice_output_description), "tts_channel", false);
        return new NotificationCompat.Builder(this, "tts_channel").setSmallIcon(R.drawable.ic_launcher_white).setContentTitle(getString(R.string.app_name)).setPriority(NotificationCompat.PRIORITY_DEFAULT).build();
    }

    private final void registerListeners() {
        try {
            if (!this.listenersRegistered) {
                // The helper is initialised before Api.init, and the flag is set only after all
                // three registrations return without throwing; an exception leaves
                // listenersRegistered false, so a later call retries.
                MTIHelper.initialize(this);
                initApi();
                Api.registerListener(this);
                Navigation.registerListener(this);
                GPS.registerListener(this);
                this.listenersRegistered = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Starts initialisation unless a previous initResult reported OK; initResult then sets
     * initialized from the outcome.
     */
    private final void initApi() {
        if (!this.initialized) {
            Api.init();
        }
    }

    private final void uninitApi() {
        Api.uninit();
        this.initialized = false;
    }

    /**
     * Asks MapTrip to sync with its active navigation and then requests the current destination,
     * which getCurrentDestinationResult handles. Exceptions are recorded, not thrown, so the timer
     * and callback callers are not interrupted.
     */
    public final void syncNavigation() {
        try {
            Navigation.syncWithActiveNavigation();
            Navigation.getCurrentDestination();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Undoes registerListeners only when it ran; clearing the flag lets a later start command
     * initialise again.
     */
    public final void shutdown() {
        try {
            if (this.listenersRegistered) {
                MTIHelper.uninitialize();
                uninitApi();
                this.listenersRegistered = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override // android.app.Service
    public void onDestroy() {
        // shutdown runs before the handlers are cleared, so pending fallback or stop runnables are
        // dropped after the API is released.
        super.onDestroy();
        shutdown();
        this.stopHandler.removeCallbacksAndMessages(null);
        this.fallbackHandler.removeCallbacksAndMessages(null);
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void getCurrentDestinationResult(int requestID, ApiError apiError, int index) {
        try {
            if (apiError == ApiError.OK) {
                Navigation.getDestinationCoordinate(index);
                return;
            }
            Location location2 = this.location;
            if (location2 == null) {
                stopSelf();
                return;
            }
            if (location2 != null) {
                if (location2.distanceTo(AppPreferences.getNavigationStartLocation(this)) < 500) {
                    stopMapServer();
                    stopSelf();
                    return;
                }
                stopSelf();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void getDestinationCoordinateResult(int requestID, ApiError apiError, double lat, double lon) {
        try {
            if (apiError != ApiError.OK) {
                stopSelf();
                return;
            }
            Navigation.registerListener(null);
            // These Location objects are built only for distanceTo, which returns metres.
            Location destination = new Location("");
            destination.setLatitude(lat);
            destination.setLongitude(lon);
            Location maptripDestinationLocation = AppPreferences.getMaptripDestinationLocation(this);
            Location navigationStartLocation = AppPreferences.getNavigationStartLocation(this);
            // Clear the stored navigation and stop the map server when the active destination is the stored one
            if (this.location == null) {
                if (destination.distanceTo(maptripDestinationLocation) < 100) {
                    AppPreferences.setNavigationStartLocation(this, "");
                    AppPreferences.setMaptripDestination(this, "");
                    stopMapServer();
                }
                stopSelf();
            } else if (!(destination.distanceTo(maptripDestinationLocation) < 100)) {
                stopSelf();
            } else {
                Location location3 = this.location;
                if (location3 != null) {
                    if (location3.distanceTo(navigationStartLocation) < 500) {
                        AppPreferences.setNavigationStartLocation(this, "");
                        AppPreferences.setMaptripDestination(this, "");
                        stopMapServer();
                    }
                    stopSelf();
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public final void stopMapServer() {
        Api.stopServer();
    }

    @Override
    public void initResult(int requestID, ApiError apiError) {
        // A null error counts as failure, and only OK leaves initialized true.
        boolean initSucceeded = true;
        if (apiError != null) {
            switch (apiError) {
                case OK:
                    // With a known location the sync starts at once; without one it waits for a
                    // simulated GPS fix in onGps or for the 10-second fallback.
                    if (this.location != null) {
                        syncNavigation();
                        break;
                    }
                    break;
                default:
                    stopSelf();
                    initSucceeded = false;
                    break;
            }
        } else {
            stopSelf();
            initSucceeded = false;
        }
        this.initialized = initSucceeded;
    }

    /**
     * The remaining navigation and API callbacks are required by the listener interfaces; this
     * service reacts only to initialisation, destination, GPS and info events.
     */
    @Override
    public void routeCalculated() {
    }

    @Override
    public void routingStarted() {
    }

    @Override
    public void newRouteAvailable() {
    }

    @Override
    public void destinationReached(int i2) {
    }

    @Override
    public void syncWithActiveNavigationResult(int i2, ApiError apiError) {
    }

    @Override
    public void setRoutingModeHybridResult(int i2, ApiError apiError) {
    }

    @Override
    public void startNavigationResult(int i2, ApiError apiError) {
    }

    @Override
    public void startSimulationResult(int i2, ApiError apiError) {
    }

    @Override
    public void stopNavigationResult(int i2, ApiError apiError) {
    }

    @Override
    public void startAlternativeNavigationResult(int i2, ApiError apiError) {
    }

    @Override
    public void startReferenceRouteResult(int i2, ApiError apiError) {
    }

    @Override
    public void showAppResult(int i2, ApiError apiError) {
    }

    @Override
    public void enableNetworkConnectionsResult(int i2, ApiError apiError) {
    }

    @Override
    public void setGpsModeSendToServerResult(int i2, ApiError apiError) {
    }

    @Override
    public void appendDestinationAddressResult(int i2, int i3, ApiError apiError) {
    }

    @Override
    public void appendDestinationCoordinateResult(int i2, int i3, ApiError apiError) {
    }

    @Override
    public void appendGpsSignalToNmeaFileResult(int i2, ApiError apiError) {
    }

    @Override
    public void appendGeocodedDestinationResult(int i2, int i3, ApiError apiError) {
    }

    @Override
    public void customFunctionResult(int i2, String str, String str2, ApiError apiError) {
    }

    @Override
    public void findServerResult(int i2, ApiError apiError) {
    }

    @Override
    public void getApiVersionResult(int i2, String str, ApiError apiError) {
    }

    @Override
    public void getDestinationCoordinateCountResult(int i2, ApiError apiError, int i3) {
    }

    @Override
    public void getMapVersionResult(int i2, String str, ApiError apiError) {
    }

    @Override
    public void getMaptripVersionResult(int i2, String str, ApiError apiError) {
    }

    @Override
    public void getReferenceRouteFileResult(int i2, String str, ApiError apiError) {
    }

    @Override
    public void hideServerResult(int i2, ApiError apiError) {
    }

    @Override
    public void insertDestinationAddressResult(int i2, ApiError apiError) {
    }

    @Override
    public void insertDestinationCoordinateResult(int i2, ApiError apiError) {
    }

    @Override
    public void insertGeocodedDestinationResult(int i2, ApiError apiError) {
    }

    @Override
    public void markDestinationCoordinateAsViaPointResult(int i2, ApiError apiError) {
    }

    @Override
    public void removeAllDestinationCoordinatesResult(int i2, ApiError apiError) {
    }

    @Override
    public void sendGpsDataResult(int i2, ApiError apiError) {
    }

    @Override
    public void sendTextResult(int i2, ApiError apiError) {
    }

    @Override
    public void setOdometryResult(int i2, ApiError apiError) {
    }

    @Override
    public void showServerResult(int i2, ApiError apiError) {
    }

    @Override
    public void stopServerResult(int i2, ApiError apiError) {
    }

    @Override
    public void startRouteFromFileResult(int i2, ApiError apiError) {
    }

    @Override
    public void startCreatingNmeaFileResult(int i2, ApiError apiError) {
    }

    @Override
    public void stopCreatingNmeaFileResult(int i2, ApiError apiError) {
    }

    @Override
    public void getDataUsageMonthlyLimitResult(int i2, int i3, ApiError apiError) {
    }

    @Override
    public void getDataUsageRemainingQuotaResult(int i2, int i3, ApiError apiError) {
    }

    @Override
    public void navigateWithGuiGeocodingResult(int i2, ApiError apiError) {
    }

    @Override
    public void resetDataUsageMonthlyLimitResult(int i2, ApiError apiError) {
    }

    @Override
    public void setDataUsageMonthlyLimitResult(int i2, ApiError apiError) {
    }

    @Override
    public void setEmergencyRoutingEnabledResult(int i2, ApiError apiError) {
    }

    @Override
    public void getEmergencyRoutingEnabledResult(int i2, ApiError apiError, boolean z, boolean z2, int i3) {
    }

    @Override
    public void setEmergencyRouteRadiusResult(int i2, ApiError apiError) {
    }

    @Override
    public void getEmergencyRouteRadiusResult(int i2, ApiError apiError, int i3) {
    }

    @Override
    public void isNetworkConnectionEnabledResult(int i2, boolean z, ApiError apiError) {
    }

    /**
     * Errors reported here are ignored; failures reach the flow only through the ApiError of the
     * result callbacks.
     */
    @Override
    public void onError(int i2, String str, ApiError apiError) {
    }

    @Override
    public void onGps(double latitude, double longitude, double altitude, double speed, double heading, double accuracy, double simulated, GpsMsgType gpsMsgType, int satellites, int status, int year, int month, int day, int hour, int minute) {
        if (this.location == null && (simulated != 0.0d)) {
            Location location2 = new Location("");
            this.location = location2;
            if (location2 != null) {
                location2.setLatitude(latitude);
            }
            Location location3 = this.location;
            if (location3 != null) {
                location3.setLongitude(longitude);
            }
            syncNavigation();
        }
    }

    @Override
    public void coiInfo(double d2, double d3, String str, String str2, double d4) {
    }

    @Override
    public void crossingInfo(double d2, double d3, String str, String str2, String str3, double d4) {
    }

    @Override
    public void statusInfo(double d2, double d3, double d4, double d5) {
    }

    @Override
    public void infoMsg(Info info, int code) {
        if (info != null) {
            switch (info) {
                case MAPTRIP_STARTED:
                case MAPTRIP_WAS_RESTORED:
                    initApi();
                    return;
                case SERVER_IS_CLOSING:
                    shutdown();
                    return;
                default:
                    return;
            }
        }
    }
}
