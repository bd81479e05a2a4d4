/*
 * Evernote from the user's side, against the stand-in server on a free loopback port: adding an
 * account through the app's authenticator and login screen, and syncing the current account's
 * notes from the list's menu (both ways, stopped midway, with the server down, with a wrong
 * password, and while notes go from the server).
 */
package com.sonyericsson.notes;

import static com.sonyericsson.notes.TestNotes.idle;
import static com.sonyericsson.notes.TestNotes.stored;
import static com.sonyericsson.notes.TestNotes.update;
import static com.sonyericsson.notes.TestNotes.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Data;
import com.evernote.edam.type.Resource;
import com.evernote.edam.userstore.AuthenticationResult;
import com.evernote.edam.userstore.UserStore;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.transport.THttpClient;
import com.sonyericsson.notes.stub.EvernoteStubServer;
import com.sonyericsson.notes.sync.NoteAccountEditorActivity;
import com.sonyericsson.notes.sync.NoteSyncAccountManager;
import com.sonyericsson.notes.sync.NoteSyncAccountManager.SyncNoteAccount;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Each test runs in a fresh process against a stub server that knows one user, "user" with "pass";
 * the Evernote address property is saved before and restored after.
 */
@RunWith(RobolectricTestRunner.class)
public class EvernoteSyncTest {

    private static final String TYPE = NoteSyncAccountManager.NOTE_ACCOUNT_EVERNOTE_TYPE;

    /**
     * The list menu's sync item; while a sync runs it is titled "Stop sync" and stops it.
     */
    private static final int SYNC = R.id.menu_notes_list_activity_sync;

    /**
     * Bodies for a doodle file and a voice file; tests compare them byte for byte after each trip.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1};

    private static final byte[] AMR = {'#', '!', 'A', 'M', 'R', '\n', 2};

    private final Context mContext = RuntimeEnvironment.getApplication();

    private EvernoteStubServer mStub;

    /**
     * The address property as it was before the test, put back in tearDown.
     */
    private String mUrlBefore;

    /** Every result the authenticator's caller was sent, in order. */
    private final List<Bundle> mAddResults = new ArrayList<Bundle>();

    @Before
    public void setUp() throws Exception {
        mStub = new EvernoteStubServer(0, "user:pass").start();
        mUrlBefore = System.getProperty("notes.evernote.url");
        System.setProperty("notes.evernote.url", mStub.url());
        // Tests write and read doodle and voice files through the app's folders, so storage is
        // reported as mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestNotes.newProcess();
    }

    @After
    public void tearDown() {
        mStub.stop();
        System.setProperty("notes.evernote.url", mUrlBefore);
    }

    /**
     * In a fresh process the login screen is the first to build the sync manager, so the sync
     * that follows also shows that its results reach the list.
     */
    @Test
    public void addAccountThroughAuthenticatorThenPickAndSyncIt() throws Exception {
        // The login screen is reached through the app's authenticator, as
        // AccountManager.addAccount would reach it.
        Activity editor = startAccountEditor();
        type(editor, "user", "pass");
        // Sign-in runs off the main thread; the screen finishes on its own once the account is
        // added.
        waitFor(() -> editor.isFinishing());

        Account[] accounts = AccountManager.get(mContext).getAccountsByType(TYPE);
        assertEquals(1, accounts.length);
        assertEquals("user", accounts[0].name);
        // The password is kept in AccountManager, where a later sync can read it (see the
        // wrong-password test).
        assertEquals("pass", AccountManager.get(mContext).getPassword(accounts[0]));
        assertEquals("user", mAddResults.get(mAddResults.size() - 1)
                .getString(AccountManager.KEY_ACCOUNT_NAME));
        NotesListActivity list = Robolectric.buildActivity(NotesListActivity.class).setup().get();
        idle();
        // The account spinner's popup offers two entries; the second is the new account, and
        // picking it makes it current for the sync below.
        list.findViewById(R.id.account_spinner).performClick();
        ListView offered = shadowOf(RuntimeEnvironment.getApplication())
                .getLatestListPopupWindow().getListView();
        assertEquals(2, offered.getAdapter().getCount());
        assertEquals("user (0)", offered.getAdapter().getItem(1));
        offered.performItemClick(null, 1, 1);
        // The server note is added only after the pick, so the sync has exactly one note to pull.
        mStub.addNote("user", serverNote("Web", null, null));

        assertEquals("Sync complete", sync(list));
        assertShows(list, "Web");
    }

