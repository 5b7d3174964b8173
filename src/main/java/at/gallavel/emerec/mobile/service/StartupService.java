/*
 * Runs a one-shot background sequence that refreshes app settings, account data and organisation
 * invitations, then stops itself. launch() starts it, as a foreground service from Android O on.
 * onStartCommand() stores the reconnect and start flags and, if location permission is granted,
 * calls fetchStartupData(). Its callback calls fetchAccount(), that callback calls
 * fetchInvitations(), and that callback calls stopSelf(). Each step moves on even when its request
 * fails, so the chain always ends with the invitation check and a stop. All responses are handled
 * on the main thread.
 */
package at.gallavel.emerec.mobile.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.model.Endpoints;
import at.gallavel.emerec.mobile.model2.OrgInvitation;
import at.gallavel.emerec.mobile.navigation.AppConfig;
import at.gallavel.emerec.mobile.navigation.AppPreferences;
import at.gallavel.emerec.mobile.navigation.AppUtils;
import at.gallavel.emerec.mobile.navigation.BroadcastAction;
import at.gallavel.emerec.mobile.navigation.LocationPermissionUtil;
import at.gallavel.emerec.mobile.navigation.NotificationHelper;
import at.gallavel.emerec.mobile.navigation.StartupSync;
import at.gallavel.emerec.mobile.preferences.InvitationStatus;
import at.gallavel.emerec.mobile.rest.EmerecApi;
import at.gallavel.emerec.mobile.rest.RetrofitFactory;

import java.util.List;

