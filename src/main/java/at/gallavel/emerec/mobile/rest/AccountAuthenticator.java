/*
 * Exposes to Android's account framework an authenticator whose seven overridden operations each
 * throw a distinct UnsupportedOperationException subclass instead of returning a result. Callers
 * can tell which request was refused by the exception type. No AccountAuthenticatorResponse
 * callback is ever invoked. Accounts of this app's type are instead created, updated and removed
 * directly through AccountManager, as AccountHelper does. AuthenticatorService builds one instance
 * in onCreate and serves its binder.
 */
package at.gallavel.emerec.mobile.rest;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.content.Context;
import android.os.Bundle;

/**
 * Account authenticator whose operations are all unsupported.
 */
public final class AccountAuthenticator extends AbstractAccountAuthenticator {

    /**
     * The base class keeps the context and builds the binder that AuthenticatorService returns
     * from onBind.
     */
    public AccountAuthenticator(Context context) {
        super(context);
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        // The exception propagates to the caller; no account is created and no result Bundle is
        // produced.
        throw new AddAccountUnsupportedException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        throw new ConfirmCredentialsUnsupportedException();
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new EditPropertiesUnsupportedException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        throw new GetAuthTokenUnsupportedException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // This method returns a String rather than a Bundle, yet it refuses the request the same
        // way.
        throw new GetAuthTokenLabelUnsupportedException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        throw new HasFeaturesUnsupportedException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        throw new UpdateCredentialsUnsupportedException();
    }
}
