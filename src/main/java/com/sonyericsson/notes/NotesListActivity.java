/*
 * Shows the notes of one account at a time as a grid or a list fragment, fed by a single
 * CursorLoader whose query is built from the current account id, the search filter and the sort
 * order. Every path that changes those inputs (account picker, search box, sort dialog, view
 * switch, resume) ends by restarting the same loader. onLoadFinished then rebuilds the account
 * labels, shows or hides the empty-list text, and hands the cursor to whichever fragment is
 * registered under NOTE_LIST_X_VIEW_FRAGMENT. On resume it also deletes non-local notes when the
 * app data folder has vanished from mounted external storage, and it resets the usn of notes whose
 * attached files are missing. Sync is started or cancelled from the menu, and the activity
 * receives the result through NoteProcessObserver.
 */
package com.sonyericsson.notes;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.notes.event.GlobalEventCenter;
import com.sonyericsson.notes.sync.NoteProcessObserver;
import com.sonyericsson.notes.sync.NoteSyncAccountManager;
import com.sonyericsson.notes.sync.NoteSyncActoin;
import com.sonyericsson.notes.sync.NoteSyncManager;

import java.io.File;
import java.util.ArrayList;

/**
 * The activity is both the loader callback target and the sync observer, so it passes itself to
 * restartLoader and to registerSyncListener.
 */