import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class StartupService extends Service {

    /**
     * Set from the intent extras in onStartCommand before any request starts, and read later in
     * the response callbacks; startRequested decides whether pending invitations raise
     * notifications.
     */
    private Boolean startRequested;
    /**
     * When true, a successful account fetch also broadcasts RECONNECT_FINISHED ahead of
     * STARTUP_FINISHED.
     */
    private Boolean reconnectRequested;

    public StartupService() {
    }

    /**
     * Builds the notification that startForeground needs. The channel is created first because
     * from Android O a notification without an existing channel is not shown. It uses the channel
     * id tts_channel with the voice-output strings as its name and description.
     */
    private Notification createNotification() {
        String channelTitle = getString(R.string.channel_voice_output_name);
        String channelDescription = getString(R.string.channel_voice_output_description);
        String channelId = "tts_channel";

        NotificationHelper.INSTANCE.createNotificationChannel(this, channelTitle, channelDescription, channelId, false);

        return new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_launcher_white)
                .setContentTitle(getString(R.string.app_name))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and is only driven through startService or
        // startForegroundService.
        return null;
    }

    /**
     * True only for a non-null, non-empty account id; the caller must null-check getAccount()
     * first, since this dereferences it.
     */
    private boolean hasAccountId(at.gallavel.emerec.mobile.model.AppConfig config) {
        return config.getAccount().getAccountId() != null && !config.getAccount().getAccountId().isEmpty();
    }

    private void fetchStartupData() {
        String url = AppConfig.getAccountUrl(this);

        // Requests the application settings from the account URL. On success with a body they are
        // applied before moving on; on error or an empty body the chain still continues with
        // fetchAccount().
        RetrofitFactory.instance.createRetrofit(this, url).create(EmerecApi.class)
                .getApplicationSettings("YOUR_APP_ID")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleSubscriber<Endpoints>() {

                    @Override
                    public void onSuccess(Endpoints value) {

                        if (value != null) {
                            at.gallavel.emerec.mobile.navigation.AppConfig.applyConfig(StartupService.this, value);
                        }

                        fetchAccount();
                    }

                    @Override
                    public void onError(Throwable error) {
                        // Failure is only logged, so the service does not stop halfway through the
                        // chain.
                        error.printStackTrace();

                        fetchAccount();
                    }
                });
    }

    private void fetchInvitations() {
        // Last step of the chain: loads the organisation invitations and ends the service with
        // stopSelf() whatever the outcome.
        RetrofitFactory.instance.createRetrofit(getBaseContext(), at.gallavel.emerec.mobile.navigation.AppConfig.getApiUrl(getApplicationContext())).create(EmerecApi.class).getOrgInvitations()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleSubscriber<List<OrgInvitation>>() {

                    @Override
                    public void onSuccess(List<OrgInvitation> value) {

                        if (value != null) {
                            // Counters for one pass over the list, handed to updateSessionState;
                            // they are only reported when a list arrived, so a null body leaves
                            // the session state untouched.
                            int numPending = 0;
                            int numAccepted = 0;
                            boolean hasDemoOrg = false;

                            for (OrgInvitation invitation : value) {
                                // PENDING and SENT both count as pending; the status arrives as a
                                // number and is compared against the enum ordinals.
                                if (invitation.getConfirmationStatus() == InvitationStatus.PENDING.ordinal()
                                        || invitation.getConfirmationStatus() == InvitationStatus.SENT.ordinal()) {
                                    // Notifications are only shown on a start launch. The
                                    // invitation id is narrowed with intValue(), so an id above
                                    // Integer.MAX_VALUE wraps: 4294967301 becomes 5.
                                    if (startRequested) {
                                        NotificationHelper.INSTANCE.showInviteNotification(getApplicationContext(), getString(R.string.invitation_notification_text), invitation.getOrgName(), Long.valueOf(invitation.getInvitationId()).intValue());
                                    }
                                    numPending++;
                                } else if (invitation.getConfirmationStatus() == InvitationStatus.ACCEPTED.ordinal()) {
                                    // With several accepted invitations the org name is
                                    // overwritten on each one, so the last accepted invitation in
                                    // list order is kept.
                                    AppPreferences.setOrgName(StartupService.this, invitation.getOrgName());
                                    numAccepted++;

                                    if (invitation.isDemoOrg()) {
                                        // hasDemoOrg is true if any accepted invitation is a demo
                                        // org; with more than one, the invitation id of the last
                                        // one stays stored.
                                        AppPreferences.setDemoUserId(getApplicationContext(), invitation.getInvitationId());
                                        hasDemoOrg = true;
                                    }
                                }
                            }

                            AppUtils.INSTANCE.updateSessionState(StartupService.this, numPending, numAccepted, hasDemoOrg);
                        }

                        stopSelf();
                    }

                    @Override
                    public void onError(Throwable error) {
                        error.printStackTrace();

                        stopSelf();
                    }
                });
    }

    private void fetchAccount() {
        // Sends the client info from StartupSync to fetch the initial account data; the result is
        // applied only when it carries an account with an id.
        RetrofitFactory.instance.createRetrofit(getBaseContext(), at.gallavel.emerec.mobile.navigation.AppConfig.getApiUrl(getApplicationContext())).create(EmerecApi.class).getInitialData(StartupSync.instance.createClientInfo(this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleSubscriber<at.gallavel.emerec.mobile.model.AppConfig>() {

                    @Override
                    public void onSuccess(at.gallavel.emerec.mobile.model.AppConfig value) {

                        // Order matters: getAccount() is null-checked before hasAccountId
                        // dereferences it.
                        if (value != null && value.getAccount() != null && hasAccountId(value)) {
                            StartupSync.instance.applyStartupData(StartupService.this, value);

                            // Neither broadcast is sent if the account data was unusable;
                            // RECONNECT_FINISHED goes out only on a reconnect launch.
                            if (reconnectRequested) {
                                broadcastAction(BroadcastAction.RECONNECT_FINISHED);
                            }

                            Intent intent = new Intent(BroadcastAction.STARTUP_FINISHED.getAction());
                            sendBroadcast(intent);
                        }

                        // Invitations are fetched whether or not the account data was applied.
                        fetchInvitations();
                    }

                    @Override
                    public void onError(Throwable error) {
                        error.printStackTrace();

                        fetchInvitations();
                    }
                });
    }

    private void broadcastAction(BroadcastAction action) {
        Intent intent = new Intent(action.getAction());
        sendBroadcast(intent);
    }

    /**
     * Entry point for callers. From Android O the service must be started as a foreground service
     * and must then call startForeground promptly, which onStartCommand does before any network
     * work.
     */
    public static void launch(Context context, Boolean isReconnect, Boolean isStart) {
        Intent intent = new Intent(context, StartupService.class);

        intent.putExtra("EXTRA_IS_RECONNECT", isReconnect);
        intent.putExtra("EXTRA_IS_START", isStart);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both flags default to false when the extras are missing.
        reconnectRequested = intent.getBooleanExtra("EXTRA_IS_RECONNECT", false);
        startRequested = intent.getBooleanExtra("EXTRA_IS_START", false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = createNotification();
            // Id 100 identifies the foreground notification; startForeground needs a non-zero id.
            startForeground(100, notification);
        }

        // Without location permission nothing is fetched and the service stops right away.
        if (LocationPermissionUtil.hasLocationPermission(this)) {
            fetchStartupData();
        } else {
            stopSelf();
        }

        // If the process is killed the service is not restarted, so the sequence only runs after
        // an explicit launch.
        return START_NOT_STICKY;
    }
}
