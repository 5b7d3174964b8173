package at.gallavel.emerec.mobile.rest;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A Service that exposes the {@link AccountAuthenticator} to the account framework.
 */
public final class AuthenticatorService extends Service {

    private AccountAuthenticator authenticator;

    /**
     * onCreate always runs before onBind, so authenticator is set by the time a binder is
     * requested.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

    @Override
    public void onCreate() {
        authenticator = new AccountAuthenticator(this);
    }
}
