/*
 * Runs a foreground service that requests fused location updates and forwards each fix, converted
 * to a GeoLocation, through the LocalBinder of a bound SocketIOService. The companion functions
 * read AppPreferences to decide whether to start the service and with which action. onStartCommand
 * then switches on that action to redraw the notification, arm or cancel a 180-minute timeout, or
 * stop. In timed mode a daemon Timer redraws the countdown every minute, and an exact alarm
 * delivers DEACTIVATE_SERVICE after three hours; cancelScheduledTasks clears both. The timer,
 * remainingMinutes and timeOutCancelled fields carry this state between commands.
 */
package at.gallavel.emerec.mobile.service

import android.Manifest
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import at.gallavel.emerec.mobile.LocationListener
import at.gallavel.emerec.mobile.LocationTracker
import at.gallavel.emerec.mobile.MainActivity
import at.gallavel.emerec.mobile.R
import at.gallavel.emerec.mobile.model.DetailLevel
import at.gallavel.emerec.mobile.model.GeoLocation
import at.gallavel.emerec.mobile.navigation.AppPreferences
import at.gallavel.emerec.mobile.navigation.BroadcastAction
import at.gallavel.emerec.mobile.navigation.LocationPermissionUtil

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

/**
 * Receives fixes through the LocationListener callback onLocation; nothing can bind to it, so
 * every interaction goes through start intents.
 */
class LocationTrackingService : Service(), LocationListener {

    companion object {

        private val TAG = LocationTrackingService::class.java.simpleName

        /**
         * Creates a base intent for calling the location tracking service.
         * @param context The context for creating the intent.
         * @return The intent for starting the location tracking service (has to be amended with action settings etc.)
         */
        fun getIntent(context: Context): Intent {
            // Callers must add an action, because onStartCommand stops the service when the action
            // is missing or unknown.
            return Intent(context, LocationTrackingService::class.java)
        }

        /**
         * Checks if the service is already running, so we do not start a second instance!
         * @param context The context for checking running services.
         * @return True if the location tracking service is already running, false otherwise.
         */
        fun isRunning(context: Context): Boolean {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Integer.MAX_VALUE places no limit on the list, so every reported running service is
            // compared by class name.
            for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
                if (LocationTrackingService::class.java.name == service.service.className) {
                    return true
                }
            }
            return false
        }

        /**
         * Starts the location transmission if the location sharing is permitted in config.
         * @param context The context for stopping or starting the transmission.
         */
        fun startIfPermitted(context: Context) {
            val serverLocationSharingPermitted = AppPreferences.getShareLocationPermitted(context)
            // All three preferences must be true; if any is false the service is stopped and the
            // enabled flag is reset so that the stored state matches.
            if (serverLocationSharingPermitted && AppPreferences.getLocationTransmissionEnabled(context)
                                               && AppPreferences.getLocationTransmissionPermitted(context)) {
                // EXTENSIVE users get untimed tracking, while NORMAL users get TIME_OUT_SERVICE,
                // which arms the three-hour timeout; any other user type starts nothing.
                if (AppPreferences.getLocationUserType(context) == DetailLevel.EXTENSIVE.toString()) {
                    val startServiceIntent = getIntent(context).setAction("START_SERVICE")
                    startServiceCompat(context, startServiceIntent)
                } else if (AppPreferences.getLocationUserType(context) == DetailLevel.NORMAL.toString()) {
                    val startServiceIntent = getIntent(context).setAction("TIME_OUT_SERVICE")
                    startServiceCompat(context, startServiceIntent)
                }
            } else {
                context.stopService(getIntent(context))
                AppPreferences.setLocationTransmissionEnabled(context, false)
            }
        }

        /**
         * Helper method for invoking the service compatible with the API level of the device.
         * @param context The context for starting the service.
         */
        fun startServiceCompat(context: Context, intent: Intent) {
            // Either fine or coarse permission is enough; with neither, the call returns without
            // starting anything.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return
            }
            // From Android O a service started this way must call startForeground promptly;
            // onCreate does so before checking permissions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }

    /**
     * Stays null until the asynchronous bind completes, so fixes that arrive before then are
     * dropped by the safe call in onLocation.
     */
    private var socketBinder: SocketIOService.LocalBinder? = null
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            socketBinder = service as SocketIOService.LocalBinder
            // Asks the socket service to go foreground as well, once the connection exists.
            socketBinder?.startForeground()
        }

        override fun onServiceDisconnected(name: ComponentName) {
        }
    }

    /**
     * Non-null only after scheduleTimeOut; after a cancel it still refers to the cancelled Timer
     * until a new timeout is scheduled.
     */
    private var timer: Timer? = null
    /**
     * Counts down from 180 once per minute; the notification shows this value plus one.
     */
    private var remainingMinutes = 0
    /**
     * Once CANCEL_TIME_OUT sets this, later TIME_OUT_SERVICE commands no longer arm a timeout for
     * the life of this instance.
     */
    private var timeOutCancelled = false

    private lateinit var locationCallback: LocationTracker
    /**
     * Stays null when permissions were missing in onCreate, which makes stopLocationUpdates a
     * no-op.
     */
    private var locationClient: FusedLocationProviderClient? = null

    override fun onLocation(location: Location) {
        // Permission is checked again for each fix because it can be revoked while the service
        // runs.
        if (LocationPermissionUtil.hasLocationPermission(this)) {
            socketBinder?.sendLocation(toTrackingData(location))
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        locationCallback = LocationTracker(this)
        // BIND_AUTO_CREATE creates SocketIOService if it is not already running; serviceConnection
        // sets socketBinder later.
        bindService(Intent(this, SocketIOService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
        // Goes foreground before the permission check, so the foreground requirement is met even
        // when the service stops at once.
        startForeground(-1, buildNotification(false))
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            stopSelf()
        } else {
            locationClient = LocationServices.getFusedLocationProviderClient(this)
            // Updates arrive on the main looper; the interval is read from preferences only here,
            // so a later change of user type takes effect only when the service is created again.
            locationClient?.requestLocationUpdates(
                    createLocationRequest(), locationCallback, Looper.getMainLooper())
        }
    }

    override fun onDestroy() {
        unbindService(serviceConnection)
        stopForeground(true)

        // Ensures that neither the minute timer nor the pending DEACTIVATE_SERVICE alarm outlives
        // the service.
        cancelScheduledTasks()

        stopLocationUpdates()

        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A START_STICKY restart delivers a null intent, so the service then stops instead of
        // running without a mode.
        if (intent == null || intent.action == null) {
            stopSelf()
        } else {
            when (intent.action) {
                "START_SERVICE" -> {
                    // Switches to untimed tracking: hasResponse true hides the countdown, and any
                    // running timeout is removed.
                    startForeground(-1, buildNotification(true))
                    cancelScheduledTasks()
                }
                "STOP_SERVICE" -> {
                    AppPreferences.setLocationTransmissionEnabled(baseContext, false)
                    startForeground(-1, buildNotification(true))
                    stopSelf()
                }
                "DEACTIVATE_SERVICE" -> {
                    // Unlike STOP_SERVICE, this also broadcasts the change so that listeners can
                    // refresh; the notification and alarm actions send this action.
                    AppPreferences.setLocationTransmissionEnabled(baseContext, false)
                    broadcastChange(BroadcastAction.LOCATION_TRANSMISSION_CHANGED)
                    startForeground(-1, buildNotification(true))
                    stopSelf()
                }
                "TIME_OUT_SERVICE" -> {
                    // Example: the first call sets 180, the timer fires immediately and decrements
                    // it to 179, and the notification shows 180; three hours later the alarm sends
                    // DEACTIVATE_SERVICE.
                    if (!timeOutCancelled) {
                        startForeground(-1, buildNotification(false))
                        cancelScheduledTasks()
                        remainingMinutes = 180
                        scheduleTimeOut()
                    } else {
                        startForeground(-1, buildNotification(true))
                    }
                }
                "CANCEL_TIME_OUT" -> {
                    // Comes from the notification's "stay active" action and turns the timed
                    // session into untimed tracking.
                    startForeground(-1, buildNotification(true))
                    cancelScheduledTasks()
                    timeOutCancelled = true
                }
                else -> {
                    stopSelf()
                }
            }
        }
        return Service.START_STICKY
    }

    private fun createLocationRequest(): LocationRequest {
        // NORMAL users get 10-second updates and every other type gets 5 seconds; here the
        // comparison uses name, where the companion uses toString.
        val result = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        if (AppPreferences.getLocationUserType(baseContext) == DetailLevel.NORMAL.name) {
            result.interval = TimeUnit.SECONDS.toMillis(10)
            result.fastestInterval = TimeUnit.SECONDS.toMillis(10)
        } else {
            result.interval = TimeUnit.SECONDS.toMillis(5)
            result.fastestInterval = TimeUnit.SECONDS.toMillis(5)
        }

        return result
    }

    private fun stopLocationUpdates() {
        locationClient?.removeLocationUpdates(locationCallback)
    }

    private fun toTrackingData(location: Location?): GeoLocation? {
        // Copies the fix's time, coordinates, accuracy, speed, bearing and provider, together with
        // the current wall-clock time and the stored device ID.
        if (location == null) return null

        return GeoLocation().apply {
            t = location.time
            x = location.longitude
            y = location.latitude
            z = location.altitude
            a = location.accuracy
            s = location.speed
            b = location.bearing
            p = location.provider
            c = System.currentTimeMillis()
            deviceId = AppPreferences.getDeviceId(applicationContext)
            v = true
        }
    }

    private fun buildNotification(hasResponse: Boolean): Notification {
        // Request codes 7771, 7772 and 0 keep the notification's PendingIntents apart, so
        // FLAG_UPDATE_CURRENT does not overwrite one with another.
        val cancelIntent = PendingIntent.getService(
            this.applicationContext, 7771,
            Intent(this, LocationTrackingService::class.java).setAction("DEACTIVATE_SERVICE"),
            PendingIntent.FLAG_UPDATE_CURRENT)

        // Opens MainActivity in a fresh task, clearing any existing one.
        val intent = Intent(this.applicationContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        val pendingIntent = PendingIntent.getActivity(this.applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every rebuild; creating a channel that already exists does not change its
            // importance, but it can update the name and description.
            val channel = NotificationChannel(
                    "Location_Transmission_Service_Channel",
                    getString(R.string.channel_location_transmission_name),
                    NotificationManager.IMPORTANCE_DEFAULT)

            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // A silent channel, so the notification redrawn every minute makes no sound.
            channel.setSound(null, null)
            channel.description = getString(R.string.channel_location_transmission_description)

            manager.createNotificationChannel(channel)

        }


        // setOnlyAlertOnce stops the repeated startForeground calls from alerting again on each
        // update.
        val builder = NotificationCompat.Builder(this, "Location_Transmission_Service_Channel")
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(getString(R.string.location_tracking_notification_title))
            .setContentIntent(pendingIntent)
            .setWhen(System.currentTimeMillis())
            .setOnlyAlertOnce(true)

        // The countdown text and the "stay active" action appear only for NORMAL users while
        // hasResponse is false; with remainingMinutes at 179 the text shows 180.
        if (AppPreferences.getLocationUserType(baseContext) == DetailLevel.NORMAL.name && !hasResponse) {
            val cancelTimeOutIntent = PendingIntent.getService(this.applicationContext, 7772,
                                                               Intent(this,
                                                                      LocationTrackingService::class.java).setAction(
                                                                   "CANCEL_TIME_OUT"), PendingIntent.FLAG_UPDATE_CURRENT)
            builder.addAction(0, getString(R.string.location_tracking_notification_action_stay_active_label),
                              cancelTimeOutIntent)
            builder.setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    getString(R.string.location_tracking_notification_time_update_content_text, remainingMinutes + 1)))
            builder.setContentText(
                getString(R.string.location_tracking_notification_time_update_content_text, remainingMinutes + 1))
        } else {
            builder.setStyle(
                NotificationCompat.BigTextStyle().bigText(getString(R.string.location_tracking_notification_content_text)))
            builder.setContentText(getString(R.string.location_tracking_notification_content_text))
        }

        // The deactivate action is added in every mode.
        builder.addAction(0, getString(R.string.location_tracking_notification_action_deactivate_label), cancelIntent)

        return builder.build()
    }

    private fun broadcastChange(action: BroadcastAction) {
        val intent = Intent(action.action)
        sendBroadcast(intent)
    }

    private fun cancelScheduledTasks() {
        // Rebuilds the same PendingIntent that scheduleTimeOut registered (same component, action
        // and request code 0) so that AlarmManager.cancel matches it.
        val alarmManager = applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        val intent = Intent(this, LocationTrackingService::class.java).setAction("DEACTIVATE_SERVICE")
        val pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        timer?.cancel()
        alarmManager?.cancel(pendingIntent)
    }

    private fun scheduleTimeOut() {
        val alarmManager = applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        val intent = Intent(this, LocationTrackingService::class.java).setAction("DEACTIVATE_SERVICE")
        val pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)

        // A daemon timer; run executes on the timer thread rather than the main thread and starts
        // at delay 0, then repeats every 60,000 ms.
        timer = Timer(true)
        timer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                remainingMinutes--
                startForeground(-1, buildNotification(false))
            }
        }, 0, 60 * 1000)

        // 3 × 60 × 60 × 1000 = 10,800,000 ms, which matches the 180-minute countdown; RTC_WAKEUP
        // uses wall-clock time and wakes the device.
        val at = System.currentTimeMillis() + (3 * 60 * 60 * 1000)
        if (alarmManager != null) {
            // From Android M, setExactAndAllowWhileIdle lets the alarm fire during Doze.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                                                       at, pendingIntent)
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                                      at, pendingIntent)
            }
        }
    }
}