    @Test
    public void loginRejectsWrongPasswordAndEmptyField() throws Exception {
        Activity editor = startAccountEditor();
        type(editor, "user", "");
        assertEquals("Enter a user name and a password", ShadowToast.getTextOfLatestToast());

        type(editor, "user", "wrong");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog);
        assertEquals("Sign-in failed. Check your user name and password.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, AccountManager.get(mContext).getAccountsByType(TYPE).length);
        assertNull(NoteSyncAccountManager.getInstance().getNoteAccount(mContext, "user", TYPE));
    }

    @Test
    public void syncFromListMenuCarriesNotesBothWays() throws Exception {
        SyncNoteAccount account = addCurrentAccount();
        // The last argument is the modified time; Drawn then gets a doodle and a voice file and is
        // marked dirty, so it goes up with both as resources.
        Uri drawn = TestNotes.insertNote(mContext, account.getAccountID(), "Drawn", "pic", null,
                1000);
        update(drawn, "doodle_path", file(AppFolderUtils.getDoodleFolder(true) + "d.png", PNG),
                "voice_path", file(AppFolderUtils.getVoiceFolder(true) + "v.amr", AMR),
                "isdirty", 1);
        // Plain has text only; its sync_uid check below shows it is uploaded too.
        Uri plain = TestNotes.insertNote(mContext, account.getAccountID(), "Plain", "text", null,
                1000);
        // Web comes down with both resources; Old and Gone are kept to be renamed and deleted on
        // the server before the second sync.
        mStub.addNote("user", serverNote("Web", PNG, AMR));
        com.evernote.edam.type.Note old = mStub.addNote("user", serverNote("Old", null, null));
        com.evernote.edam.type.Note gone = mStub.addNote("user", serverNote("Gone", null, null));
        NotesListActivity list = Robolectric.buildActivity(NotesListActivity.class).setup().get();

        assertEquals("Sync complete", sync(list));
        Map<String, com.evernote.edam.type.Note> server = serverNotes();
        // After the first sync each local note holds the guid of its server copy as sync_uid.
        assertEquals(server.get("Drawn").getGuid(), stored(drawn, "sync_uid"));
        assertEquals(server.get("Plain").getGuid(), stored(plain, "sync_uid"));
        // Drawn's resources go up in order: the doodle as image/png first, then the voice clip as
        // audio/amr.
        List<Resource> resources = server.get("Drawn").getResources();
        assertEquals("image/png", resources.get(0).getMime());
        assertArrayEquals(PNG, resources.get(0).getData().getBody());
        assertEquals("audio/amr", resources.get(1).getMime());
        assertArrayEquals(AMR, resources.get(1).getData().getBody());
        // Web's resources are written to local files whose uris fill its doodle and voice columns.
        Uri web = noteOf("Web");
        assertArrayEquals(PNG, read(stored(web, "doodle_path")));
        assertArrayEquals(AMR, read(stored(web, "voice_path")));
        assertShows(list, "Drawn", "Gone", "Old", "Plain", "Web");

        // Second round: a local edit, a local logical delete, a rename and a delete made by
        // another client on the server.
        update(drawn, "body", "pic\n2", "isdirty", 1);
        NoteDeleteMaster.build(mContext, NoteDeleteMaster.LOGICALLY)
                .deleteNotes(new HashSet<Long>(Arrays.asList(ContentUris.parseId(plain))));
        // noteStore sets mToken, so it must run before the calls that pass mToken.
        NoteStore.Client store = noteStore();
        old = store.getNote(mToken, old.getGuid(), true, true, false, false);
        old.setTitle("Old 2");
        store.updateNote(mToken, old);
        store.deleteNote(mToken, gone.getGuid());

        assertEquals("Sync complete", sync(list));
        server = serverNotes();
        // Exactly these three remain on the server: Plain's delete went up and Gone did not come
        // back.
        assertEquals(new HashSet<String>(Arrays.asList("Drawn", "Old 2", "Web")), server.keySet());
        // A line break in the body goes up as a break inside the paragraph: "pic\n2" becomes
        // "<p>pic<br/>2</p>".
        assertTrue(server.get("Drawn").getContent().contains("<p>pic<br/>2</p>"));
        assertShows(list, "Drawn", "Old 2", "Web");
        // Plain, deleted here, and Gone, deleted on the server, are no longer stored.
        assertNull(noteOf("Plain"));
        assertNull(noteOf("Gone"));
    }

