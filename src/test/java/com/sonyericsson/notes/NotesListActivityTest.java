/*
 * The notes list screen as a user runs it: notes stored through the app's provider, the screen
 * started from its launcher intent, its menu, grid, list, search, account picker and action mode
 * used, and what it shows, starts and stores read back; then the rules those jobs rest on.
 */
package com.sonyericsson.notes;

import static com.sonyericsson.notes.TestNotes.idle;
import static com.sonyericsson.notes.TestNotes.stored;
import static com.sonyericsson.notes.TestNotes.update;
import static com.sonyericsson.notes.TestNotes.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SearchView;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import com.sonyericsson.notes.sync.NoteSyncAccountManager;
import com.sonyericsson.notes.sync.NoteSyncAccountManager.SyncNoteAccount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Each start builds a fresh NotesListActivity from the launcher intent and keeps its controller in
 * mController, so a test can destroy it and start another to check what was remembered.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesListActivityTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Controller of the latest started activity; tests destroy it before starting again.
     */
    private ActivityController<NotesListActivity> mController;

    @Before
    public void setUp() {
        TestNotes.newProcess();
        // Storage is mounted and the app folders are made before each test; the folder-gone test
        // deletes the root folder afterwards to reach its case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppFolderUtils.makeAppNeededFolders();
    }

    // ----------------------------- jobs -----------------------------

    @Test
    public void job1_gridCellShowsTitleChecklistDoodleVoiceDateAndBackground() throws Exception {
        // A checklist turned on with the first item checked and the second unchecked, matching the
        // two checkbox images checked below.
        NoteMetaInfo checklist = new NoteMetaInfo();
        checklist.enableCheckBox(true);
        checklist.appendCheckStatus(true);
        checklist.appendCheckStatus(false);
        // Using the shadow clock's current time as the modified time is what makes the cell's date
        // read "Today".
        Uri uri = TestNotes.insertNote(mContext, 1, "Shopping", "milk\nbread",
                checklist.toString(), ShadowSystem.currentTimeMillis());
        File doodle = appFile("doodle/d.png");
        // A real 8×8 PNG is written so that the thumbnail can be decoded into a BitmapDrawable.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", doodle);
        update(uri, "doodle_path", Uri.fromFile(doodle).toString());
        update(uri, "voice_path", Uri.fromFile(appFile("voice/v.3gp")).toString());
        // The stored value names preview background 3, and the grid cell shows grid background 3.
        update(uri, "background", "com.sonyericsson.notes:drawable/notes_new_background_preview_3");
        long old = 1262304000000L; // 2010-01-01
        // This note's date is expected in the form Utils.getFormatedDateString gives for its old
        // time.
        TestNotes.insertNote(mContext, 1, "Plain", "text", null, old);

        NotesListActivity activity = start();
        waitForTitles(activity, "Plain", "Shopping");
        View cell = row(activity, "Shopping");
        assertEquals("Today", text(cell, R.id.grid_item_date));
        // The body's two lines are followed by six newlines in the cell's text.
        assertEquals("milk\nbread\n\n\n\n\n\n", text(cell, R.id.textwithoutChk));
        assertEquals(R.drawable.notes_grid_view_checklist_checked,
                resId(((ImageView) cell.findViewById(R.id.grid_item_checkbox_imageview1)).getDrawable()));
        assertEquals(R.drawable.notes_grid_view_checklist_unchecked,
                resId(((ImageView) cell.findViewById(R.id.grid_item_checkbox_imageview2)).getDrawable()));
        assertEquals(View.VISIBLE, cell.findViewById(R.id.grid_item_voice_flag).getVisibility());
        assertEquals(R.drawable.notes_background_grid_view_3,
                resId(cell.findViewById(R.id.grid_item_main_layout).getBackground()));
        View thumbnail = cell.findViewById(R.id.grid_item_doodle_thumbnail_image);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        // The thumbnail is set later than the cell, so the test waits until its background is a
        // bitmap.
        waitFor(() -> thumbnail.getBackground() instanceof BitmapDrawable);

        View plain = row(activity, "Plain");
        assertEquals(Utils.getFormatedDateString(activity, old), text(plain, R.id.grid_item_date));
        // A note without meta info hides the checklist block.
        assertEquals(View.GONE, plain.findViewById(R.id.grid_item_chklist).getVisibility());

        // A note whose title is cleared shows no title, not the one its reused cell held.
        update(uri, "title", "");
        // The note with the cleared title now sorts first and shows an empty title.
        waitForTitles(activity, "", "Plain");
    }

    @Test
    public void job2_switchToListShowsFlagsAndIsRemembered() throws Exception {
        NoteMetaInfo checklist = new NoteMetaInfo();
        checklist.enableCheckBox(true);
        checklist.appendCheckStatus(false);
        Uri uri = TestNotes.insertNote(mContext, 1, "Trip", "pack", checklist.toString(),
                ShadowSystem.currentTimeMillis());
        update(uri, "voice_path", Uri.fromFile(appFile("voice/v.3gp")).toString());

        NotesListActivity activity = start();
        waitForTitles(activity, "Trip");
        // The view changer swaps the grid fragment for the list fragment, and the swap is waited
        // for rather than assumed.
        menu(activity, R.id.menu_notes_list_activity_view_changer);
        waitFor(() -> fragment(activity) instanceof NotesListListViewFragment);
        waitForTitles(activity, "Trip");
        View row = row(activity, "Trip");
        assertEquals("Today", text(row, R.id.list_item_date));
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_item_voice_flag).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_item_checkbox_img).getVisibility());
        // A note without a doodle leaves the list thumbnail INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE,
                row.findViewById(R.id.list_item_doodle_thumbnail_image).getVisibility());
        MenuItem changer = item(activity, R.id.menu_notes_list_activity_view_changer);
        // In list view the changer item offers the grid, with the grid icon.
        assertEquals("Grid view", changer.getTitle());
        assertEquals(R.drawable.notes_action_bar_grid_view, resId(changer.getIcon()));

        // A new activity opens in list view, so the choice was stored; a cleared title then shows
        // as an empty list row.
        mController.pause().stop().destroy();
        NotesListActivity again = start();
        waitForTitles(again, "Trip");
        assertTrue(fragment(again) instanceof NotesListListViewFragment);
        update(uri, "title", "");
        waitForTitles(again, "");
    }

    @Test
    public void job3_searchFiltersTitleOrBodyAndClosingShowsAll() throws Exception {
        // All three notes share a modified time, so only their text decides what the search finds.
        TestNotes.insertNote(mContext, 1, "Groceries", "apples", null, 1);
        TestNotes.insertNote(mContext, 1, "Work", "call Bob about apples", null, 1);
        TestNotes.insertNote(mContext, 1, "Books", "novel", null, 1);
        NotesListActivity activity = start();
        waitForTitles(activity, "Books", "Groceries", "Work");

        SearchView search = openSearch(activity);
        // "apple" is found in the bodies of Groceries and Work but nowhere in Books.
        search.setQuery("apple", false);
        waitForTitles(activity, "Groceries", "Work");
        search.setQuery("nothing like it", false);
        waitForTitles(activity);
        // The empty-account hint stays hidden when a search finds nothing.
        assertEquals(View.GONE, activity.findViewById(R.id.empty_text_view).getVisibility());

        // Collapsing the search item drops the filter and lists every note again.
        item(activity, R.id.menu_search).collapseActionView();
        waitForTitles(activity, "Books", "Groceries", "Work");
    }

    @Test
    public void job4_sortFromMenuIsAppliedAndRemembered() throws Exception {
        // The titles mix upper and lower case, yet the first listing is Alpha, beta, gamma, with
        // case ignored.
        TestNotes.insertNote(mContext, 1, "beta", "", null, 1);
        TestNotes.insertNote(mContext, 1, "Alpha", "", null, 1);
        TestNotes.insertNote(mContext, 1, "gamma", "", null, 1);
        NotesListActivity activity = start();
        waitForTitles(activity, "Alpha", "beta", "gamma");

        menu(activity, R.id.menu_notes_list_activity_sort);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Sort choice 1 maps to "title COLLATE NOCASE DESC", as the sort-id rule test shows,
        // giving gamma, beta, Alpha.
        shadowOf(dialog).clickOnItem(1);
        waitForTitles(activity, "gamma", "beta", "Alpha");
        assertFalse(dialog.isShowing());

        mController.pause().stop().destroy();
        // A newly started activity reuses the stored sort choice.
        waitForTitles(start(), "gamma", "beta", "Alpha");
    }

    @Test
    public void job5_tapOpensEditorInViewStateOnThatNote() throws Exception {
        Uri uri = TestNotes.insertNote(mContext, 1, "Open me", "", null, 1);
        NotesListActivity activity = start();
        waitForTitles(activity, "Open me");
        View cell = row(activity, "Open me");

        // The click passes the note's row id, and the editor intent carries the matching note URI
        // with ACTION_VIEW.
        listView(activity).performItemClick(cell, 0, ContentUris.parseId(uri));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(uri, started.getData());
        assertEquals(NoteEditorActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void job6_newNoteStartsEditorInInsertState() {
        NotesListActivity activity = start();
        // The add item starts the editor with ACTION_INSERT and no data.
        menu(activity, R.id.menu_notes_list_activity_add);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, started.getAction());
        assertNull(started.getData());
        assertEquals(NoteEditorActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void job7_emptyAccountShowsHintWithAddIconAndSelectDisabled() throws Exception {
        NotesListActivity activity = start();
        TextView hint = (TextView) activity.findViewById(R.id.empty_text_view);
        // The hint appears only when the current account has no notes.
        waitFor(() -> hint.getVisibility() == View.VISIBLE);

        // The hint's text carries exactly one ImageSpan, the add-new icon.
        ImageSpan[] icons = ((Spanned) hint.getText()).getSpans(0, hint.length(), ImageSpan.class);
        assertEquals(1, icons.length);
        assertEquals(R.drawable.notes_action_bar_add_new, resId(icons[0].getDrawable()));
        assertFalse(item(activity, R.id.select).isEnabled());
        ActionBar bar = activity.getActionBar();
        // With Local as the only account, the action bar shows no account picker, just the title
        // "Notes (0)".
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM);
        assertEquals("Notes (0)", bar.getTitle().toString());
    }

    @Test
    public void job8_selectShareAndDeleteLocalNotes() throws Exception {
        // "one" gets a voice file and "two" gets a doodle file; both files exist until the delete.
        File voice = appFile("voice/one.amr");
        Uri one = TestNotes.insertNote(mContext, 1, "one", "first", null, 1);
        update(one, "voice_path", Uri.fromFile(voice).toString());
        Uri two = TestNotes.insertNote(mContext, 1, "two", "second", null, 1);
        Uri doodle = Uri.fromFile(appFile("doodle/two.png"));
        update(two, "doodle_path", doodle.toString());
        Uri three = TestNotes.insertNote(mContext, 1, "three", "third", null, 1);
        NotesListActivity activity = start();
        waitForTitles(activity, "one", "three", "two");
        AbsListView list = listView(activity);

        // A long click starts the action mode with that note marked.
        list.getOnItemLongClickListener().onItemLongClick(list, row(activity, "one"), 0,
                ContentUris.parseId(one));
        TextView count = (TextView) activity.findViewById(R.id.select_item_num);
        assertEquals("1 selected", count.getText().toString());
        // The titles are listed one, three, two, so "two" is at position 2.
        list.performItemClick(row(activity, "two"), 2, ContentUris.parseId(two));
        assertEquals("2 selected", count.getText().toString());

        Intent share = shareIntent(activity);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The text holds each marked note's title and body on separate lines; the streams list the
        // voice URI, then the doodle URI.
        assertTrue(text, text.contains("one\nfirst") && text.contains("two\nsecond"));
        assertEquals(Arrays.asList(Uri.fromFile(voice), doodle),
                share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // Tapping the count opens the mark popup; its first item, "Mark all", marks all three, and
        // tapping "three" unmarks it, leaving 2.
        count.performClick();
        assertEquals("Mark all", markPopup().getItem(0));
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        assertEquals("3 selected", count.getText().toString());
        list.performItemClick(row(activity, "three"), 1, ContentUris.parseId(three));
        assertEquals("2 selected", count.getText().toString());

        // Deleting Local notes removes their rows and their voice and doodle files.
        confirmDelete(activity);
        waitForTitles(activity, "three");
        assertEquals(1, count(null));
        assertFalse(voice.exists() || new File(doodle.getPath()).exists());
    }

    @Test
    public void job8_deleteMarksEvernoteNotesDeleted() throws Exception {
        // Making the Evernote account current lists its notes.
        SyncNoteAccount evernote = TestNotes.addEvernoteAccount(mContext, "joe", "pw");
        NoteSyncAccountManager.getInstance().setCurrentAccount(mContext, evernote);
        Uri uri = TestNotes.insertNote(mContext, evernote.getAccountID(), "synced", "", null, 1);
        NotesListActivity activity = start();
        waitForTitles(activity, "synced");
        View cell = row(activity, "synced");

        AbsListView list = listView(activity);
        list.getOnItemLongClickListener().onItemLongClick(list, cell, 0, ContentUris.parseId(uri));
        confirmDelete(activity);
        waitForTitles(activity);
        Cursor c = mContext.getContentResolver().query(uri, new String[] {"deleted"}, null, null,
                null);
        assertTrue(c.moveToFirst());
        // The row remains, with a deleted stamp above 0, and the list no longer shows it.
        assertTrue(c.getLong(0) > 0);
        c.close();
    }

    @Test
    public void job9_accountPickerShowsCountsSwitchesAndIsRemembered() throws Exception {
        // Local holds one note and "joe" holds two, which gives the counts shown.
        SyncNoteAccount evernote = TestNotes.addEvernoteAccount(mContext, "joe", "pw");
        TestNotes.insertNote(mContext, 1, "mine", "", null, 1);
        TestNotes.insertNote(mContext, evernote.getAccountID(), "theirs", "", null, 1);
        TestNotes.insertNote(mContext, evernote.getAccountID(), "ours", "", null, 1);
        NotesListActivity activity = start();
        waitForTitles(activity, "mine");

        ActionBar bar = activity.getActionBar();
        // A second account switches the action bar to the custom account picker.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) != 0);
        assertEquals("Notes (1)", text(bar.getCustomView(), R.id.spinner_line_1));
        bar.getCustomView().findViewById(R.id.account_spinner).performClick();
        // The picker's second entry is the Evernote account with its note count.
        assertEquals("joe (2)", markPopup().getItem(1));
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(1);
        waitForTitles(activity, "ours", "theirs");
        assertEquals("joe (2)", text(bar.getCustomView(), R.id.spinner_line_1));
        // Sync is enabled for the Evernote account, while job10 shows it disabled for Local.
        assertTrue(item(activity, R.id.menu_notes_list_activity_sync).isEnabled());

        mController.pause().stop().destroy();
        // setUp runs again before the new start, and the list still opens on joe's notes.
        setUp();
        waitForTitles(start(), "ours", "theirs");
    }

    @Test
    public void job10_settingsOpensAndSyncIsDisabledForLocal() throws Exception {
        NotesListActivity activity = start();
        waitFor(() -> activity.findViewById(R.id.empty_text_view).getVisibility() == View.VISIBLE);
        assertFalse(item(activity, R.id.menu_notes_list_activity_sync).isEnabled());
        menu(activity, R.id.menu_notes_list_activity_setting);
        assertEquals(NotesSettings.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void job11_resumeResetsUsnOfEvernoteNotesWithMissingFiles() throws Exception {
        int id = TestNotes.addEvernoteAccount(mContext, "joe", "pw").getAccountID();
        // The voice file named here is never created.
        String gone = Uri.fromFile(new File(AppFolderUtils.getVoiceFolder(false), "gone.3gp"))
                .toString();
        // noteWithUsn stores usn 5, so a reset to 0 can be seen.
        Uri missing = noteWithUsn(id, "voice_path", gone);
        Uri present = noteWithUsn(id, "voice_path",
                Uri.fromFile(appFile("voice/here.3gp")).toString());
        // A Local note pointing at the same missing file keeps its usn; only Evernote notes are
        // reset.
        Uri local = noteWithUsn(1, "voice_path", gone);
        NoteMetaInfo html = new NoteMetaInfo();
        html.setmHtmlBodyPathname(new File(AppFolderUtils.getXHtmlFolder(false), "gone.html")
                .getPath());
        // An Evernote note whose meta info names an HTML file that does not exist.
        Uri htmlMissing = noteWithUsn(id, "meta_info", html.toString());

        start();
        // The test waits for both missing-file notes to reach usn 0, then drains AsyncTask work so
        // that any change to the other two would already have happened.
        waitFor(() -> usn(missing) == 0 && usn(htmlMissing) == 0);
        drainAsyncTasks();
        assertEquals(5, usn(present));
        assertEquals(5, usn(local));
    }

    @Test
    public void job11_resumeRemovesEvernoteNotesWhenAppFolderIsGone() throws Exception {
        SyncNoteAccount evernote = TestNotes.addEvernoteAccount(mContext, "joe", "pw");
        TestNotes.insertNote(mContext, evernote.getAccountID(), "theirs", "", null, 1);
        TestNotes.insertNote(mContext, 1, "mine", "", null, 1);
        // Deleting the app's root folder on start leads to the Evernote notes being removed.
        deleteTree(new File(AppFolderUtils.getAppDataRootFolder(false)));

        waitForTitles(start(), "mine");
        // Only the Local note is left, both in the list and in the store.
        waitFor(() -> count(null) == 1);
        assertEquals(1, count("account_id=1"));
    }

    // ----------------------------- rules -----------------------------

    @Test
    public void searchMatchesPercentAndUnderscoreLiterally() throws Exception {
        // With "50%" as the query, a LIKE wildcard % would also match "50 cents off", and "a_"
        // with _ as a wildcard would also match "axb"; only the literal matches are listed.
        TestNotes.insertNote(mContext, 1, "50% off", "", null, 1);
        TestNotes.insertNote(mContext, 1, "50 cents off", "", null, 1);
        TestNotes.insertNote(mContext, 1, "a_b", "", null, 1);
        TestNotes.insertNote(mContext, 1, "axb", "", null, 1);
        NotesListActivity activity = start();
        waitForTitles(activity, "50 cents off", "50% off", "a_b", "axb");

        SearchView search = openSearch(activity);
        search.setQuery("50%", false);
        waitForTitles(activity, "50% off");
        search.setQuery("a_", false);
        waitForTitles(activity, "a_b");
    }

    @Test
    public void markAllAfterSearchWithNoMatchMarksNothing() throws Exception {
        TestNotes.insertNote(mContext, 1, "one", "", null, 1);
        TestNotes.insertNote(mContext, 1, "two", "", null, 1);
        NotesListActivity activity = start();
        waitForTitles(activity, "one", "two");
        // The search matches nothing, so Mark all has no shown notes to mark and the count reads
        // 0.
        openSearch(activity).setQuery("nothing like it", false);
        waitForTitles(activity);

        menu(activity, R.id.select);
        TextView count = (TextView) activity.findViewById(R.id.select_item_num);
        count.performClick();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        assertEquals("0 selected", count.getText().toString());
    }

    @Test
    public void sortIdsMapToOrdersAndUnknownIdFallsBackToStoredChoice() {
        // Ids 0 to 3 map to the four orders; -1 is unknown, so the stored choice 3 gives "modified
        // ASC".
        assertEquals("title COLLATE NOCASE ASC", Utils.mapNotesOrderToStringFromId(mContext, 0));
        assertEquals("title COLLATE NOCASE DESC", Utils.mapNotesOrderToStringFromId(mContext, 1));
        assertEquals("modified DESC", Utils.mapNotesOrderToStringFromId(mContext, 2));
        assertEquals("modified ASC", Utils.mapNotesOrderToStringFromId(mContext, 3));
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putInt(NotesListActivity.KEY_NOTES_SORT_ORDER, 3).commit();
        assertEquals("modified ASC", Utils.mapNotesOrderToStringFromId(mContext, -1));
    }

    @Test
    @Config(qualifiers = "ar-rEG")
    public void mirroredLocalePutsCountFirstForSyncedAccounts() throws Exception {
        SyncNoteAccount evernote = TestNotes.addEvernoteAccount(mContext, "joe", "pw");
        NoteSyncAccountManager.getInstance().setCurrentAccount(mContext, evernote);
        TestNotes.insertNote(mContext, evernote.getAccountID(), "theirs", "", null, 1);
        NotesListActivity activity = start();
        waitForTitles(activity, "theirs");

        View custom = activity.getActionBar().getCustomView();
        assertEquals("(1) joe", text(custom, R.id.spinner_line_1));
        custom.findViewById(R.id.account_spinner).performClick();
        assertEquals("Notes (0)", markPopup().getItem(0));
        assertEquals("(1) joe", markPopup().getItem(1));
    }

    @Test
    public void resumeCleansNothingWhileStorageIsNotMounted() throws Exception {
        SyncNoteAccount evernote = TestNotes.addEvernoteAccount(mContext, "joe", "pw");
        String gone = Uri.fromFile(new File(AppFolderUtils.getVoiceFolder(false), "gone.3gp"))
                .toString();
        Uri missing = noteWithUsn(evernote.getAccountID(), "voice_path", gone);
        // The root folder is gone and storage reads unmounted, yet the usn stays 5 and the note is
        // kept, so nothing is cleaned.
        deleteTree(new File(AppFolderUtils.getAppDataRootFolder(false)));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

        start();
        drainAsyncTasks();
        assertEquals(5, usn(missing));
        assertEquals(1, count(null));
    }

    // ----------------------------- helpers -----------------------------

    private NotesListActivity start() {
        // A plain ACTION_MAIN intent as the launcher sends it; setup runs create, start and
        // resume, then idle runs the posted work.
        mController = Robolectric.buildActivity(NotesListActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        idle();
        return mController.get();
    }

    /** Waits until the tasks queued so far on AsyncTask's serial executor have run. */
    private static void drainAsyncTasks() throws InterruptedException {
        // A one-element array lets the lambda set the flag; since SERIAL_EXECUTOR runs tasks in
        // order, the flag is set only after every earlier task has finished.
        final boolean[] done = new boolean[1];
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
        waitFor(() -> done[0]);
    }

    private static MenuItem item(NotesListActivity activity, int id) {
        return shadowOf(activity).getOptionsMenu().findItem(id);
    }

    /** Chooses a menu item as the action bar does (a collapsible one also expands). */
    private static void menu(NotesListActivity activity, int id) {
        // performIdentifierAction acts on the item as a tap does, expanding it if it is
        // collapsible, and idle then runs what the choice posted.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static SearchView openSearch(NotesListActivity activity) {
        menu(activity, R.id.menu_search);
        // After expanding, the item's action view is the SearchView.
        return (SearchView) item(activity, R.id.menu_search).getActionView();
    }

    private static ListAdapter markPopup() {
        // Adapter of the latest popup; item 0 is the first entry the popup shows.
        return ShadowListPopupWindow.getLatestListPopupWindow().getListView().getAdapter();
    }

    /** Presses the action mode's delete item, then the dialog's delete button. */
    private static void confirmDelete(NotesListActivity activity) {
        // The fragment's mActionMode field holds an object whose own mActionMode is the platform
        // ActionMode, and the delete item is pressed on its menu.
        Object actionMode = ReflectionHelpers.getField(fragment(activity), "mActionMode");
        ((android.view.ActionMode) ReflectionHelpers.getField(actionMode, "mActionMode"))
                .getMenu().performIdentifierAction(R.id.selectmode_option_delete, 0);
        // No idle follows the confirmation; callers wait for the new list through waitForTitles.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
    }

    /** The intent that the action mode's share item offers. */
    private static Intent shareIntent(NotesListActivity activity) throws Exception {
        // Obtains the ActivityChooserModel kept for the default share history file name and
        // returns the intent set on it.
        Object model = ReflectionHelpers.callStaticMethod(
                Class.forName("android.widget.ActivityChooserModel"), "get",
                ReflectionHelpers.ClassParameter.from(Context.class, activity),
                ReflectionHelpers.ClassParameter.from(String.class,
                        ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        return ReflectionHelpers.callInstanceMethod(model, "getIntent");
    }

    private static android.app.Fragment fragment(NotesListActivity activity) {
        // The grid and list fragments share one tag, so whichever is shown is the one found.
        return activity.getFragmentManager()
                .findFragmentByTag(NotesListActivity.NOTE_LIST_X_VIEW_FRAGMENT);
    }

    /** The grid or list, laid out in a tall window so that every note has its view. */
    private static AbsListView listView(NotesListActivity activity) {
        View root = activity.getWindow().getDecorView();
        // Measuring exactly at 480×2000 and laying out makes the list create a child for each
        // note, in the adapter's order.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 2000);
        View grid = activity.findViewById(R.id.note_list_grid_view_fragment_gridview);
        // The grid id is absent when the list fragment is shown, so the list falls back to
        // android.R.id.list.
        return (AbsListView) (grid != null ? grid : activity.findViewById(android.R.id.list));
    }

    private static List<String> titles(NotesListActivity activity) {
        List<String> titles = new ArrayList<String>();
        AbsListView list = listView(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Grid rows show their title in grid_item_title, and list rows in
            // list_item_summary_text.
            titles.add(text(row, row.findViewById(R.id.grid_item_title) != null
                    ? R.id.grid_item_title : R.id.list_item_summary_text));
        }
        return titles;
    }

    private static View row(NotesListActivity activity, String title) {
        // Looks up the child at the title's index, or returns null when no row has that title.
        int index = titles(activity).indexOf(title);
        return index < 0 ? null : listView(activity).getChildAt(index);
    }

    private static void waitForTitles(NotesListActivity activity, String... expected)
            throws InterruptedException {
        // A timed-out waitFor throws AssertionError, which is caught so that assertEquals can fail
        // with the expected and actual title lists in its message.
        try {
            waitFor(() -> titles(activity).equals(Arrays.asList(expected)));
        } catch (AssertionError e) {
            assertEquals(Arrays.asList(expected), titles(activity));
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    private static File appFile(String name) throws Exception {
        // Creates an empty file under the app root, making any missing parent folders first.
        File file = new File(AppFolderUtils.getAppDataRootFolder(true), name);
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        return file;
    }

    private static void deleteTree(File file) {
        // listFiles returns null for a plain file or a missing path, and then only the delete
        // runs.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }


    private Uri noteWithUsn(int accountId, String column, String value) {
        Uri uri = TestNotes.insertNote(mContext, accountId, "n", "", null, 1);
        // The column value and usn 5 are written in one update.
        update(uri, column, value, "usn", 5);
        return uri;
    }

    private static int usn(Uri uri) {
        // stored returns the column as text, which is parsed to an int.
        return Integer.parseInt(stored(uri, "usn"));
    }

    private int count(String where) {
        // A null where counts every row the provider returns for its content URI.
        Cursor c = mContext.getContentResolver().query(NoteProvider.CONTENT_URI,
                new String[] {"_id"}, where, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }
}
