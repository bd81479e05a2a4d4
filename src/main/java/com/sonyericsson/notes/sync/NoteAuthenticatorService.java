/*
 * The account authenticator of the notes app's Evernote accounts. Adding an account from the
 * system or from the settings' account link opens NoteAccountEditorActivity, which checks the
 * login and adds the system account itself; the authenticator offers nothing else.
 */
package com.sonyericsson.notes.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class NoteAuthenticatorService extends Service {

    private NoteAuthenticator mAuthenticator = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new NoteAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }

    private static class NoteAuthenticator extends AbstractAccountAuthenticator {
        private final Context mContext;

        public NoteAuthenticator(Context context) {
            super(context);
            mContext = context;
        }

        /**
         * Returns the login screen as an intent; the screen reports its result through the
         * response it carries.
         */
        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                String authTokenType, String[] requiredFeatures, Bundle options) {
            Intent intent = new Intent(mContext, NoteAccountEditorActivity.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            Bundle result = new Bundle();
            result.putParcelable(AccountManager.KEY_INTENT, intent);
            return result;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                Bundle options) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                String[] features) {
            return null;
        }
    }
}