    @Test
    public void stopSyncFromMenuStopsBeforeNextNote() throws Exception {
        final SyncNoteAccount account = addCurrentAccount();
        for (String title : new String[] {"A", "B", "C"}) {
            mStub.addNote("user", serverNote(title, null, null));
        }
        // firstNote opens when the sync stores its first note; stopped is released only after Stop
        // has been chosen.
        final CountDownLatch firstNote = new CountDownLatch(1);
        final CountDownLatch stopped = new CountDownLatch(1);
        // Runs on the sync thread as it stores a note: holds it there after the first one.
        mContext.getContentResolver().registerContentObserver(NoteProvider.CONTENT_URI, false,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        // Only the first change holds the sync; later notes pass straight through.
                        if (firstNote.getCount() == 1) {
                            firstNote.countDown();
                            try {
                                // The wait is bounded, so a sync that never sees Stop cannot hang
                                // the test forever.
                                stopped.await(10, TimeUnit.SECONDS);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                });
        NotesListActivity list = Robolectric.buildActivity(NotesListActivity.class).setup().get();
        shadowOf(list).clickMenuItem(SYNC);
        waitFor(() -> firstNote.getCount() == 0);
        // The "Sync" toast from starting is cleared, so the wait below sees only the toast that
        // ends the sync.
        ShadowToast.reset();
        // The menu is rebuilt so its title reflects the running sync.
        list.invalidateOptionsMenu();
        idle();
        assertEquals("Stop sync", shadowOf(list).getOptionsMenu().findItem(SYNC).getTitle());
        // Stop is chosen while the sync is held after its first note; releasing it then lets the
        // sync notice the stop before the next note.
        shadowOf(list).clickMenuItem(SYNC);
        stopped.countDown();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        // Only the note stored before Stop is kept; a new sync then brings the other two, 3 in
        // all.
        assertEquals(1, NoteSyncAccountManager.getInstance().getNoteCount(mContext, account));
        assertEquals("Sync complete", sync(list));
        assertEquals(3, NoteSyncAccountManager.getInstance().getNoteCount(mContext, account));
    }

    @Test
    public void syncWithServerDownFailsAndKeepsNotes() throws Exception {
        SyncNoteAccount account = addCurrentAccount();
        Uri kept = TestNotes.insertNote(mContext, account.getAccountID(), "Kept", "text", null,
                1000);
        // With the server stopped the sync cannot connect at all.
        mStub.stop();
        NotesListActivity list = Robolectric.buildActivity(NotesListActivity.class).setup().get();

        assertEquals("Sync failed", sync(list));
        assertEquals("Kept", stored(kept, "title"));
        assertShows(list, "Kept");
    }

    @Test
    public void syncWithWrongPasswordFailsThenConnectsOnceItIsFixed() throws Exception {
        // The account is stored with a wrong password, so sign-in fails during the sync.
        SyncNoteAccount account = TestNotes.addEvernoteAccount(mContext, "user", "wrong");
        NoteSyncAccountManager.getInstance().setCurrentAccount(mContext, account);
        mStub.addNote("user", serverNote("Web", null, null));
        NotesListActivity list = Robolectric.buildActivity(NotesListActivity.class).setup().get();
        assertEquals("Sync failed", sync(list));

        // Only the password in AccountManager is changed; the next sync succeeds, so it reads the
        // password anew.
        AccountManager.get(mContext).setPassword(new Account("user", TYPE), "pass");
        assertEquals("Sync complete", sync(list));
        assertShows(list, "Web");
    }

    /** Another client deletes notes while the sync reads the server's list a page at a time. */
    @Test
    public void syncEndsWhenNotesGoWhileItPages() throws Exception {
        SyncNoteAccount account = addCurrentAccount();
        // Already synced here, so that only the list of the server's notes is read.
        for (int i = 0; i < 257; i++) {
            com.evernote.edam.type.Note note = mStub.addNote("user", serverNote("N", null, null));
            // Each local copy already carries its server note's guid and usn, so nothing is new to
            // pull.
            update(TestNotes.insertNote(mContext, account.getAccountID(), "N", "", null, 1000),
                    "sync_uid", note.getGuid(), "usn", note.getUpdateSequenceNum());
        }
        NoteStore.Client store = noteStore();
        // A one-element array, so the handler lambda can count the findNotesMetadata requests.
        int[] pages = {0};
        // A proxy on a free loopback port sits between the app and the stub server and sees every
        // request.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            byte[] request = exchange.getRequestBody().readAllBytes();
            try {
                // ISO-8859-1 maps each byte to one char, so the method name in the binary request
                // is found whatever the other bytes are; the && means only findNotesMetadata calls
                // are counted.
                if (new String(request, "ISO-8859-1").contains("findNotesMetadata")
                        && ++pages[0] == 2) {
                    // Before the second page is forwarded, the first two of the server's notes are
                    // deleted, so the list shifts under the sync.
                    for (com.evernote.edam.type.Note note : mStub.notes("user").subList(0, 2)) {
                        store.deleteNote(mToken, note.getGuid());
                    }
                }
            } catch (Exception e) {
                // The handler may throw only IOException, so other failures are wrapped.
                throw new IOException(e);
            }
            // Forwards the request body to the stub at the same path and returns its reply with
            // status 200.
            HttpURLConnection stub = (HttpURLConnection) new URL(mStub.url()
                    + exchange.getRequestURI()).openConnection();
            stub.setDoOutput(true);
            stub.getOutputStream().write(request);
            byte[] reply = stub.getInputStream().readAllBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        proxy.start();
        // The app's Evernote calls now go through the proxy.
        System.setProperty("notes.evernote.url",
                "http://127.0.0.1:" + proxy.getAddress().getPort());
        try {
            NotesListActivity list =
                    Robolectric.buildActivity(NotesListActivity.class).setup().get();
            assertEquals("Sync complete", sync(list));
            // Exactly two pages were read: the sync ended instead of asking for more.
            assertEquals(2, pages[0]);
        } finally {
            // Stops the proxy at once, also when the sync fails.
            proxy.stop(0);
        }
    }

    /** The list drops an account's notes on resume when the app's data folder is missing. */
    @Test
    public void textOnlyNotesStillShowAfterSyncAndResume() throws Exception {
        SyncNoteAccount account = addCurrentAccount();
        TestNotes.insertNote(mContext, account.getAccountID(), "Plain", "text", null, 1000);
        ActivityController<NotesListActivity> controller =
                Robolectric.buildActivity(NotesListActivity.class).setup();
        assertEquals("Sync complete", sync(controller.get()));

        // Takes the list through stop and back to resume, where it checks the data folder.
        controller.pause().stop().restart().start().resume();
        final CountDownLatch tasksDone = new CountDownLatch(1);
        // The serial executor runs tasks in order, so this one runs only after the tasks resume
        // queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> tasksDone.countDown());
        waitFor(() -> tasksDone.getCount() == 0);
        // Delivers those tasks' results to the main thread before the checks.
        idle();

        assertEquals(1, NoteSyncAccountManager.getInstance().getNoteCount(mContext, account));
        assertShows(controller.get(), "Plain");
    }

    /**
     * Does what the system does for AccountManager.addAccount of the Evernote type (Robolectric's
     * AccountManager does not): finds the app's authenticator of that type, binds it, asks it to
     * add an account and starts the intent it returns.
     */
    private Activity startAccountEditor() throws Exception {
        // The authenticator service is found by the standard authenticator action within the app's
        // own package.
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)
                .setPackage(mContext.getPackageName());
        PackageManager pm = mContext.getPackageManager();
        // GET_META_DATA is needed for loadXmlMetaData to find the authenticator's XML.
        ServiceInfo info = pm.resolveService(bind, PackageManager.GET_META_DATA).serviceInfo;
        XmlResourceParser xml = info.loadXmlMetaData(pm,
                AccountManager.AUTHENTICATOR_META_DATA_NAME);
        // Skips to the first start tag, the authenticator element, whose accountType must be the
        // Evernote type.
        while (xml.next() != XmlResourceParser.START_TAG) {
        }
        assertEquals(TYPE, xml.getAttributeValue("http://schemas.android.com/apk/res/android",
                "accountType"));
        // The framework's authenticator binder checks its caller for this permission before
        // addAccount.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        Service service = Robolectric.buildService(
                Class.forName(info.name).asSubclass(Service.class), bind).create().get();
        // The authenticator answers through onResult, which collects every bundle into
        // mAddResults.
        IAccountAuthenticator.Stub.asInterface(service.onBind(bind)).addAccount(
                new IAccountAuthenticatorResponse.Stub() {
                    public void onResult(Bundle value) {
                        mAddResults.add(value);
                    }

                    public void onRequestContinued() {
                    }

                    public void onError(int code, String message) {
                    }
                }, TYPE, null, null, new Bundle());
        // The first result holds the intent for the login screen.
        Intent login = mAddResults.get(0).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(NoteAccountEditorActivity.class.getName(),
                login.getComponent().getClassName());
        // Started with the authenticator's own intent, so the screen gets its extras.
        return Robolectric.buildActivity(NoteAccountEditorActivity.class, login).setup().get();
    }

    /**
     * Fills both fields and presses Done; empty or wrong values go through too, for the login
     * tests.
     */
    private static void type(Activity editor, String name, String password) {
        ((EditText) editor.findViewById(R.id.edit_serveruser)).setText(name);
        ((EditText) editor.findViewById(R.id.edit_serverpassword)).setText(password);
        editor.findViewById(R.id.button_done).performClick();
    }

    /**
     * Stores the account with the right password and makes it the list's current account.
     */
    private SyncNoteAccount addCurrentAccount() {
        SyncNoteAccount account = TestNotes.addEvernoteAccount(mContext, "user", "pass");
        NoteSyncAccountManager.getInstance().setCurrentAccount(mContext, account);
        return account;
    }

    /** Chooses Sync in the list's menu and returns the toast that ends it. */
    private static String sync(Activity list) throws Exception {
        // The "Sync" toast appears at once on the click; the sync's end replaces it with its
        // result.
        shadowOf(list).clickMenuItem(SYNC);
        assertEquals("Sync", ShadowToast.getTextOfLatestToast());
        waitFor(() -> !"Sync".equals(ShadowToast.getTextOfLatestToast()));
        // Lets the list apply what the sync's end posted.
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for the list's grid cells to show these titles, in this order. */
    private static void assertShows(final Activity list, String... titles) throws Exception {
        final List<String> expected = Arrays.asList(titles);
        // A timeout is caught so that the assertEquals below reports the titles actually shown.
        try {
            waitFor(() -> expected.equals(shownTitles(list)));
        } catch (AssertionError timedOut) {
        }
        assertEquals(expected, shownTitles(list));
    }

    private static List<String> shownTitles(Activity list) {
        AbsListView grid = (AbsListView) list.findViewById(
                R.id.note_list_grid_view_fragment_gridview);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each cell's view is built fresh from the adapter, so the titles come from its
            // current data.
            titles.add(((TextView) grid.getAdapter().getView(i, null, grid)
                    .findViewById(R.id.grid_item_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Keyed by title; of two notes with one title only the later in the server's list is kept.
     */
    private Map<String, com.evernote.edam.type.Note> serverNotes() {
        Map<String, com.evernote.edam.type.Note> byTitle =
                new HashMap<String, com.evernote.edam.type.Note>();
        for (com.evernote.edam.type.Note note : mStub.notes("user")) {
            byTitle.put(note.getTitle(), note);
        }
        return byTitle;
    }

    /**
     * The uri of the first stored note with this title, or null if there is none.
     */
    private Uri noteOf(String title) {
        Cursor c = mContext.getContentResolver().query(NoteProvider.CONTENT_URI,
                new String[] {"_id"}, "title=?", new String[] {title}, null);
        Uri note = c.moveToFirst() ? ContentUris.withAppendedId(NoteProvider.CONTENT_URI,
                c.getLong(0)) : null;
        c.close();
        return note;
    }



    /** Writes the file and returns its uri as the editor stores it. */
    private static String file(String path, byte[] bytes) throws Exception {
        // Writes the file and returns the file uri string the note's columns hold.
        Files.write(new File(path).toPath(), bytes);
        return Uri.fromFile(new File(path)).toString();
    }

    private static byte[] read(String uri) throws Exception {
        // Turns such a uri back into a path and reads the whole file.
        return Files.readAllBytes(new File(Uri.parse(uri).getPath()).toPath());
    }

    /** A note written in another Evernote client, with a doodle and a voice clip if given. */
    private static com.evernote.edam.type.Note serverNote(String title, byte[] png, byte[] amr) {
        com.evernote.edam.type.Note note = new com.evernote.edam.type.Note();
        note.setTitle(title);
        note.setContent("<?xml version=\"1.0\" encoding=\"UTF-8\"?><en-note><p>" + title
                + "</p></en-note>");
        // The voice clip is added only along with the doodle, so the two are given or left out
        // together.
        if (png != null) {
            note.addToResources(resource("image/png", png));
            note.addToResources(resource("audio/amr", amr));
        }
        return note;
    }

    private static Resource resource(String mime, byte[] body) {
        Data data = new Data();
        data.setBody(body);
        Resource resource = new Resource();
        resource.setMime(mime);
        resource.setData(data);
        return resource;
    }

    /**
     * Set by noteStore and passed to every server-side edit that follows.
     */
    private String mToken;

    /** Another Evernote client's connection to the stand-in, for edits on the server side. */
    private NoteStore.Client noteStore() throws Exception {
        // Signs in as "user" through the user store, then reaches the note store at the shard the
        // sign-in returns; each call signs in anew.
        TBinaryProtocol user = new TBinaryProtocol(new THttpClient(mStub.url() + "/edam/user"));
        AuthenticationResult auth = new UserStore.Client(user).authenticate("user", "pass", "",
                "");
        mToken = auth.getAuthenticationToken();
        return new NoteStore.Client(new TBinaryProtocol(new THttpClient(
                mStub.url() + "/edam/note/" + auth.getUser().getShardId())));
    }
}
