/*
 * Keeps a Socket.IO connection to the server while push sync is selected, authenticated with a
 * bearer token from AppPreferences, and passes "geoentity" operations to a bound ServiceListener.
 * Clients bind through LocalBinder and report app background and foreground: five seconds after
 * going to the background the service emits "leave" and broadcasts the change, and on return it
 * reconnects or emits "join". After a disconnect or connect error a 60-second poll timer retries
 * the connection until it succeeds, and a 401 error triggers a token refresh. The socket is
 * created only in onCreate when push mode is on.
 */
package at.gallavel.emerec.mobile.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import at.gallavel.emerec.mobile.model.GeoLocation;
import at.gallavel.emerec.mobile.model.UpdateMode;
import at.gallavel.emerec.mobile.model2.OperationItem;
import at.gallavel.emerec.mobile.navigation.AppConfig;
import at.gallavel.emerec.mobile.navigation.AppPreferences;
import at.gallavel.emerec.mobile.navigation.BroadcastAction;
import at.gallavel.emerec.mobile.navigation.LocationPermissionUtil;
import at.gallavel.emerec.mobile.navigation.RealtimeSession;
import at.gallavel.emerec.mobile.navigation.StartupSync;
import at.gallavel.emerec.mobile.rest.EmerecApi;
import at.gallavel.emerec.mobile.rest.RetrofitFactory;
import at.gallavel.emerec.mobile.service.socket.CompletionCallback;
import at.gallavel.emerec.mobile.service.socket.HandshakeHeadersListener;
import at.gallavel.emerec.mobile.service.socket.OperationListener;
import at.gallavel.emerec.mobile.service.socket.RoomJoinListener;
import at.gallavel.emerec.mobile.service.socket.StartupListener;