public class NotesListActivity extends Activity implements
        LoaderManager.LoaderCallbacks<Cursor> , NoteProcessObserver {

    /**
     * for debugging.
     */
    private static final boolean DEBUG = false;

    /**
     * The log tag.
     */
    private static final String TAG = NotesListActivity.class.getSimpleName();

    /**
     * The key used to save and restore the notes view state int value in the shared preference.
     * This part is for retrieving and storing the current view state.
     */
    private static final String KEY_NOTES_VIEW_STATE = "notes_view_state";

    /**
     *  The usn value written back when a note's files are missing.
     */
    private static final int USN_RESET_NUMBER = 0;

    /**
     * The corresponding item values to the shared preference value.
     * This part is for retrieving and storing the current view state.
     */
    public static final int NOTES_VIEW_STATE_GRIDVIEW = 0;

    /**
     * The corresponding item values to the shared preference value.
     * This part is for retrieving and storing the current view state.
     */
    public static final int NOTES_VIEW_STATE_LISTVIEW = 1;

    /**
     * The CursorLoader ID.
     */
    private static final int LOADER_ID = 0;

    /**
     * The projection columns.
     */
     static final String[] PROJECTION = new String[] {
        "_id",
        "meta_info",
        "title",
        "body",
        "doodle_path",
        "voice_path",
        "background",
        "modified",
        "usn",
    };

    /**
     * Column 0.
     */
    static final int PROJECTION_ID = 0;

    /**
     * Column 1.
     */
    static final int PROJECTION_META_INFO = 1;

    /**
     * Column 2.
     */
    static final int PROJECTION_TITLE = 2;

    /**
     * Column 3.
     */
    static final int PROJECTION_BODY = 3;

    /**
     * Column 4.
     */
    static final int PROJECTION_DOODLE_PATH = 4;

    /**
     * Column 5.
     */
    static final int PROJECTION_VOICE_PATH = 5;

    /**
     * Column 6.
     */
    static final int PROJECTION_BACKGROUND = 6;

    /**
     * Column 7.
     */
    static final int PROJECTION_MODIFIED_DATE = 7;

    /**
     * Column 8.
     */
    static final int PROJECTION_USN = 8;

    /**
     * The URI Schema.
     */
    private static final String URI_SCHEMA_FILE = "file";

    /**
     * The default id of local account, used for clear invalid notes.
     */
    private static final int DEFAULT_LOCAL_ID = 1;

    /**
     * The tag used to find the NotesListXViewFragment instance.
     */
    public static final String NOTE_LIST_X_VIEW_FRAGMENT = "NoteListXViewFragment";

    /**
     * Keep track of the sort order change.
     */
    private int mSortOrder = -1;

    /**
     * Notes view state like list or grid.
     */
    private int mNotesViewState = NOTES_VIEW_STATE_GRIDVIEW;

    /**
     * Account id used in the loader's where clause; it starts at 1, the id the code treats as the
     * local account, and is replaced in onResume or when another account is picked.
     */
    private int mCurrentAccount = DEFAULT_LOCAL_ID;

    /**
     * Clickable action bar view that anchors the account drop-down; it must be found in onCreate
     * before AccountDropdownPopup is built, because the popup's constructor reads it.
     */
    private View mAccountSpinner;
    private AccountDropdownPopup mAccountDropdown;
    private TextView mAccountSpinnerLine1View;
    private NoteSyncAccountManager mNoteSyncAccountManager;

    /**
     * The TextView content description is empty list.
     */
    private TextView mListEmptyText;

    /**
     * The sync manager.
     */
    private NoteSyncManager mNoteSyncManager;

    /**
    *  The current search filter.
    */
   private String mCurFilter;

    /**
     * Delayed operations.
     */
    private DelayedOperations mDelayedOperations;

    /**
     * Backed by mAccountStringList itself, so rebuilding that list and calling
     * notifyDataSetChanged is enough to refresh the drop-down.
     */
    private ArrayAdapter<String> mAccountsSelectorAdapter;

    /**
     * Labels shown in the drop-down, kept index for index with mAccountList so a clicked position
     * selects the matching account.
     */
    private ArrayList<String> mAccountStringList
            = new ArrayList<String>();
    /**
     * Accounts in the same order as mAccountStringList; both are cleared and refilled together in
     * prepareAccountData.
     */
    private ArrayList<NoteSyncAccountManager.SyncNoteAccount> mAccountList
            = new ArrayList<NoteSyncAccountManager.SyncNoteAccount>();
    private SearchView mSearchView;
    private MenuItem mSearchItem;
    /**
     * Set only when the search menu item is selected and cleared when the search view collapses;
     * while true, text changes requery and the empty-list text and menu refresh are suppressed.
     */
    private boolean mSearchMode = false;
    private UpdateUsnTask mUpdateUsnTask = null;
    /**
     * Ids of notes whose usn should be reset; filled on the main thread by updateUsn and read by
     * UpdateUsnTask in the background.
     */
    private ArrayList<Integer> mUpdateUsnList = new ArrayList<Integer>();
    
    /**
     * The value indicates if the note list is empty.
     */
    private boolean mEmptyList = false;

    /**
     * A refresh runnable that can be posted and removed.
     */
    private final Runnable mRefreshRunnable = new Runnable()
    {
        // Posted through mDelayedOperations by switchFragment, so the actual fragment swap runs
        // later on the main thread rather than inside the menu callback.
        @Override
        public void run()
        {
            doSwitch();
        }
    };

    // Handling search
    SearchView.OnQueryTextListener mQueryTextListener = new SearchView.OnQueryTextListener() {
        // Submitting only hides the keyboard and drops focus; the filter has already been applied
        // by onQueryTextChange, and returning true stops any further handling of the submit.
        public boolean onQueryTextSubmit(String query) {
            if (mSearchView != null) {
                InputMethodManager imm = (InputMethodManager) getApplicationContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                }
                mSearchView.clearFocus();
            }
            return true;
        }

        // Returns false so the SearchView keeps its default handling of the text change.
        public boolean onQueryTextChange(String newText) {
            // An empty box maps to a null filter, so onCreateLoader goes back to the plain
            // "deleted= 0" query instead of a LIKE search.
            if (mSearchMode) {
                // Called when the action bar search text has changed.  Update the
                // search filter, and restart the loader to do a new query with this filter.
                mCurFilter = !TextUtils.isEmpty(newText) ? newText : null;
                // Restart the loader to trigger a new query
                getLoaderManager().restartLoader(LOADER_ID, null, NotesListActivity.this);
            }
            return false;
        }
    };

    /**
     * Expansion is always allowed; only collapse does work.
     */
    MenuItem.OnActionExpandListener mActionExpandListener
            = new MenuItem.OnActionExpandListener() {

        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {

            return true;
        }

        // Because the filter becomes an empty string rather than null, the next onCreateLoader
        // still takes the LIKE branch, with each pattern reduced to "%%".
        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            // clears current query
            mCurFilter = "";
            mSearchMode = false;
            // Refresh data
            getLoaderManager().restartLoader(LOADER_ID, null, NotesListActivity.this);
            return true;
        }
    };

    /**
    * The Sort Method Selection dialog.
    */
    private AlertDialog mSortMethodAlertDialog;

    /**
     * Builds the action bar account spinner and its popup, decorates the empty-list text, then
     * adds the first notes fragment; the data is not loaded here but in onResume through
     * refreshDisplay.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notes_list_activity);

        ActionBar actionBar = getActionBar();
        actionBar.setCustomView(R.layout.action_bar_custom_view);
        ViewGroup customView = (ViewGroup) actionBar.getCustomView();

        ViewGroup spinnerContainer = (ViewGroup) customView.findViewById(
                R.id.account_spinner_container);
        spinnerContainer.setVisibility(View.VISIBLE);
        mAccountSpinner = customView.findViewById(R.id.account_spinner);
        mAccountSpinner.setEnabled(true);
        // Keeps the spinner's left and right padding and sets top and bottom to zero.
        mAccountSpinner.setPadding(
                mAccountSpinner.getPaddingLeft(),
                0,
                mAccountSpinner.getPaddingRight(),
                0);
        mAccountSpinnerLine1View = (TextView) customView.findViewById(R.id.spinner_line_1);

        mAccountsSelectorAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, mAccountStringList);
        // The adapter holds no accounts yet; it is filled when the first load finishes and
        // refreshUI runs.
        mAccountDropdown = new AccountDropdownPopup(this);
        mAccountDropdown.setAdapter(mAccountsSelectorAdapter);
        mAccountSpinner.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The popup is opened only when there is at least one account label to show.
                if (mAccountsSelectorAdapter.getCount() > 0) {
                    mAccountDropdown.show();
                }
            }
        });

        // Runnables posted here run on the main thread and can be removed again, which
        // switchFragment and onStop rely on.
        mDelayedOperations = new DelayedOperations(Utils.getMainThreadHandler());
        mListEmptyText = (TextView) findViewById(R.id.empty_text_view);

        final Drawable d = getResources().getDrawable(R.drawable.notes_action_bar_add_new);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        ImageSpan iconSpan = new ImageSpan(d);
        final CharSequence str = getResources().getText(R.string.notes_strings_list_empty_list);
        // The five characters starting at the first '%' in the string resource are covered by the
        // add-new icon, so the empty-list hint shows the icon inline within the text.
        final int stPosition = str.toString().indexOf("%");
        final SpannableString spanStr = new SpannableString(str);
        spanStr.setSpan(iconSpan, stPosition, stPosition + 5, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mListEmptyText.setText(spanStr);

        // Must run after setContentView, because the fragment is added into
        // R.id.notes_activity_notes_fragment.
        restoreLastSession(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs first so that, if non-local notes are being deleted, the cleanup task is already
        // started before the list is queried.
        cleanNotesDBIfNeeded();
        mNoteSyncManager = NoteSyncManager.getInstance();
        NoteSyncAccountManager accountManager = NoteSyncAccountManager.getInstance();
        // The account remembered by the account manager wins; mCurrentAccount is only the fallback
        // when none is returned.
        NoteSyncAccountManager.SyncNoteAccount curAccountTemp = accountManager.getCurrentAccount(this);
        if (curAccountTemp != null) {
            refreshDisplay(curAccountTemp.getAccountID());
        } else {
            refreshDisplay(mCurrentAccount);
        }

        // Gives the launching intent the provider URI when it arrived without data.
        Intent intent = getIntent();
        if (intent.getData() == null) {
            intent.setData(NoteProvider.CONTENT_URI);
        }
        // Runs on every resume, so notes whose files vanished while the activity was in the
        // background get their usn reset.
        updateUsn();
    }

    /**
     * Scans all non-local notes synchronously on the calling thread and collects the ids that need
     * their usn reset; the update itself is done by UpdateUsnTask.
     */
    private void updateUsn(){
        mUpdateUsnList = new ArrayList<Integer>();
        // Account 1 is excluded, so local notes are never checked.
        String where = "account_id<>1";
        Cursor c = getContentResolver().query(NoteProvider.CONTENT_URI, PROJECTION, where, null, null);
        if (null != c) {
            int cursorSize = c.getCount();
            if (cursorSize > 0) {
                // Move the cursor to the starting position.
                c.moveToFirst();
                // Walks the cursor by count instead of checking moveToNext, relying on moveToFirst
                // having been called once above.
                for (int i = 0 ; i < cursorSize; i++) {
                    final String metaInfoStr = c.getString(PROJECTION_META_INFO);
                    final int noteid = c.getInt(PROJECTION_ID);
                    final int usn = c.getInt(PROJECTION_USN);
                    NoteMetaInfo nmInfo = new NoteMetaInfo(metaInfoStr);
                    String htmlBodyPathname = nmInfo.getHtmlBodyPathname();
                    String voiceUri = c.getString(PROJECTION_VOICE_PATH);
                    String doodleUri = c.getString(PROJECTION_DOODLE_PATH);
                    // For example, a note with usn 5 and a voice path whose file is gone is
                    // queued; the same note with usn 0 is skipped.
                    if(needUpdateUsn(htmlBodyPathname, voiceUri, doodleUri, usn)){
                        mUpdateUsnList.add(noteid);
                    }
                    c.moveToNext();
                }
                // A task is started only when at least one note qualifies; each resume creates a
                // new task.
                if(mUpdateUsnList.size()>0){
                    mUpdateUsnTask = new UpdateUsnTask();
                    mUpdateUsnTask.execute();
                }
            }

            // Closed inside the null check, so a null cursor is simply ignored.
            c.close();
        }
    }

    /**
     * Returns true only when usn is positive, external storage is mounted, at least one of the
     * three paths is non-empty, and at least one non-empty path points to a missing file.
     */
    private boolean needUpdateUsn(String html,String voice,String doodle,int usn){
        boolean result = false;
        String state = Environment.getExternalStorageState();
        if(usn>0 && state.equals(Environment.MEDIA_MOUNTED)
                && (!TextUtils.isEmpty(html) || !TextUtils.isEmpty(voice) || !TextUtils.isEmpty(doodle))){
            // An empty path never counts as missing, because fileNotExists returns false for it.
            if(fileNotExists(html) || fileNotExists(voice) || fileNotExists(doodle)){
                result = true;
            }
        }
        return result;
    }

    private boolean fileNotExists(String uriStr){
        boolean result = false;
        // A null or empty string reports false, that is, "exists".
        if (!TextUtils.isEmpty(uriStr)) {
            Uri tempUri = Uri.parse(uriStr);
            File file;
            if (tempUri != null
                    && URI_SCHEMA_FILE.equals(tempUri.getScheme())) {
                file = new File(tempUri.getPath());
            } else {
                // Any scheme other than "file", including none, falls back to treating the whole
                // string as a path.
                file = new File(uriStr);
            }
            if(!file.exists()){
                result = true;
            }
        }
        return result;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Drops a pending view switch, so a switch requested just before the activity stops is not
        // applied.
        mDelayedOperations.removeCallbacks();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Persists the view state so a fresh launch without a saved Bundle starts in the same
        // layout.
        PreferenceManager.getDefaultSharedPreferences(this).edit().
            putInt(KEY_NOTES_VIEW_STATE, mNotesViewState).apply();
        // Write Current Account to Preference
        NoteSyncAccountManager accountManager = NoteSyncAccountManager.getInstance();
        // Stores the current account so the next onResume can reselect it through
        // getCurrentAccount.
        accountManager.writeCurrentAccountToPreference(this);
        // Clean up event listener from this Activity.
        GlobalEventCenter.getInstance().cleanEventListener();
    }

    /**
     * The value saved here is read back first by restoreLastSession, ahead of the shared
     * preference.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_NOTES_VIEW_STATE, mNotesViewState);
    }

    /**
     * This will allow the user resume his session with recent states.
     * @param savedInstanceState The Bundle object.
     */
    private void restoreLastSession(Bundle savedInstanceState)
    {
        // A saved Bundle takes priority; the shared preference written in onDestroy is used only
        // on a fresh start, and grid is the default when neither has a value.
        if (savedInstanceState != null)
        {
            mNotesViewState = savedInstanceState.getInt(KEY_NOTES_VIEW_STATE,
                    NOTES_VIEW_STATE_GRIDVIEW);
        }
        else
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            mNotesViewState = prefs.getInt(KEY_NOTES_VIEW_STATE,
                    NOTES_VIEW_STATE_GRIDVIEW);
        }
        // Only values above NOTES_VIEW_STATE_LISTVIEW are reset to grid; 0 and 1 pass unchanged.
        if (mNotesViewState > NOTES_VIEW_STATE_LISTVIEW)
        {
            mNotesViewState = NOTES_VIEW_STATE_GRIDVIEW;
        }
        // Returns null for any value other than 0 or 1, in which case no fragment is added.
        Fragment initialFragment = createNotesViewFragment(mNotesViewState);
        if (initialFragment != null)
        {
            Utils.addFragment(this, initialFragment, NOTE_LIST_X_VIEW_FRAGMENT,
                    R.id.notes_activity_notes_fragment, true,
                    false);
        }
    }

    /**
     * Maps 0 to the grid fragment and 1 to the list fragment; any other value gives null.
     */
    private Fragment createNotesViewFragment(int fragmentType)
    {
        Fragment newFragment = null;
        if (fragmentType == NOTES_VIEW_STATE_GRIDVIEW )
        {
            newFragment = new NotesListGridViewFragment();
        }
        else if (NOTES_VIEW_STATE_LISTVIEW == fragmentType)
        {
            newFragment = new NotesListListViewFragment();
        }
        return newFragment;
    }

    /**
     * Wires the search action view to the activity's listeners; mSearchView and mSearchItem stay
     * null until the menu is first created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.notes_list_activity_options_menu, menu);
        mSearchItem = menu.findItem(R.id.menu_search);
        // Collapsing the search view clears the filter and search mode through
        // mActionExpandListener.
        mSearchItem.setOnActionExpandListener(mActionExpandListener);

        // Get the SearchView and set the searchable configuration
        mSearchView = (SearchView) mSearchItem.getActionView();
        // With IME_ACTION_DONE the keyboard shows a done key; submitting goes to
        // onQueryTextSubmit, which hides the keyboard.
        mSearchView.setOnQueryTextListener(mQueryTextListener);
        mSearchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mSearchView.setQueryHint(getResources().getString(
                R.string.notes_strings_option_menu_search_txt));
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs again after each invalidateOptionsMenu call (load finished outside search, or sync
     * completed), so the icons, sync title and enabled states follow the current state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Get correct menu item about view changer.
        MenuItem viewChanger = menu.findItem(R.id.menu_notes_list_activity_view_changer);
        MenuItem syncMenuItem = menu.findItem(R.id.menu_notes_list_activity_sync);
        // The icon and title advertise the other layout, the one a tap switches to.
        if (mNotesViewState == NOTES_VIEW_STATE_GRIDVIEW) {
            viewChanger.setIcon(R.drawable.notes_action_bar_list_view);
            viewChanger.setTitle(R.string.notes_strings_action_bar_titletip_list_view_txt);
        } else if (NOTES_VIEW_STATE_LISTVIEW == mNotesViewState) {
            viewChanger.setIcon(R.drawable.notes_action_bar_grid_view);
            viewChanger.setTitle(R.string.notes_strings_action_bar_titletip_grid_view_txt);
        }

        Resources res = getResources();
        if (res != null)
        {
            String menutitle = null;
            // The sync item reads "stop sync" while a sync runs, matching the cancel branch in
            // onOptionsItemSelected.
            if (mNoteSyncManager != null && mNoteSyncManager.isSyncOnGoing()) {
               menutitle = res.getString(R.string.notes_strings_option_menu_stop_sync_txt);
            } else {
                menutitle = res.getString(R.string.notes_strings_option_menu_sync_txt);
            }
            if (menutitle != null) {
                syncMenuItem.setTitle(menutitle);
                // Sync is disabled while the current account id is 1 and enabled for any other
                // account.
                NoteSyncAccountManager accountManager = NoteSyncAccountManager.getInstance();
                //for local note list, do as normal
                if (accountManager.getCurrentAccount(this).getAccountID() == DEFAULT_LOCAL_ID) {
                    syncMenuItem.setEnabled(false);
                } else {
                    syncMenuItem.setEnabled(true);
                }
                //Select is only available when the list is not empty.
                MenuItem select = menu.findItem(R.id.select);
                // Select is enabled only when the last load returned rows, as recorded in
                // mEmptyList.
                if (select != null) {
                    select.setEnabled(!mEmptyList);
                }
                return super.onPrepareOptionsMenu(menu);
            }
        }
        // Returning false means the menu is not shown.
        return false;
    }

    /**
     * Every branch falls through to the superclass call, so the result is what the superclass
     * returns for the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
        // An insert intent with no data URI opens the editor for a new note.
        case R.id.menu_notes_list_activity_add:
            Intent addIntent = new Intent(Intent.ACTION_INSERT, null, this, NoteEditorActivity.class);
            startActivity(addIntent);
            break;
        // The switch is deferred through mDelayedOperations rather than done here.
        case R.id.menu_notes_list_activity_view_changer:
            switchFragment();
            break;
        // The dialog preselects the order stored in preferences, 0 if none is stored.
        case R.id.menu_notes_list_activity_sort:
            int sortOrder = PreferenceManager.getDefaultSharedPreferences(this)
                    .getInt(KEY_NOTES_SORT_ORDER, 0);

            // Choosing an entry stores its index in preferences, applies it to the running list at
            // once, and closes the dialog.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
                /**
                 * {@inheritDoc}.
                 */
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    PreferenceManager.getDefaultSharedPreferences(NotesListActivity.this)
                        .edit().putInt(KEY_NOTES_SORT_ORDER, which).apply();
                    notesSortOrderChanged(which);
                    dialog.dismiss();
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.notes_strings_sort_by_title_txt).setCancelable(true)
                    .setSingleChoiceItems(
                            R.array.notes_strings_dlg_notes_list_activity_sort_entries,
                            sortOrder,
                            listener)
                    .setNegativeButton(android.R.string.no, null);
            mSortMethodAlertDialog = builder.create();
            mSortMethodAlertDialog.show();
            break;
        case R.id.menu_notes_list_activity_setting:
            Intent settings = new Intent(this, NotesSettings.class);
            startActivity(settings);
            break;
        // Toggles sync: a running sync is cancelled, otherwise one starts for the current account.
        case R.id.menu_notes_list_activity_sync:
            NoteSyncAccountManager accountManager = NoteSyncAccountManager.getInstance();
            NoteSyncAccountManager.SyncNoteAccount currentAccount =
                    accountManager.getCurrentAccount(this);
            // Registered before starting, so onSyncCommpleted reaches this activity.
            mNoteSyncManager.registerSyncListener(this);
            mNoteSyncManager.setSyncContent(NoteSyncManager.SYNC_DIR_BIDI,null);
            if (mNoteSyncManager.isSyncOnGoing()) {
                mNoteSyncManager.cancelSync();
            } else {
                boolean startSuccess = mNoteSyncManager.startSync(
                        this, currentAccount, false);
                // The toast is shown only when startSync reports success.
                if(startSuccess){
                    NotesNotificationManager.showToast(this,
                            NotesNotificationManager.NOTIF_SYNC_INFO_ACCOUNTMANAGER_SYNC_START,
                            Toast.LENGTH_LONG);
                }
            }
            break;
        // Only after this does onQueryTextChange requery; text typed before the item is selected
        // is not applied.
        case R.id.menu_search:
            mSearchMode = true;
            break;
        // Select mode belongs to the fragment, so the call goes to whichever of the two fragment
        // types is attached under the shared tag.
        case R.id.select:
            Fragment fragment = getFragmentManager().
                    findFragmentByTag(NOTE_LIST_X_VIEW_FRAGMENT);
            if (fragment instanceof NotesListListViewFragment) {
                ((NotesListListViewFragment) fragment).enterSelectMode();
            } else if (fragment instanceof NotesListGridViewFragment) {
                ((NotesListGridViewFragment) fragment).enterSelectMode();
            }
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Removing before posting leaves at most one pending switch, so several quick taps produce a
     * single doSwitch.
     */
    private void switchFragment() {
        mDelayedOperations.removeCallbacks(mRefreshRunnable);
        mDelayedOperations.post(mRefreshRunnable);
    }

    /**
     * Toggles between the two layouts, updates mNotesViewState to match, and adds the new fragment
     * under the same tag the old one used.
     */
    private void doSwitch()
    {
        Fragment newFragment = null;
        if (mNotesViewState == NOTES_VIEW_STATE_LISTVIEW)
        {
            newFragment = createNotesViewFragment(NOTES_VIEW_STATE_GRIDVIEW);
            mNotesViewState = NOTES_VIEW_STATE_GRIDVIEW;
        }
        else if (mNotesViewState == NOTES_VIEW_STATE_GRIDVIEW)
        {
            newFragment = createNotesViewFragment(NOTES_VIEW_STATE_LISTVIEW);
            mNotesViewState = NOTES_VIEW_STATE_LISTVIEW;
        }
        // Always non-null here, since restoreLastSession has already forced the state to 0 or 1.
        if (newFragment != null)
        {
            Utils.addFragment(this,
                newFragment,
                NOTE_LIST_X_VIEW_FRAGMENT,
                R.id.notes_activity_notes_fragment,
                true,
                false);
            // Refresh fragment data after attach.
            refreshFragmentData();
        }
    }

    /**
     * A restart creates a new query, and its onLoadFinished delivers the cursor to the fragment
     * that is now attached under the tag.
     */
    private void refreshFragmentData()
    {
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }


    /**
     * Only completion is handled; the intermediate sync stages are ignored.
     */
    @Override
    public void onServerConnected(NoteSyncActoin result) {
    }

    @Override
    public void onSendingAllComplete(NoteSyncActoin result) {
    }

    @Override
    public void onReceivingAllComplete(NoteSyncActoin result) {
    }

    /**
     * Refreshing the menu turns "stop sync" back into "sync"; the toast code depends on whether
     * the result is SYNC_RESULT_SUCCESS.
     */
    @Override
    public void onSyncCommpleted(NoteSyncActoin result) {
        invalidateOptionsMenu();
        if (result.getSyncResult() !=
                NoteSyncActoin.SyncResult.SYNC_RESULT_SUCCESS) {
            NotesNotificationManager.showToast(this,
                    NotesNotificationManager.NOTIF_SYNC_INFO_ACCOUNTMANAGER_SYNC_FAILED, Toast.LENGTH_LONG);
        } else {
            NotesNotificationManager.showToast(this,
                    NotesNotificationManager.NOTIF_SYNC_INFO_ACCOUNTMANAGER_SYNC_COMPLETE, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onSyncOneNoteComplete(NoteSyncActoin result) {
    }

    /**
    * The callback for the params changed.
    */
   public interface OnCursorChangedListener
   {
       /**
        * Called when the params of the current mode changed.
        * @param cursor The cursor which contains the notes list.
        */
       void onCursorChanged(Cursor cursor);
   }


    // ----------------- LoaderManager.LoaderCallbacks Begin ---------------------------

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // mSortOrder is -1 until a sort choice is made in the dialog during this activity's life;
        // for -1 the mapping reads the stored preference.
        final String orderby = Utils.mapNotesOrderToStringFromId(this, mSortOrder);
        // Any other loader id gets null.
        if (id == LOADER_ID) {  // Currently only one loader.
            // The account id is concatenated into the clause, while the user's search text is
            // passed only as bound arguments.
            String whereClause = "account_id=" + mCurrentAccount;
            final String[] whereArgs;
            // A non-null filter, including an empty string, adds a title-or-body LIKE match with
            // backslash as the escape character.
            if (mCurFilter != null) {
                final String selectionTitle = " AND deleted= 0 AND (title LIKE ? ESCAPE '\\'"
                        + " OR body LIKE ? ESCAPE '\\')";
                whereClause += selectionTitle;
                // Escape LIKE wildcards so the filter is matched literally.
                final String escapedFilter = mCurFilter.replace("\\", "\\\\")
                        .replace("%", "\\%").replace("_", "\\_");
                // For a filter of "a_b%" the escaped text is "a\_b\%", so both arguments become
                // "%a\_b\%%" and match that text literally anywhere in the title or body.
                whereArgs = new String[] { "%" + escapedFilter + "%", "%" + escapedFilter + "%" };
            } else {
                whereClause += " AND deleted= 0";
                whereArgs = null;
            }
            // Set current query statement.
            final LastQueryStatment lastQuery = LastQueryStatment.getInstance();
            // Update the last query statement.
            lastQuery.mUri = NoteProvider.CONTENT_URI;
            // Each load overwrites the singleton's fields, so it always holds the query of the
            // most recently created loader.
            lastQuery.mProjections = PROJECTION;
            lastQuery.mWhere = whereClause;
            lastQuery.mWhereArgs = whereArgs;
            lastQuery.mOrderBy = orderby;

            // The loader runs exactly the query recorded in the singleton.
            return new CursorLoader(this, NoteProvider.CONTENT_URI,
                    lastQuery.mProjections, whereClause, whereArgs, orderby);

        }
        else
        {
            // No other id is ever requested by this activity.
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // Rebuilds the account labels and counts first, since the counts may have changed with the
        // data just loaded.
        refreshUI();
        // Check if the cursor is empty.
        mEmptyList = data == null || data.getCount() == 0;
        // In search mode the empty-list text stays hidden even when nothing matches.
        if (!mSearchMode && mEmptyList) {
            mListEmptyText.setVisibility(View.VISIBLE);
        } else {
            mListEmptyText.setVisibility(View.GONE);
        }
        // The fragment under the shared tag must implement OnCursorChangedListener, or this cast
        // throws.
        OnCursorChangedListener listener =
           (OnCursorChangedListener) Utils.getFragmentByTag(this, NOTE_LIST_X_VIEW_FRAGMENT);
       if (listener != null) {  // Update other fragment parts.
           listener.onCursorChanged(data);
       }
       // Outside search mode the menu is refreshed so the Select item follows mEmptyList.
       if (!mSearchMode) {
           invalidateOptionsMenu();
       }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Passing null tells the fragment the previous cursor is no longer available.
        OnCursorChangedListener listener =
                (OnCursorChangedListener) Utils.getFragmentByTag(this, NOTE_LIST_X_VIEW_FRAGMENT);
        if (listener != null) {  // Update other fragment parts.
            listener.onCursorChanged(null);
        }

    }
    // ----------------- LoaderManager.LoaderCallbacks End ---------------------------

    /**
     * The callback for sort order changing.
     * @param sortId The show list order.
     */
    public void notesSortOrderChanged(int sortId)
    {
        // Save it to current instance, that will work for next onCreateLoader(...)
        mSortOrder = sortId;
        // The new order takes effect because onCreateLoader reads mSortOrder when the loader is
        // restarted.
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    /**
     * Refresh note in display upon the user select relative account in drop down menu
     * @param account_id selected account id.
     */
    public void refreshDisplay(int account_id) {
        // Both the account field and the requery come from here, so any account change goes
        // through this method.
        mCurrentAccount = account_id;
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    // Display name of the account; the local account shows the app name.
    private String getName(NoteSyncAccountManager.SyncNoteAccount account) {
        // Any other account keeps its own name; only the local name together with the local type
        // is replaced by the app name.
        String name = account.getAccountName();
        String type = account.getAccountType();
        if ("Local".equals(name) &&
                ("vnd.android.cursor.item/vnd.sonyericsson.note.local".equals(type))) {
            Resources res = getResources();
            name = res.getString(R.string.notes_strings_launcher_app_name_txt);
        }
        return name;
    }

    /**
     * When user select an account, corresponding actions should be triggered
     * @param position Selected account in the account drop down menu
     */
    private void onAccountSpinnerItemClicked(int position) {
        // The account manager is cached in a field here, the only place this field is set.
        mNoteSyncAccountManager = NoteSyncAccountManager.getInstance();
        NoteSyncAccountManager.SyncNoteAccount accChoosed = mAccountList.get(position);
        // Picking the account that is already current does nothing, so the list is not requeried
        // and the label is left as it is.
        if (!accChoosed.accountsEquals(mNoteSyncAccountManager.getCurrentAccount(this))) {
            mCurrentAccount = accChoosed.getAccountID();
            refreshDisplay(mCurrentAccount);
            mNoteSyncAccountManager.setCurrentAccount(this, accChoosed);
            mAccountSpinnerLine1View.setText(mAccountStringList.get(position));
        }
    }

    // Update Account Name and Note count to action bar
    private void updateAccountData() {
        // With more than one account the action bar shows the custom spinner; with one it shows a
        // plain title, both as name and note count.
        NoteSyncAccountManager accountManager = NoteSyncAccountManager.getInstance();
        ArrayList<NoteSyncAccountManager.SyncNoteAccount> accountList = accountManager.getAccountLists(this);
        // With a single account there is nothing to choose, so the spinner is hidden behind the
        // plain title.
        if (accountList.size() > 1) {
            //set spinner, when the account list number is larger 1.
            getActionBar().setDisplayOptions(
                    ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
            // In the mirrored layout non-local accounts show the count first, "(3) Work" instead
            // of "Work (3)"; the local account keeps the count last.
            if (Utils.shouldMirror(this)
                    && (accountManager.getCurrentAccount(this).getAccountID() != DEFAULT_LOCAL_ID)) {
                mAccountSpinnerLine1View.setText("(" +
                        accountManager.getNoteCount(this,
                                accountManager.getCurrentAccount(this)) + ") " +
                                getName(accountManager.getCurrentAccount(this)));
            } else {
                mAccountSpinnerLine1View.setText(getName(accountManager.getCurrentAccount(this)) +
                        " (" + accountManager.getNoteCount(this,
                                accountManager.getCurrentAccount(this)) + ")");
            }
        } else {
            // Switching the display options drops DISPLAY_SHOW_CUSTOM, which hides the spinner
            // view.
            getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
            getActionBar().setTitle(getName(accountManager.getCurrentAccount(this)) + " (" +
                    accountManager.getNoteCount(this, accountManager.getCurrentAccount(this)) + ")");
        }
    }

    /**
     * Rebuild the account list and the labels shown in the account drop down menu.
     */
    private void prepareAccountData() {
        // Both lists are cleared together so their indexes stay aligned after the rebuild.
        mAccountStringList.clear();
        mAccountList.clear();
        NoteSyncAccountManager accountManager = NoteSyncAccountManager.getInstance();
        ArrayList<NoteSyncAccountManager.SyncNoteAccount> accountList = accountManager.getAccountLists(this);
        for (NoteSyncAccountManager.SyncNoteAccount account : accountList) {
            // Uses the same count-first rule as updateAccountData, so drop-down labels and the
            // spinner text agree.
            if (Utils.shouldMirror(this)
                    && (account.getAccountID() != DEFAULT_LOCAL_ID)) {
                mAccountStringList.add("(" + accountManager.getNoteCount(this, account) + ") " +
                        getName(account));
            } else {
                mAccountStringList.add(getName(account) + " (" +
                        accountManager.getNoteCount(this, account) + ")");
            }
            // Added right after its label, keeping position i in both lists for the same account.
            mAccountList.add(account);
        }
    }

    /**
     * Update all necessary UI.
     */
    private void refreshUI() {
        // Fills the account lists before updateAccountData sets the action bar text.
        prepareAccountData();
        updateAccountData();
        // Notify the adapter data has been changed,
        // As we have changed the account string, so notify it to update data!
        if (mAccountsSelectorAdapter != null) {
            // The adapter shares mAccountStringList, so only this notification is needed for the
            // popup to show the new labels.
            mAccountsSelectorAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Drop-down anchored under the account spinner; it is modal, so a tap outside dismisses it.
     */
    private class AccountDropdownPopup extends ListPopupWindow {
        /**
         * The anchor is read from mAccountSpinner at construction, so that field must be set
         * first.
         */
        public AccountDropdownPopup(Context context) {
            super(context);
            setAnchorView(mAccountSpinner);
            setModal(true);
            setPromptPosition(POSITION_PROMPT_ABOVE);
            setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v,
                        int position, long id) {
                    onAccountSpinnerItemClicked(position);
                    dismiss();
                }
            });
        }

        /**
         * The width comes from a dimension resource each time the popup is shown, overriding
         * whatever size the adapter content would give.
         */
        @Override
        public void show() {
            setWidth(getResources().
                    getDimensionPixelSize(R.dimen.note_account_dropdown_dropdownwidth));
            // The popup does not bring up the keyboard.
            setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
            super.show();
        }
    }

    /**
     * Runs the delete off the main thread; nothing waits for it, so a load started meanwhile may
     * still see the old rows.
     */
    private class CleanNotesTask  extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // Removes every note not in account 1, leaving local notes.
            String where = "account_id<>1";
            getContentResolver().delete(NoteProvider.CONTENT_URI, where, null);
            return null;
        }

    }

    /**
     * Starts the cleanup only when external storage is mounted and the app's data root folder is
     * absent.
     */
    private void cleanNotesDBIfNeeded() {
        String state = Environment.getExternalStorageState();
        File file = new File(AppFolderUtils.getAppDataRootFolder(false));
        if(state.equals(Environment.MEDIA_MOUNTED) && (file == null || (file != null && !file.exists()))){
            CleanNotesTask cleanTask = new CleanNotesTask();
            cleanTask.execute();
        }
    }

    /**
     * Preference key shared by the sort dialog for both reading the current choice and storing a
     * new one.
     */
    public static final String KEY_NOTES_SORT_ORDER = "notes_list_sort_order";

    /**
     *  The notes id list keys.
     */
    public static final String NOTE_LIST_KEY_IDLIST = "id_list";


    /**
     * Writes usn 0 for each id collected by updateUsn, one provider update per note.
     */
    private class UpdateUsnTask  extends AsyncTask<Void, Void, String> {

        // The list updateUsn filled on the main thread; a later resume fills a new one.
        private final ArrayList<Integer> mUpdateUsnList = NotesListActivity.this.mUpdateUsnList;

        @Override
        protected String doInBackground(Void... params) {
            for(int i = 0 ;i < mUpdateUsnList.size();i++){
                final ContentValues updateValues = new ContentValues();
              
                // Zero matches USN_RESET_NUMBER, the value written back for notes with missing
                // files.
                updateValues.put("usn", USN_RESET_NUMBER);
              
                String where = "_id=" + mUpdateUsnList.get(i);

                getContentResolver().update(NoteProvider.CONTENT_URI, updateValues, where, null);


            }
            return null;
        }

    }

}
