/*
 * Receives Firebase Cloud Messaging pushes and routes each one by its collapse key to one of three
 * handlers: alerts for emergency operations, feed entries and invitations. Data-only messages that
 * carry info fields get a separate info notification. For an alert, the handler stores the
 * operation in the local map-object database, confirms receipt to the server and may start
 * location tracking. It then plays an alert sound, temporarily lifting Do Not Disturb and the ring
 * volume, posts a notification with response actions, and may bring MainActivity to the front. The
 * audio fields are shared between the sound setup and two timers. One timer waits for the ringtone
 * to end, then restores the ringer state and starts the spoken announcement; the other stops the
 * ringtone after ten seconds. New registration tokens are saved and, once the user is signed in,
 * passed to TokenRefresher.
 */
package at.gallavel.emerec.mobile.gcm_notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import at.gallavel.emerec.mobile.MainActivity;
import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.model.GeoLocation;
import at.gallavel.emerec.mobile.model.OperationReceivedParameters;
import at.gallavel.emerec.mobile.model.DetailLevel;
import at.gallavel.emerec.mobile.model.ResponseState;
import at.gallavel.emerec.mobile.model2.OperationItem;
import at.gallavel.emerec.mobile.model2.SystemValue;
import at.gallavel.emerec.mobile.model2.ModificationType;
import at.gallavel.emerec.mobile.model2.ObjectBatch;
import at.gallavel.emerec.mobile.model2.ObjectType;
import at.gallavel.emerec.mobile.database.MapObjectDao;
import at.gallavel.emerec.mobile.navigation.BroadcastAction;
import at.gallavel.emerec.mobile.navigation.NotificationHelper;
import at.gallavel.emerec.mobile.navigation.AppPreferences;
import at.gallavel.emerec.mobile.navigation.AppConfig;
import at.gallavel.emerec.mobile.navigation.AppUtils;
import at.gallavel.emerec.mobile.rest.EmerecApi;
import at.gallavel.emerec.mobile.rest.RetrofitFactory;
import at.gallavel.emerec.mobile.service.AnnounceOperationService;
import at.gallavel.emerec.mobile.service.LocationTrackingService;
import at.gallavel.emerec.mobile.service.ResponseService;
import at.gallavel.emerec.mobile.service.StartupService;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FcmListenerService extends FirebaseMessagingService {
    /**
     * Holds the filter that was active before an alert forced INTERRUPTION_FILTER_ALL. It stays
     * UNKNOWN until a sound path captures it, and while it is UNKNOWN restoreInterruptionFilter
     * leaves the system filter untouched.
     */
    private int interruptionFilter = NotificationManager.INTERRUPTION_FILTER_UNKNOWN;
    /**
     * Set only in handleFeedEntry and handleAlertMessage. playAlertSound, setMediaVolumePercent
     * and the announce timer dereference it without a null check, so one of those handlers must
     * run first.
     */
    private AudioManager audioManager = null;
    /**
     * Ringer state captured before any sound change. setMediaVolumePercent switches the ringer to
     * normal when this or vibrateMode is true, and the announce timer uses both flags to switch it
     * back.
     */
    private boolean silentMode = false;
    private boolean vibrateMode = false;
    /**
     * Ring-stream volume index saved before a custom volume is applied. The announce timer writes
     * it back only when the ringer was neither silent nor vibrating.
     */
    private int previousVolume;
    /**
     * The ringtone of the latest alert or feed entry, read from the timer threads. A null value
     * makes the announce timer stop without announcing.
     */
    private Ringtone ringtone;

    /**
     * On Android 8 and newer, registers the channel that every notification in this service posts
     * to. It runs on every incoming message, and re-registering an existing channel id does not
     * create a second channel.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(getString(R.string.channel_id), name, importance);
            // The channel itself stays silent because the audible signal comes from the Ringtone
            // played in playAlertSound or handleFeedEntry; a channel sound would play on top of
            // it.
            channel.setSound(null, null);
            channel.enableVibration(true);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Posts an invitation notification, increments the stored count of open invitations and tells
     * local listeners that the confirmation status changed. If any of the four data keys is
     * missing, toString throws, the catch swallows it and none of those steps run. The startup
     * check after the catch still runs in every case.
     */
    private void handleInviteMessage(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        try {
            String message = data.get("message").toString();
            String title = data.get("title").toString();
            // The invitation id is parsed as a long but narrowed with intValue to serve as the
            // notification id. A value outside the int range wraps around.
            long invitationID = Long.parseLong(data.get("invitationId").toString());
            boolean isDemoOrg = Boolean.parseBoolean(data.get("isDemoOrg").toString());

            NotificationHelper.INSTANCE.showInviteNotification(this, title, message, Long.valueOf(invitationID).intValue());
            //  update open invitations
            AppPreferences.setOpenInvitations(this, (AppPreferences.getOpenInvitations(this) + 1));

            // Invitations from a demo organisation skip the local broadcast, so
            // confirmation-status listeners are not refreshed for them.
            if (!isDemoOrg) {
                Intent confirmationIntent = new Intent(BroadcastAction.CONFIRMATION_STATUS_CHANGED.getAction());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(confirmationIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //  launch the system
        if (AppPreferences.getAccountAuthLegacy(this).isEmpty() && AppPreferences.getAccountId(this) != null)
            StartupService.launch(this, false, false);
    }

    /**
     * Writes back the interruption filter captured when an alert sound started. It needs Android 6
     * or newer and notification policy access; without them it returns without any change.
     */
    private void restoreInterruptionFilter() {
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (notificationManager == null || !notificationManager.isNotificationPolicyAccessGranted())
                return;

            if (interruptionFilter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN)
                notificationManager.setInterruptionFilter(interruptionFilter);
        }
    }

    /**
     * A new Timer thread first fires after 2000 ms and then polls every 500 ms until the ringtone
     * has stopped. When the active volume preference ends with "ringtone_volume", the ring volume
     * was never changed, so the task only announces. Otherwise it first restores silent, vibrate
     * or the saved ring volume. The task runs off the main thread.
     */
    private void announceAfterRingtone(final String message, final boolean isFeedAlarm) {
        //  start after a short delay and check every half second whether the ringtone is still playing
        //  if not, announce
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                // With no ringtone there is nothing to wait for, so polling stops and no
                // announcement is made.
                if (ringtone == null) {
                    this.cancel();
                    return;
                }

                // Feed entries follow the feed volume preference and alerts follow the alert
                // volume preference, matching whichever one was used to set up the sound.
                if (isFeedAlarm) {
                    if (AppPreferences.getNotificationFeedSoundVolume(getBaseContext()).endsWith("ringtone_volume")) {
                        if (ringtone != null && !ringtone.isPlaying()) {
                            announceOperation(message);
                            this.cancel();
                        }
                        // While the ringtone still plays, the method returns and the timer checks
                        // again 500 ms later.
                        return;
                    }
                }
                else {
                    if (AppPreferences.getNotificationSoundVolume(getBaseContext()).endsWith("ringtone_volume")) {
                        if (ringtone != null && !ringtone.isPlaying()) {
                            announceOperation(message);
                            this.cancel();
                        }
                        return;
                    }
                }

                // Reached for any volume setting other than the ringtone one, such as a custom
                // volume, where the ringer mode or ring volume may have been changed before
                // playback.
                if (ringtone != null && !ringtone.isPlaying()) {
                    //  restore the previous silent/vibrate mode or ring volume before the announcement
                    if (silentMode)
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    else if (vibrateMode)
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    else
                        audioManager.setStreamVolume(AudioManager.STREAM_RING, previousVolume, 0);

                    // For feed entries the message is null, so announceOperation only resets the
                    // interruption filter and skips the spoken text.
                    announceOperation(message);
                    this.cancel();
                }
            }
        }, 2000, 500);
    }

    /**
     * Before the upsert, each operation that already exists locally gets its stored response state
     * copied in, so the user's earlier answer survives the incoming copy. The setM call is passed
     * the MODIFIED ordinal. Objects with no local match are stored as received, and a null batch
     * or null object list leaves the database untouched.
     */
    private void updateObjectStates(ObjectBatch list) {
        if (list != null && list.getObjects() != null) {
            MapObjectDao tmpDatabase = new MapObjectDao(getBaseContext());
            tmpDatabase.open();

            //  set object state for the notification event
            for (OperationItem tmpMapObject : list.getObjects()) {
                // Only operation objects are matched against stored operations; every other object
                // type goes into upsertAll unchanged.
                if (tmpMapObject.objectType() == ObjectType.OPERATION_OBJECT) {
                    OperationItem localTmpOperation = tmpDatabase.getOperation(tmpMapObject.getId());
                    if (localTmpOperation != null) {
                        tmpMapObject.setResponseState(localTmpOperation.getResponseState());
                        tmpMapObject.setM(ModificationType.MODIFIED.ordinal());
                    }
                }
            }

            tmpDatabase.upsertAll(list.getObjects());
            tmpDatabase.clear();
        }
    }

    /**
     * Loads the preview image as a bitmap through Glide, asynchronously. Both outcomes end in
     * showNotification: on success with the bitmap, on failure without a picture. So a feed
     * notification appears even when the image cannot be fetched.
     */
    private void showPictureNotification(final String photoUrl, final String authorName, final String message, final String operationTitle, final String operationId) {
        RequestBuilder<Bitmap> builder = Glide.with(this).asBitmap();
        builder.load(photoUrl).into(new CustomTarget<Bitmap>() {
            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {}

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                showNotification(authorName, message, operationTitle, operationId, null);
            }

            @Override
            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                showNotification(authorName, message, operationTitle, operationId, bitmap);
            }
        });
    }

    /**
     * Builds a feed notification whose tap opens MainActivity with a clean task, the operation id
     * and isFeedEntry set to true. It then broadcasts UPDATE_OPERATION_LIST. Long.valueOf expects
     * operationId to be a decimal number.
     */
    private void showNotification(String authorName, String message, String operationTitle, String operationId, Bitmap photo) {
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        Intent mIntent = new Intent(getBaseContext(), MainActivity.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mIntent.putExtra("notificationArrived", true);
        mIntent.putExtra("objectID", Long.valueOf(operationId));
        mIntent.putExtra("isFeedEntry", true);
        // The request code comes from generateNotificationId, so entries that arrive in different
        // seconds get separate PendingIntents. Two entries in the same second share one, and
        // FLAG_UPDATE_CURRENT gives it the later entry's extras.
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, generateNotificationId(), mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, getString(R.string.channel_id))
                .setContentTitle(authorName)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(mPendingIntent)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setShowWhen(true)
                .setAutoCancel(true);

        if (photo != null) {
            NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle()
                    .bigPicture(photo)
                    .bigLargeIcon(null);
            // The photo is the big picture when expanded and the large icon when collapsed.
            // bigLargeIcon(null) hides the large icon in the expanded view so the image does not
            // appear twice.
            mBuilder.setStyle(pictureStyle).setLargeIcon(photo);
        }

        NotificationCompat.Builder mSummaryBuilder;

        // On Android 7 and newer, entries are grouped by operation id under a summary notification
        // that shows the operation title. Older versions show each entry on its own with the title
        // as subtext.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mBuilder.setGroup(operationId);
            mBuilder.setSubText(operationTitle);

            mSummaryBuilder = new NotificationCompat.Builder(this, getString(R.string.channel_id))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentIntent(mPendingIntent)
                    .setAutoCancel(true)
                    .setShowWhen(true)
                    .setStyle(new NotificationCompat.InboxStyle().setSummaryText(operationTitle))
                    .setGroup(operationId)
                    .setGroupSummary(true);

            notificationManager.notify(generateNotificationId(), mBuilder.build());
            // The summary id comes from the operation id: "42" gives 42. Repeated entries for one
            // operation therefore update a single summary, while each child gets a time-based id.
            // showAlertNotification uses the same id form, so for the same operation one of the
            // two replaces the other.
            notificationManager.notify(Math.abs(((Long)Long.parseLong(operationId)).intValue()), mSummaryBuilder.build());
        }
        else {
            mBuilder.setSubText(operationTitle);
            notificationManager.notify(generateNotificationId(), mBuilder.build());
        }

        //  update the operation list
        Intent mUpdateIntent = new Intent(BroadcastAction.UPDATE_OPERATION_LIST.getAction());
        // Sent as a global broadcast, unlike the local broadcast used for invitations, so the
        // receiver for the operation list must be registered for global broadcasts.
        sendBroadcast(mUpdateIntent);
    }

    /**
     * Shows a free-text info message whose tap opens MainActivity with the title and text as
     * extras. The notification id 5 and request code 111333 are fixed, so each new info message
     * replaces the previous notification and its extras.
     */
    private void showInfoNotification(RemoteMessage message) {
        String title = message.getData().get("infoTitle");
        String msg = message.getData().get("infoText");

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        Intent mIntent = new Intent(getBaseContext(), MainActivity.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        mIntent.putExtra("infoText", msg);
        mIntent.putExtra("infoTitle", title);

        PendingIntent mPendingIntent = PendingIntent.getActivity(this, 111333, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, getString(R.string.channel_id))
                .setContentTitle(title)
                .setSmallIcon(R.drawable.ic_launcher)
                .setWhen(0) // 01.01.1970
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg)
                .setAutoCancel(true);

        // set the intent that should fire when the user taps on the notification
        mBuilder.setContentIntent(mPendingIntent);
        // notification defaults for vibration
        mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        // maximum priority for heads up notification
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        // The fixed id 5 is what makes each new info message replace the one before.
        notificationManager.notify(5, mBuilder.build());
    }

    /**
     * Posts the alert notification for an operation, with two actions that answer the alert
     * without opening the app. Both the notification id and the request code are
     * Math.abs((int)operationId). A repeated alert for the same operation therefore replaces its
     * notification, and ids beyond the int range are cut to their low 32 bits: 5000000000 becomes
     * 705032704.
     */
    private void showAlertNotification(String message, String operationTitle, long operationId) {
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        Intent mIntent = new Intent(getBaseContext(), MainActivity.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mIntent.putExtra("isFeedEntry", false);
        mIntent.putExtra("notificationArrived", true);
        mIntent.putExtra("objectID", operationId);
        // Tapping opens MainActivity with isFeedEntry set to false, so the app treats the id as an
        // alert rather than a feed entry.
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, Integer.valueOf(Math.abs((int)operationId)), mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, getString(R.string.channel_id))
                .setContentTitle(operationTitle)
                .setSmallIcon(R.drawable.ic_launcher)
                .setWhen(0) // 01.01.1970
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setAutoCancel(true);

        // set the intent that should fire when the user taps on the notification
        mBuilder.setContentIntent(mPendingIntent);
        // respond right from the notification: ResponseService sends the answer and cancels this notification
        mBuilder.addAction(0, getString(R.string.map_object_alert_response_coming), responseIntent(ResponseState.COMING, operationId));
        // Both actions share one request code but carry different action strings from
        // responseIntent, so they remain two distinct PendingIntents.
        mBuilder.addAction(0, getString(R.string.map_object_alert_response_not_coming), responseIntent(ResponseState.NOT_COMING, operationId));
        // notification defaults for vibration
        mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        // maximum priority for heads up notification
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationManager.notify(Math.abs((int)operationId), mBuilder.build());

        //  update the operation list
        Intent mUpdateIntent = new Intent(BroadcastAction.UPDATE_OPERATION_LIST.getAction());
        sendBroadcast(mUpdateIntent);
    }

    /**
     * Builds the PendingIntent for one response action, sent to ResponseService with the response
     * state and operation id. The action is set to the state name because Intent equality ignores
     * extras. Without it the COMING and NOT_COMING intents would collapse into one, and
     * FLAG_UPDATE_CURRENT would leave both buttons with the second state.
     */
    private PendingIntent responseIntent(ResponseState state, long operationId) {
        Intent intent = new Intent(this, ResponseService.class).setAction(state.name())
                .putExtra("EXTRA_RESPONSE_STATE", state)
                .putExtra("EXTRA_OPERATION_ID", operationId);
        return PendingIntent.getService(this, Math.abs((int)operationId), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Tells the server that the operation with this number reached this device. The request runs
     * on the IO scheduler and delivers its result on the main thread. Success is ignored and
     * failures are only printed, so nothing retries.
     */
    private void postConfirmation(long operationNumber, String deviceID) {
        RetrofitFactory.instance.createRetrofit(this, AppConfig.getApiUrl(this)).create(EmerecApi.class)
                .postOperationReceived(new OperationReceivedParameters(operationNumber, deviceID))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleSubscriber<Void>() {
                    @Override
                    public void onSuccess(Void value) {}

                    @Override
                    public void onError(Throwable error) {
                        error.printStackTrace();
                    }
                });
    }

    /**
     * Formats the current time as day, hour, minute and second and parses it as an int. Day 17 at
     * 14:05:09 gives 17140509, and the largest value, 31235959, fits in an int. The id is unique
     * only within one second and repeats from month to month.
     */
    public int generateNotificationId() {
        Date m = new Date();
        // A fixed locale keeps the formatted digits ASCII on every device, which Integer.parseInt
        // needs.
        SimpleDateFormat mFormat = new SimpleDateFormat("ddHHmmss", Locale.GERMAN);
        return Integer.parseInt(mFormat.format(m));
    }

    /**
     * Sets the ring stream to a percentage of its maximum. With a maximum of 7 and volume 50,
     * (int)(7 * 50 * 0.01) is (int)3.5, which gives 3. A volume of 0 only saves the current volume
     * and changes neither ringer mode nor volume, so the announce timer later restores the same
     * value.
     */
    private void setMediaVolumePercent(int volume) {
        if (volume == 0) {
            previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            return;
        }

        try {
            // Silent or vibrate ringer modes are lifted first so the ringtone can be heard at the
            // new volume; the announce timer puts the mode back afterwards.
            if (silentMode || vibrateMode)
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
            // Saved so announceAfterRingtone can put the ring volume back after the alert. It is
            // also saved above when the volume is 0.
            previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            audioManager.setStreamVolume(AudioManager.STREAM_RING, (int)(maxVolume * volume * 0.01), 0);
        }
        catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from the announce timer once the ringtone has stopped. It restores the interruption
     * filter and, if voice response is enabled and there is a message, starts
     * AnnounceOperationService. The service receives the text and the ring-stream volume index
     * read before the filter is reset.
     */
    private void announceOperation(String announceMessage) {
        int TTSVolumePercent = audioManager.getStreamVolume(AudioManager.STREAM_RING);

        //  reset system interrupt filter
        restoreInterruptionFilter();

        //  play operation voice response (TTS)
        if (announceMessage != null) {
            if (AppPreferences.getOperationVoiceResponse(getBaseContext())) {
                // From Android 8 on, a service started from the background must be a foreground
                // service, so startForegroundService is used there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(getApplicationContext(), AnnounceOperationService.class)
                            .putExtra("ANNOUNCE_MESSAGE", announceMessage)
                            .putExtra("TTS_VOLUME", TTSVolumePercent));
                }
                else {
                    startService(new Intent(getApplicationContext(), AnnounceOperationService.class)
                            .putExtra("ANNOUNCE_MESSAGE", announceMessage)
                            .putExtra("TTS_VOLUME", TTSVolumePercent));
                }
            }
        }
    }

    /**
     * Starts location tracking on an alert if fine or coarse location permission is held. For
     * users with the NORMAL detail level, it starts only when sharing and transmission are
     * permitted and transmission is not already enabled, using the TIME_OUT_SERVICE action. Users
     * with the EXTENSIVE level start with START_SERVICE whenever both permissions allow it, even
     * if transmission is already on. The enabled flag is set before the service starts.
     */
    private void startLocationTracking() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;

        if (AppPreferences.getShareLocationPermitted(this) && !AppPreferences.getLocationTransmissionEnabled(getBaseContext()) && AppPreferences.getLocationTransmissionPermitted(this) && AppPreferences.getLocationUserType(getBaseContext()).equals(DetailLevel.NORMAL.name())) {
            //  start the tracking service upon alert receipt (if not running already and allowed by the user)
            AppPreferences.setLocationTransmissionEnabled(getBaseContext(), true);
            Intent mIntent = new Intent(getApplicationContext(), LocationTrackingService.class);
            mIntent.setAction("TIME_OUT_SERVICE");
            startService(mIntent);
        }
        else {
            if (AppPreferences.getShareLocationPermitted(this) && AppPreferences.getLocationTransmissionPermitted(this) && AppPreferences.getLocationUserType(getBaseContext()).equals(DetailLevel.EXTENSIVE.name())) {
                //  for the extensive user, share the location anyway
                AppPreferences.setLocationTransmissionEnabled(getBaseContext(), true);
                Intent mIntent = new Intent(getApplicationContext(), LocationTrackingService.class);
                mIntent.setAction("START_SERVICE");
                startService(mIntent);
            }
        }
    }

    /**
     * Schedules a one-shot stop 10000 ms later; the task cancels itself after its first run
     * despite the 500 ms period. Once the ringtone stops, isPlaying turns false, which lets the
     * announce timer restore the audio state and announce.
     */
    private void stopRingtoneAfterDelay() {
        //  after 10 seconds, stop the ringtone automatically
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (ringtone != null && ringtone.isPlaying())
                        ringtone.stop();
                }
                catch (IllegalStateException e) {
                    // The ringtone may already be released when the timer fires; the exception is
                    // caught so the timer thread still cancels.
                    e.printStackTrace();
                }

                this.cancel();
            }
        }, 10000, 500);
    }

    /**
     * Plays the alert ringtone using the user's sound and volume preferences. It records the
     * current ringer state and, on Android 6 and newer, lifts Do Not Disturb to
     * INTERRUPTION_FILTER_ALL. It then starts the announce and stop timers. Any announcement still
     * running from an earlier alert is stopped so old speech does not overlap the new sound.
     */
    public void playAlertSound(final String message) {
        //  get current silent/vibrate state
        silentMode = audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
        vibrateMode = audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (notificationManager != null) {
                interruptionFilter = notificationManager.getCurrentInterruptionFilter();
                // When Do Not Disturb is active or the ringer is silent and the app lacks policy
                // access, the method returns with no sound at all. No timers are scheduled in that
                // case.
                if (interruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL || silentMode) {
                    if (!notificationManager.isNotificationPolicyAccessGranted())
                        return;
                }

                if (notificationManager.isNotificationPolicyAccessGranted())
                    notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
            }
        }

        // A muted alert volume returns before any ringtone or timer is started.
        if (AppPreferences.getNotificationSoundVolume(this).equals("mute_volume")) {
            return;
        }
        else if (AppUtils.INSTANCE.isServiceRunning(getBaseContext(), AnnounceOperationService.class.getName())) {
            stopService(new Intent(getApplicationContext(), AnnounceOperationService.class));
        }

        try {
            Uri ringtoneAlarmUri;

            //  get ringtone uri settings
            switch (AppPreferences.getNotificationSound(this)) {
                case "sirene_sound": {
                    ringtoneAlarmUri = Uri.parse("android.resource://at.gallavel.emerec.mobile/raw/2131689474");
                    ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneAlarmUri);
                    break;
                }
                case "custom_sound": {
                    ringtoneAlarmUri = Uri.parse(AppPreferences.getCustomSoundPath(getApplicationContext()));
                    ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneAlarmUri);
                    break;
                }
                case "ringtone_sound": {
                    ringtoneAlarmUri = Settings.System.DEFAULT_NOTIFICATION_URI;
                    ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneAlarmUri);
                    break;
                }
            }

            // Only custom_volume changes the ring volume; every other setting plays at the current
            // system volume.
            if (AppPreferences.getNotificationSoundVolume(this).equals("custom_volume"))
                setMediaVolumePercent(AppPreferences.getCustomVolumeValue(this));

            if (ringtone != null)
                ringtone.play();

            // false selects the alert volume preference when the announce timer decides whether to
            // restore the ringer state.
            announceAfterRingtone(message, false);
        }
        catch (Exception e) {
            Log.getStackTraceString(e);
            restoreInterruptionFilter();
        }

        stopRingtoneAfterDelay();
    }

    /**
     * Shows a feed notification and plays the feed sound. Type 1 means the entry carries a preview
     * image. A missing or non-numeric type throws inside the try, so no notification appears, but
     * the sound code after the catch still runs. The announce timer is started with no message, so
     * it only restores the audio state.
     */
    protected void handleFeedEntry(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        //  get audio manager
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            //  get current silent/vibrate state
            silentMode = audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
            vibrateMode = audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
        }

        try {
            String message = data.get("message");
            String authorName = data.get("author");
            String operationTitle = data.get("operationTitle");
            String operationID = data.get("operationId");

            if (Integer.parseInt(Objects.requireNonNull(data.get("type"))) == 1) {
                String photoUrl = data.get("previewUrl");
                showPictureNotification(photoUrl, authorName, message, operationTitle, operationID);
            }
            else
                showNotification(authorName, message, operationTitle, operationID, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        //  return if the feed sound is muted
        if (AppPreferences.getNotificationFeedSoundVolume(this).equals("mute_volume"))
            return;

        //  get default ringtone
        Uri defaultRingtoneUri;

        // Only the custom feed volume lifts Do Not Disturb and changes the ring volume. Without
        // policy access under Do Not Disturb or silent mode, the method returns with no sound.
        if (AppPreferences.getNotificationFeedSoundVolume(this).equals("custom_volume")) {
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (notificationManager != null) {
                    interruptionFilter = notificationManager.getCurrentInterruptionFilter();
                    if (interruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL || silentMode) {
                        if (!notificationManager.isNotificationPolicyAccessGranted())
                            return;
                    }

                    if (notificationManager.isNotificationPolicyAccessGranted())
                        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                }
            } 

            setMediaVolumePercent(AppPreferences.getNotificationFeedSoundVolumeValue(this));
        }

        //  use selected ringtone
        String notificationSoundPath = AppPreferences.getNotificationFeedSoundPath(this);
        // "default", matched ignoring case, selects the system default notification sound. Any
        // other value is treated as a ringtone URI.
        if (!notificationSoundPath.equalsIgnoreCase("default")) {
            defaultRingtoneUri = Uri.parse(notificationSoundPath);
            ringtone = RingtoneManager.getRingtone(this, defaultRingtoneUri);
        }
        else {
            defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            ringtone = RingtoneManager.getRingtone(this, defaultRingtoneUri);
        }

        // If the chosen URI yields no ringtone, it falls back to the system default notification
        // sound, and the ringtone stays null only if that also fails.
        if (ringtone == null) {
            defaultRingtoneUri = Settings.System.DEFAULT_NOTIFICATION_URI;
            ringtone = RingtoneManager.getRingtone(this, defaultRingtoneUri);
        }

        if (ringtone != null)
            ringtone.play();

        // Passing null as the message means the timer only restores the ringer state and filter;
        // true selects the feed volume preference.
        announceAfterRingtone(null, true);
        stopRingtoneAfterDelay();
    }

    /**
     * Handles an operation alert and builds an operation item from the payload. Any missing
     * numeric key throws inside the first try and skips the remaining fields, the database update
     * and the receipt confirmation. alertNumber and title are read first, so the notification and
     * app launch can still happen after a partial parse. idlePermission then stays 0.
     */
    protected void handleAlertMessage(RemoteMessage remoteMessage) {
        long alertNumber = -1;
        String announceMessage = null;
        String title = null;
        long idlePermission = 0x0;
        Map<String, String> data = remoteMessage.getData();
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        //  operation-specific information
        OperationItem mMapObject = new OperationItem();

        // Tracking starts before parsing, so it runs even when the payload turns out to be
        // incomplete.
        startLocationTracking();

        try {
            alertNumber = Long.parseLong(Objects.requireNonNull(data.get("id")));
            title = data.get("title");
            if (data.containsKey("announce"))
                announceMessage = data.get("announce");
            else
                announceMessage = title; // if no separate announce text is given, use the title

            // operation-specific information
            mMapObject.setId(alertNumber);
            mMapObject.setTi(data.get("title"));
            mMapObject.setTy(ObjectType.OPERATION_OBJECT.ordinal());

            GeoLocation mLocation = new GeoLocation();
            mLocation.setX(Double.parseDouble(Objects.requireNonNull(data.get("location_long"))));
            mLocation.setY(Double.parseDouble(Objects.requireNonNull(data.get("location_lat"))));
            mLocation.setT(Long.parseLong(Objects.requireNonNull(data.get("location_timestamp"))));

            //  check if valid location is available
            if ((mLocation.getX() != 0.0 || mLocation.getY() != 0.0) && mLocation.getT() > 0)
                mLocation.setV(true);

            mMapObject.setL(mLocation);
            mMapObject.setT(Long.parseLong(Objects.requireNonNull(data.get("lastModifiedTimestamp"))));
            mMapObject.setM(ModificationType.MODIFIED.ordinal());
            mMapObject.setAi(data.get("accountID"));
            mMapObject.setD(data.get("description"));
            mMapObject.setA(Long.parseLong(Objects.requireNonNull(data.get("timestampAlert"))));
            mMapObject.setTa(data.get("objectTag"));
            mMapObject.setShowFeed(Boolean.valueOf(data.get("showFeed")));

            // The notification type is read as an int and widened to long; its bits decide below
            // whether the alert sound plays.
            idlePermission = Integer.parseInt(Objects.requireNonNull(data.get("operationNotificationType")));

            // sysValues holds Base64 text that decodes to a JSON array of SystemValue, read with
            // Gson. The bytes are turned into a string with the platform default charset. When the
            // key is absent, an empty list is stored so the field is never left null.
            if (data.get("sysValues") != null) {
                String urlString = Objects.requireNonNull(data.get("sysValues")).toString();
                byte[] data0 = Base64.decode(urlString, Base64.DEFAULT);
                urlString = new String(data0);

                Type listType = new TypeToken<ArrayList<SystemValue>>() {}.getType();
                mMapObject.setSys(new Gson().fromJson(urlString, listType));
            }
            else
                mMapObject.setSys(new ArrayList<SystemValue>());

            //  mapobjectbatch with only one entry: the current alert object
            ObjectBatch list = new ObjectBatch();
            ArrayList<OperationItem> listOperationItems = new ArrayList<>();
            listOperationItems.add(mMapObject);
            list.setObjects(listOperationItems);

            // A batch with this single alert reuses the same merge and upsert path as bulk
            // updates, so a locally stored response state is kept.
            updateObjectStates(list);

            //  confirm that the operation was fully received onto the app
            postConfirmation(alertNumber, AppPreferences.getDeviceId(getApplicationContext()));
        }
        catch (Exception e) {
            String logString = "Get Object: " + Log.getStackTraceString(e);
        }

        // The sound plays when AppUtils.getBit, given the type and 0x0, returns 0. When parsing
        // failed, the type stays 0 and the sound plays anyway.
        if (AppUtils.INSTANCE.getBit((int)idlePermission, 0x0) == 0x0)
            playAlertSound(announceMessage);

        //  start operation (and navigation) immediately
        if (alertNumber != -1 && title != null) {
            try {
                //  show notification
                showAlertNotification(title, getString(R.string.alert_notification_title), alertNumber);

                String logString = "Received: " + data.toString();

                Intent mIntent = new Intent(getBaseContext(), MainActivity.class);
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mIntent.putExtra("notificationArrived", true);
                mIntent.putExtra("bringToFront", true);
                mIntent.putExtra("objectID", alertNumber);
                if (AppPreferences.getStartNavigationImmediately(this)) {
                    mIntent.putExtra("naviStart", true);
                }

                //  if option to bring the app to the front is active or navigation should automatically be started,
                //  start the app immediately
                if (AppPreferences.getPushNotificationBringAppToFront(this) || AppPreferences.getStartNavigationImmediately(this)) {
                    if (!AppPreferences.getAuthToken(this).isEmpty() && !AppPreferences.getRefreshToken(this).isEmpty())
                        getApplication().startActivity(mIntent);
                }
            }
            catch (Exception e) {
                String logString = "Start navigation: " + Log.getStackTraceString(e);
            }
        }
    }

    /*
    MESSAGE TYPES:
    #EMERECAlert - new emergency operation - to be shown right into the app (some json params)
    #EMERECFeedEntry - notification entry on the feed
    #EMERECInvite - invitation notification
    */
    @Override
    public void onMessageReceived(@androidx.annotation.NonNull RemoteMessage remoteMessage) {
        // The channel must exist before any handler posts to it on Android 8 and newer.
        createNotificationChannel();
        // The collapse key selects the handler, and messages without a collapse key are ignored.
        // Alerts and feed entries return right away, so only invitations and unrecognised keys
        // reach the info check below.
        if (remoteMessage.getCollapseKey() != null) {
            switch (remoteMessage.getCollapseKey()) {
                case "EMERECAlert":
                    handleAlertMessage(remoteMessage);
                    return;
                case "EMERECFeedEntry":
                    handleFeedEntry(remoteMessage);
                    return;
                case "EMERECInvite":
                    handleInviteMessage(remoteMessage);
                    // Uses break instead of return, so an invitation that also carries infoTitle
                    // and infoText shows the info notification as well.
                    break;
            }

            if (remoteMessage.getData().containsKey("infoTitle") && remoteMessage.getData().containsKey("infoText"))
                showInfoNotification(remoteMessage);
        }
    }
 
    /**
     * Called when a new FCM registration token is generated.
     */
    @Override
    public void onNewToken(@androidx.annotation.NonNull String s) {
        // The new token is always stored, but it is passed to TokenRefresher only while an auth
        // token exists. When signed out, the stored token waits until it is registered some other
        // way.
        super.onNewToken(s);

        //  save the new token in the preferences
        AppPreferences.setFcmToken(getApplicationContext(), s);
        String logString = "Refreshed token: " + s;
        if (!AppPreferences.getAuthToken(getApplicationContext()).isEmpty()) {
            TokenRefresher tokenRefresher = new TokenRefresher(getApplicationContext());
            tokenRefresher.onTokenRefreshed(s);
        }
    }
}
