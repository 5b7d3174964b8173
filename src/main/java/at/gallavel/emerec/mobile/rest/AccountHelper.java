package at.gallavel.emerec.mobile.rest;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import at.gallavel.emerec.mobile.R;

import kotlin.collections.ArraysKt;

/**
 * Helper class for managing an Android account for accessing protected resources.
 */
public final class AccountHelper {

    private AccountHelper() {
    }

    public static final AccountHelper instance = new AccountHelper();

    /**
     * Get the password of an Emerec Android account if any.
     * @param context Context to be used for accessing the Android {@link AccountManager} service.
     * @return Password or an empty string if no Emerec Android account exists.
     */
    public String getPassword(Context context) {
        AccountManager am = AccountManager.get(context);
        // The account type is the package name, so only accounts of this app's type are listed.
        Account[] accounts = am.getAccountsByType(context.getPackageName());

        String password;
        if (accounts.length != 0) {
            // If several accounts match, only the first one's password is read.
            password = am.getPassword(ArraysKt.first(accounts));
        } else {
            password = "";
        }

        return password;
    }

    /**
     * Removes all Android accounts of this app's account type.
     * @param context Context to be used for accessing the Android {@link AccountManager} service.
     */
    public void removeAccounts(Context context) {
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(context.getPackageName());
        // An empty array leaves nothing to remove; every account of this type is removed, not just
        // the one saveToken created.
        for (Account account : accounts) {
            am.removeAccountExplicitly(account);
        }
    }

    /**
     * Save the account data in context of {@link Account} class. Currently saved are account name
     * (just the app name) and token.
     *
     * @param context Context to manage Account.
     * @param token   Current token.
     */
    public void saveToken(Context context, String token) {
        // Account equality compares name and type, so the same app name and package always refer
        // to the same entry.
        Account account = new Account(context.getString(R.string.app_name), context.getPackageName());
        AccountManager am = AccountManager.get(context);
        // Searches all visible accounts; a match updates the stored password instead of adding a
        // second account.
        if (!ArraysKt.contains(am.getAccounts(), account)) {
            // The token is kept as the account password and read back by getPassword.
            am.addAccountExplicitly(account, token, null /*userData*/);
        } else {
            am.setPassword(account, token);
        }
    }

}