import com.google.gson.Gson;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SocketIOService extends Service implements OperationListener.OperationCallback
{
    private final IBinder binder;
    /**
     * Non-null only while a poll schedule runs; the poll task clears it once connected, so
     * startPolling can start a new one later.
     */
    private Timer pollTimer;
    private Socket socket;
    private ServiceListener listener;
    private IO.Options socketOptions;
    /**
     * Set by onAppBackground and cleared by onAppForeground; the leave task checks it again when
     * it runs.
     */
    private boolean inBackground;
    private Timer leaveTimer;
    /**
     * Records that the leave task emitted "leave", so onAppForeground emits "join" on a live
     * connection.
     */
    private boolean leftRoom;
    /**
     * Starts true and changes only in the leave task and onAppForeground, so each switch is
     * broadcast once.
     */
    private boolean foreground;
    /**
     * Prevents overlapping token refresh requests; it is cleared on both success and error.
     */
    private boolean refreshingToken;
    private Emitter.Listener onConnect;
    private Emitter.Listener onDisconnect;
    private Emitter.Listener onConnectError;
    
    public SocketIOService() {
        this.binder = new LocalBinder();
        this.foreground = true;
        this.onConnect = new Emitter.Listener() {
            @Override
            public void call(final Object... array) {
                RealtimeSession.Companion.getInstance().setConnected(true);
            }
        };
        this.onDisconnect = new Emitter.Listener() {
            @Override
            public void call(final Object... array) {
                // A dropped connection starts polling alongside the socket's own reconnection
                // attempts.
                SocketIOService.this.startPolling();
                RealtimeSession.Companion.getInstance().setConnected(false);
            }
        };
        this.onConnectError = new Emitter.Listener() {
            @Override
            public void call(final Object... array) {
                SocketIOService.this.startPolling();
                RealtimeSession.Companion.getInstance().setConnected(false);
                try {
                    // The error payload is expected to be a JSONObject whose message is "401"; any
                    // other shape throws, and the exception is printed and ignored, so only that
                    // message refreshes the token.
                    if (((JSONObject)array[0]).getString("message").equals("401")) {
                        SocketIOService.this.refreshToken();
                    }
                }
                catch (final Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
    }
    
    private void startPolling() {
        // Only one poll timer exists at a time; the first run is immediate and then every 60
        // seconds, so a connection lost at 0 s is retried at 0 s, 60 s and 120 s until connected.
        if (this.pollTimer == null) {
            (this.pollTimer = new Timer()).scheduleAtFixedRate(this.createPollTask(), 0L, 60000L);
        }
    }
    
    @NonNull
    private IO.Options createSocketOptions() {
        final IO.Options a = new IO.Options();
        // The token is read once here; the poll task and the token-changed listener rewrite
        // extraHeaders later, so reconnects carry the current token.
        a.extraHeaders = Collections.singletonMap("Authorization", Collections.singletonList("Bearer " + AppPreferences.getAuthToken(this.getBaseContext())));
        a.reconnection = true;
        // Built-in reconnection waits 15 s, growing up to 30 s, for up to 1000 attempts.
        a.reconnectionDelay = 15000L;
        a.reconnectionDelayMax = 30000L;
        a.reconnectionAttempts = 1000;
        a.secure = true;
        a.path = AppConfig.getSocketPath(this.getBaseContext());
        return a;
    }
    
    private TimerTask createLeaveTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // Leaves only if the app is still in the background and the socket is connected;
                // leftRoom records this so onAppForeground emits "join" again.
                if (SocketIOService.this.inBackground && SocketIOService.this.socket != null && SocketIOService.this.socket.connected()) {
                    SocketIOService.this.leftRoom = true;
                    SocketIOService.this.socket.emit("leave");
                }
                // Clearing leaveTimer lets scheduleLeave create a new one on the next background
                // switch.
                if (SocketIOService.this.leaveTimer != null) {
                    SocketIOService.this.leaveTimer.cancel();
                    SocketIOService.this.leaveTimer = null;
                }
                if (SocketIOService.this.foreground) {
                    SocketIOService.this.foreground = false;
                    final Intent intent = new Intent(BroadcastAction.APP_SET_TO_BACKGROUND.getAction());
                    SocketIOService.this.sendBroadcast(intent);
                }
            }
        };
    }
    
    private TimerTask createPollTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // Each run refreshes the auth header before connecting; once connected, the next
                // run cancels and clears the timer.
                if (!SocketIOService.this.socket.connected()) {
                    if (SocketIOService.this.socketOptions != null) {
                        SocketIOService.this.socketOptions.extraHeaders = Collections.singletonMap("Authorization", Collections.singletonList("Bearer " + AppPreferences.getAuthToken(SocketIOService.this.getBaseContext())));
                    }
                    SocketIOService.this.socket.connect();
                }
                else if (SocketIOService.this.pollTimer != null) {
                    SocketIOService.this.pollTimer.cancel();
                    SocketIOService.this.pollTimer = null;
                }
            }
        };
    }
    
    private boolean isPushMode() {
        return AppPreferences.getSyncMethod(this) == UpdateMode.PUSH;
    }
    
    private void refreshToken() {
        // A second 401 while a request is pending is ignored; the flag resets in both callbacks,
        // so a later 401 can refresh again. The request runs on the io scheduler and its callbacks
        // on the main thread.
        if (this.refreshingToken) {
            return;
        }
        this.refreshingToken = true;
        RetrofitFactory.instance.createRetrofit(this.getBaseContext(), AppConfig.getApiUrl(this.getApplicationContext())).create(EmerecApi.class).getInitialData(StartupSync.instance.createClientInfo(this)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleSubscriber<at.gallavel.emerec.mobile.model.AppConfig>() {
            @Override
            public void onSuccess(final at.gallavel.emerec.mobile.model.AppConfig startupResponse) {
                SocketIOService.this.refreshingToken = false;
            }
            
            @Override
            public void onError(final Throwable t) {
                t.printStackTrace();
                SocketIOService.this.refreshingToken = false;
            }
        });
    }
    
    private void scheduleLeave() {
        // Repeated background calls within the 5-second window keep the first schedule.
        if (this.leaveTimer == null) {
            (this.leaveTimer = new Timer()).schedule(this.createLeaveTask(), 5000L);
        }
    }
    
    public void sendLocation(final GeoLocation geoLocation) {
        try {
            // Gson turns the location into JSON text, which becomes a JSONObject for emit; without
            // a connection the location is dropped, not queued, and polling starts.
            final JSONObject data = new JSONObject(new Gson().toJson(geoLocation));
            if (!this.socket.connected()) {
                this.startPolling();
            }
            else {
                this.socket.emit("loc", data);
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }
    
    @Override
    public void onOperation(final OperationItem operationItem) {
        if (this.listener != null) {
            this.listener.onMessage(operationItem);
        }
    }
    
    public void onAppBackground() {
        this.inBackground = true;
        this.scheduleLeave();
    }
    
    @Nullable
    public IBinder onBind(final Intent intent) {
        return this.binder;
    }
    
    public void onCreate() {
        super.onCreate();
        // Outside push mode no socket or options are created, so socket stays null.
        if (!this.isPushMode()) {
            return;
        }
        final Gson gson = new Gson();
        final String serverUrl = AppConfig.getServerUrl(this.getBaseContext());
        this.socketOptions = this.createSocketOptions();
        try {
            this.socket = IO.socket(serverUrl, this.socketOptions);
            // Adds the auth headers to each transport request
            this.socket.io().on("transport", new Emitter.Listener() {
                @Override
                public void call(final Object... array) {
                    final Transport transport = (Transport)array[0];
                    transport.on("requestHeaders", new HandshakeHeadersListener(SocketIOService.this));
                }
            });
            // Two connect listeners are registered, RoomJoinListener first and then onConnect,
            // which marks the session connected.
            this.socket.on("connect", new RoomJoinListener(this.socket, this));
            this.socket.on("connect", this.onConnect);
            this.socket.on("disconnect", this.onDisconnect);
            this.socket.on("connect_error", this.onConnectError);
            this.socket.on("geoentity", new OperationListener(this, gson, this));
            this.socket.io().on("reconnect", new StartupListener(this));
            this.socket.io().on("error", new Emitter.Listener() {
                @Override
                public void call(final Object... array) {
                    try {
                        if (array != null && array.length > 0 && array[0].toString().equals("401")) {
                            SocketIOService.this.refreshToken();
                        }
                    }
                    catch (final Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
        catch (final URISyntaxException t) {
            // An invalid server URL aborts service creation with a RuntimeException.
            throw new RuntimeException(t);
        }
        // Without location permission the socket is created but not connected; onAppForeground,
        // reconnect or polling connect it later.
        if (LocationPermissionUtil.hasLocationPermission(this)) {
            this.socket.connect();
        }
        // After a token change the header is updated before reconnecting, so the new connection
        // presents the new token.
        RealtimeSession.Companion.getInstance().setTokenChangedListener(new CompletionCallback() {
            @Override
            public void onComplete() {
                if (SocketIOService.this.socketOptions != null) {
                    SocketIOService.this.socketOptions.extraHeaders = Collections.singletonMap("Authorization", Collections.singletonList("Bearer " + AppPreferences.getAuthToken(SocketIOService.this.getBaseContext())));
                }
                SocketIOService.this.reconnect();
            }
        });
    }
    
    public void onDestroy() {
        super.onDestroy();
        // "leave" is only emitted while connected. The socket, its listeners and both timers are
        // released in every state.
        if (this.socket != null) {
            if (this.socket.connected()) {
                this.socket.emit("leave");
            }
            this.socket.disconnect();
            this.socket.off();
        }
        if (this.pollTimer != null) {
            this.pollTimer.cancel();
        }
        if (this.leaveTimer != null) {
            this.leaveTimer.cancel();
        }
    }
    
    public void onAppForeground() {
        // Cancelling the pending leave means a background and foreground switch within 5 seconds
        // emits neither "leave" nor "join".
        if (this.leaveTimer != null) {
            this.leaveTimer.cancel();
            this.leaveTimer = null;
        }
        this.inBackground = false;
        // A disconnected socket is connected again; otherwise "join" is sent only if the leave
        // task actually left.
        if (this.socket != null && !this.socket.connected()) {
            this.socket.connect();
        }
        else if (this.leftRoom) {
            this.socket.emit("join");
        }
        if (!this.foreground) {
            this.foreground = true;
            final Intent intent = new Intent(BroadcastAction.APP_SET_TO_FOREGROUND.getAction());
            this.sendBroadcast(intent);
        }
        // leftRoom is reset in every case, also after a fresh connect.
        this.leftRoom = false;
    }
    
    public boolean isConnected() {
        return this.socket.connected();
    }
    
    public boolean isForeground() {
        return this.foreground;
    }
    
    public void reconnect() {
        // With no connection, a plain connect is enough.
        if (!this.socket.connected()) {
            this.socket.connect();
            return;
        }
        // The old connection closes asynchronously; a connect made before that close would be undone by it.
        this.socket.io().once("close", new Emitter.Listener() {
            @Override
            public void call(final Object... array) {
                SocketIOService.this.socket.connect();
            }
        });
        this.socket.disconnect();
    }
    
    public void setServiceListener(final ServiceListener listener) {
        this.listener = listener;
    }
    
    public ServiceListener getServiceListener() {
        return this.listener;
    }
    
    /**
     * Facade for bound clients; each method delegates to the service.
     */
    public class LocalBinder extends Binder
    {
        public void startBackground() {
            SocketIOService.this.onAppBackground();
        }
        
        public void startForeground() {
            SocketIOService.this.onAppForeground();
        }
        
        public boolean isConnected() {
            return SocketIOService.this.isConnected();
        }
        
        public boolean isForeground() {
            return SocketIOService.this.foreground;
        }
        
        public void setServiceListener(final ServiceListener serviceListener) {
            SocketIOService.this.setServiceListener(serviceListener);
        }
        
        public void sendLocation(final GeoLocation geoLocation) {
            SocketIOService.this.sendLocation(geoLocation);
        }
    }
    
    /**
     * Callback for bound clients; onMessage receives each operation from the geoentity listener
     * through onOperation.
     */
    public interface ServiceListener
    {
        void onMessage(final OperationItem p0);
        
        void onConnected();
    }
}
