/*
 * Holds process-wide socket connection state and relays two events to at most one listener each:
 * connection changes and token changes. The single instance is created lazily through
 * Companion.getInstance, with double-checked locking on the class's Kotlin class object.
 * setConnected and notifyTokenChanged notify whichever listener is set at the time of the call.
 * Registering a new listener replaces the previous one.
 */
package at.gallavel.emerec.mobile.navigation;

import at.gallavel.emerec.mobile.service.socket.ChangeCallback;
import at.gallavel.emerec.mobile.service.socket.CompletionCallback;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

public final class RealtimeSession {

    private boolean connected;

    /**
     * Null until Companion.getInstance first runs; setInstance can also replace it directly.
     */
    private static RealtimeSession instance;

    public static final RealtimeSession getInstance() {
        return instance;
    }

    public static final void setInstance(RealtimeSession session) {
        instance = session;
    }

    public static final class Companion {
        public final RealtimeSession getInstance() {
            if (RealtimeSession.getInstance() == null) {
                synchronized(Reflection.getOrCreateKotlinClass(RealtimeSession.class)) {
                    if (RealtimeSession.getInstance() == null) {
                        setInstance(new RealtimeSession());
                    }
                    Unit unit = Unit.INSTANCE;
                }
            }

            // The instance is read again after the lock, and a null here throws a
            // NullPointerException through Kotlin's intrinsics.
            RealtimeSession session = RealtimeSession.getInstance();
            if (session == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            return session;
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    private ChangeCallback socketListener;
    private CompletionCallback tokenListener;
    public static final Companion Companion = new Companion(null);

    /**
     * The flag is stored before the listener is told, and the listener receives the value even
     * when it equals the old one.
     */
    public final void setConnected(boolean connected) {
        this.connected = connected;
        if (socketListener != null) {
            socketListener.onChanged(connected);
        }
    }

    public final void setSocketConnectionListener(ChangeCallback socketConnectionListener) {
        this.socketListener = socketConnectionListener;
    }

    public final void setTokenChangedListener(CompletionCallback tokenChangedListener) {
        Intrinsics.checkParameterIsNotNull(tokenChangedListener, "tokenChangedListener");
        this.tokenListener = tokenChangedListener;
    }

    /**
     * Does nothing when no token listener is registered.
     */
    public final void notifyTokenChanged() {

            if (tokenListener != null) {
                tokenListener.onComplete();
            }
        }

}
