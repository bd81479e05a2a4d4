/*
 * Collects a user name and password, checks them against the note sync server on a background
 * thread and, on success, registers the login both as a system account and as a row in the app's
 * account table. The Done button runs save, which validates the fields, shows a progress dialog
 * and starts UserLoginTask. The task's result comes back on the UI thread through
 * onAuthenticationResult, which either calls finishLogin or shows an error dialog. Cancelling the
 * progress dialog cancels the task, which then ends in onAuthenticationCancel. mAuthTask and
 * mProgressDialog are the state these steps share.
 */
package com.sonyericsson.notes.sync;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.notes.NotesNotificationManager;
import com.sonyericsson.notes.R;

public class NoteAccountEditorActivity extends AccountAuthenticatorActivity {
    private static final String TAG = NoteAccountEditorActivity.class.getSimpleName();

    private static final boolean DEBUG = false;

    /**
     * Filled by save and read later by the login task and by finishLogin, so they hold the values
     * from the most recent Done press.
     */
    private String mUsername = "";

    private String mPassword = "";

    private EditText mUsernameEditText = null;

    private EditText mPasswordEditText = null;

    private TextView mLinkToRegister = null;

    private Button mDone;

    private AccountAuthenticatorResponse mAccountAuthenticatorResponse = null;

    private Bundle mResultBundle = null;

    /**
     * The running login task, or null when none is running; the cancel listener checks it before
     * cancelling.
     */
    private UserLoginTask mAuthTask = null;

    private ProgressDialog mProgressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The sync manager and processor bind their Handlers to the thread that first builds
        // them, and the login task's thread never loops, so they are built here on this thread.
        NoteSyncManager.getInstance();

        setContentView(R.layout.evernote_account_editor);

        mUsernameEditText = (EditText)findViewById(R.id.edit_serveruser);
        mPasswordEditText = (EditText)findViewById(R.id.edit_serverpassword);
        mLinkToRegister = (TextView)findViewById(R.id.edit_server_register);
        // Makes the links in the register text clickable.
        mLinkToRegister.setMovementMethod(LinkMovementMethod.getInstance());

        mDone = (Button)findViewById(R.id.button_done);
        mDone.setEnabled(true);
        mDone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                save();
            }
        });

    }

    /**
     * With no intent the activity simply finishes. asString turns empty text into null, so the
     * isEmpty check catches both blank and missing fields, and no task starts until both are
     * filled.
     */
    protected void save() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        mUsername = asString(mUsernameEditText.getText());
        mPassword = asString(mPasswordEditText.getText());

        if (TextUtils.isEmpty(mUsername) || TextUtils.isEmpty(mPassword)) {
            NotesNotificationManager.showToast(this,
                    NotesNotificationManager.NOTIF_SYNC_ERR_INVALID_PASS_OR_USERNAME, Toast.LENGTH_LONG);
            return;
        }
        showProgress();
        mAuthTask = new UserLoginTask();
        mAuthTask.execute();
    }

    /**
     * The id is ignored, so every managed dialog built here is the progress dialog. The Activity
     * keeps a managed dialog after it first creates it, so mProgressDialog keeps pointing at the
     * instance that hideProgress dismisses.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getText(R.string.notes_strings_account_toast_authenticating_txt));
        dialog.setIndeterminate(true);
        // The back key cancels the dialog, and through the listener the task as well; touches
        // outside the dialog do nothing.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (mAuthTask != null) {
                    mAuthTask.cancel(true);
                }
            }
        });
        mProgressDialog = dialog;
        return dialog;
    }

    private void showProgress() {
        // Id 0 is the only dialog id used, and it reaches onCreateDialog the first time it is
        // shown.
        showDialog(0);
    }

    private void hideProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Called after a successful login, see onAuthenticationResult(). Adds the account and
     * sets the AccountAuthenticatorResult which is sent back to the caller.
     * 
     * @param evernoteAuthToken the auth token returned by the server
     */
    private void finishLogin(String evernoteAuthToken) {
        // An empty result is set first. It is replaced below by the name and type extras once the
        // account exists.
        Bundle result = new Bundle();
        setAccountAuthenticatorResult(result);

        AccountManager accountManager = AccountManager.get(this);
        String type = NoteSyncAccountManager.NOTE_ACCOUNT_EVERNOTE_TYPE;

        Account account = new Account(mUsername, type);

        // The password is stored by the system AccountManager, where getAccountPassword later
        // reads it.
        accountManager.addAccountExplicitly(account, mPassword, null);

        NoteSyncAccountManager.SyncNoteAccount noteAccount = new NoteSyncAccountManager.SyncNoteAccount();
        noteAccount.setAccountName(mUsername);
        noteAccount.setAccountType(type);
        NoteSyncAccountManager accounts = NoteSyncAccountManager.getInstance();
        accounts.addAccount(this, noteAccount);

        // Turns on automatic sync for this account on the notes provider authority.
        ContentResolver.setSyncAutomatically(account, "com.sonyericsson.notes.provider.Note", true);
        Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, mUsername);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, type);
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Called when the authentication process completes.
     */
    public void onAuthenticationResult(String result) {
        // Any non-empty string counts as a successful login; null or empty means failure.
        boolean success = ((result != null) && (result.length() > 0));

        // Our task is complete, so clear it out
        mAuthTask = null;
        hideProgress();

        if (success) {
            finishLogin(result);
        } else {
            new AlertDialog.Builder(this)
                .setTitle(R.string.notes_strings_option_menu_sort_txt)
                .setCancelable(true)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.notes_strings_toast_account_authentication_failed_txt)
                .setTitle(android.R.string.dialog_alert_title)
                .setNegativeButton(android.R.string.ok, null).create().show();
        }
    }

    public void onAuthenticationCancel() {
        // Our task is complete, so clear it out
        mAuthTask = null;
        hideProgress();
    }

    /**
     * Represents an asynchronous task used to authenticate a user against the note sync server
     */
    public class UserLoginTask extends AsyncTask<Void, Void, String> {
        /** {@inheritDoc} */
        @Override
        protected String doInBackground(Void... params) {
            // AsyncTask pool threads are reused, so a Looper is prepared only when this thread has
            // none; calling Looper.prepare twice on the same thread throws.
            if (Looper.myLooper() == null)
                Looper.prepare();
            NoteSyncManager syncManager = NoteSyncManager.getInstance();
            // The login call runs here, off the UI thread, and its string result is handed to
            // onPostExecute.
            return syncManager.connectServerInMainThread(mUsername, mPassword,
                    NoteSyncAccountManager.NOTE_ACCOUNT_EVERNOTE_TYPE);
        }

        @Override
        protected void onPostExecute(final String result) {
            onAuthenticationResult(result);
        }

        @Override
        protected void onCancelled() {
            onAuthenticationCancel();
        }
    }

    /**
     * Reports the result, or a cancel error if none was set, to the authenticator response
     * before finishing.
     */
    @Override
    public void finish() {
        if (mAccountAuthenticatorResponse != null) {
            // send the result bundle back if set, otherwise send an error.
            if (mResultBundle != null) {
                mAccountAuthenticatorResponse.onResult(mResultBundle);
            } else {
                mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED,
                        "canceled");
            }
            mAccountAuthenticatorResponse = null;
        }
        super.finish();
    }

    /**
     * Returns null instead of an empty string, so callers can test the value with
     * TextUtils.isEmpty.
     */
    protected String asString(CharSequence cs) {
        return TextUtils.isEmpty(cs) ? null : cs.toString();
    }
}
