/*
 * The note editor's jobs as a user runs them: NoteEditorActivity started with the intents the
 * notes list sends (ACTION_VIEW with the note's uri on a tap, ACTION_INSERT from the add item),
 * used through its views, menus and dialogs, and read back from the screen and the provider.
 * Then the rules the jobs rest on: the save's empty and unchanged branches, cancel's discard, and
 * the checklist statuses following the lines as they are typed and deleted.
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

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.TextView;

import com.sonyericsson.notes.components.NotesURLSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Each test sees external storage as mounted with 100 blocks, 50 of them free, and starts from a
 * fresh process.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteEditorActivityTest {

    /**
     * Meta info with the checklist shown, the first line ticked and the second not.
     */
    private static final String CHECKS = "{\"checkbox\":true,\"checks\":[true,false]}";

    /**
     * A stored background is this prefix plus a number; e.g. PREVIEW + "3" shows
     * notes_new_background_3.
     */
    private static final String PREVIEW = "com.sonyericsson.notes:drawable/notes_new_background_preview_";

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Kept so that tests can recreate the activity; mActivity is replaced on each start and
     * recreate.
     */
    private ActivityController<NoteEditorActivity> mController;

    private NoteEditorActivity mActivity;

    /**
     * Set by startList and read by gridTitle and openFromList.
     */
    private GridView mGrid;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 50);
        TestNotes.newProcess();
    }

    // ---- Jobs -------------------------------------------------------------------------------

    @Test
    public void viewShowsTitleChecklistBackgroundDoodleAndVoice() throws Exception {
        // Ticks beyond the lines (a pull from the server keeps them) are dropped.
        Uri note = TestNotes.insertNote(mContext, 1, "Shopping", "milk\nbread",
                "{\"checkbox\":true,\"checks\":[true,false,true,true]}", 1);
        // Background 3, a doodle file and a voice clip that lasts 65000 ms.
        update(note, "background", PREVIEW + "3", "doodle_path", file("d.png").toString(),
                "voice_path", voice("v.amr", 65000).toString());

        view(note);
        // The doodle appears after the start, so the test waits for it before checking the screen.
        waitFor(() -> find(R.id.note_editor_view_mode_fragment_doodle).isShown());

        assertEquals("Shopping", text(R.id.note_editor_view_mode_fragment_title));
        // The view shows a newline after the last line, while the stored body has none.
        assertEquals("milk\nbread\n", text(R.id.text_with_check_list_edit_text));
        ViewGroup checks = (ViewGroup) find(R.id.text_with_check_chk_list);
        assertTrue(checks.isShown());
        // Two lines give two boxes; the third and fourth ticks are not shown.
        assertEquals(2, checks.getChildCount());
        assertTrue(((CheckBox) checks.getChildAt(0)).isChecked());
        assertFalse(((CheckBox) checks.getChildAt(1)).isChecked());
        assertEquals(R.drawable.notes_new_background_3, shadowOf(
                find(R.id.note_eidtor_parent).getBackground()).getCreatedFromResId());
        assertTrue(find(R.id.note_eidtor_bottom_voice_container).isShown());
        // 65000 ms is 1 minute 5 seconds, shown as "01:05".
        assertEquals("01:05", text(R.id.all_time));
    }

    @Test
    public void viewOfMissingNoteReturnsToList() {
        // Inserted and deleted, so the uri points at no row.
        Uri note = TestNotes.insertNote(mContext, 1, "gone", "", null, 1);
        mContext.getContentResolver().delete(note, null, null);

        view(note);

        assertTrue(mActivity.isFinishing());
        assertEquals(NotesListActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());

        // Gone while shown: Edit, then a turn of the screen, also returns to the list.
        Uri shown = TestNotes.insertNote(mContext, 1, "shown", "", null, 1);
        view(shown);
        mContext.getContentResolver().delete(shown, null, null);
        // After the note is deleted, Edit and then a recreate both run into the missing row.
        edit();
        mActivity = mController.recreate().get();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void previousAndNextFollowTheListOrderAndFilter() {
        // The last argument is the modified time; body "x" matches the search below except for
        // "ab", and "other account" belongs to another account.
        TestNotes.insertNote(mContext, 1, "b", "x", null, 1);
        TestNotes.insertNote(mContext, 1, "a", "x", null, 2);
        TestNotes.insertNote(mContext, 1, "ab", "not matched", null, 3);
        TestNotes.insertNote(mContext, 2, "other account", "x", null, 4);
        TestNotes.insertNote(mContext, 1, "c", "x", null, 5);
        NotesListActivity list = startList();
        shadowOf(list).clickMenuItem(R.id.menu_search);
        ((SearchView) shadowOf(list).getOptionsMenu().findItem(R.id.menu_search).getActionView())
                .setQuery("x", false);
        // Of the five notes, only a, b and c match "x" under the current account.
        waitFor(() -> mGrid.getAdapter().getCount() == 3);

        openFromList(list, "b");
        View previous = find(R.id.note_editor_activity_btn_previous);
        View next = find(R.id.note_editor_activity_btn_next);
        // b is in the middle of the list, so both neighbours exist; next from b reaches c, the
        // last, and twice previous reaches a, the first.
        assertTrue(previous.isEnabled() && next.isEnabled());
        next.performClick();
        assertEquals("c", text(R.id.note_editor_view_mode_fragment_title));
        assertFalse(next.isEnabled());
        previous.performClick();
        previous.performClick();
        assertEquals("a", text(R.id.note_editor_view_mode_fragment_title));
        assertFalse(previous.isEnabled());
        assertTrue(next.isEnabled());
    }

    @Test
    public void tickingABoxInViewStoresItAtOnce() {
        Uri note = TestNotes.insertNote(mContext, 1, "t", "milk\nbread", CHECKS, 1);
        view(note);

        // A tick in view mode is written to meta_info with no Save.
        click(((ViewGroup) find(R.id.text_with_check_chk_list)).getChildAt(1));

        assertEquals("{\"checkbox\":true,\"checks\":[true,true]}", stored(note, "meta_info"));
    }

    @Test
    public void linkOpensThroughNotesUrlSpanAndStaysInView() {
        view(TestNotes.insertNote(mContext, 1, "t", "see http://example.com now", null, 1));
        TextView body = (TextView) find(R.id.text_with_check_list_edit_text);
        // The body's URL becomes exactly one NotesURLSpan.
        NotesURLSpan[] links = ((Spanned) body.getText()).getSpans(0, body.length(),
                NotesURLSpan.class);
        assertEquals(1, links.length);

        // A tap on a link runs the span, then the text's own click.
        links[0].onClick(body);
        click(body);

        // The link opened its uri and the screen stayed in view mode.
        assertEquals(Uri.parse("http://example.com"),
                shadowOf(mActivity).getNextStartedActivity().getData());
        assertTrue(editorFragment() instanceof NoteEditorViewModeFragment);

        // Starting the link's activity may cancel the text's click; the next tap still edits.
        links[0].onClick(body);
        long now = SystemClock.uptimeMillis();
        // A touch starts on the body before the tap.
        body.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        click(body);
        assertTrue(editorFragment() instanceof NoteEditorEditModeFragment);
    }

    @Test
    public void htmlBodyShowsInWebViewWithTitle() throws Exception {
        // An HTML body file on storage, read for the view instead of the plain body.
        File html = new File(Environment.getExternalStorageDirectory(), "n.html");
        try (FileOutputStream out = new FileOutputStream(html)) {
            out.write("<en-note>hello</en-note>".getBytes("UTF-8"));
        }
        view(TestNotes.insertNote(mContext, 1, "Synced", "hello", html(html.getPath()), 1));

        WebView web = (WebView) find(R.id.note_editor_view_mode_fragment_complex_view_board);
        assertTrue(web.isShown());
        // The loaded page carries the title as a centred h3 above the file's content.
        String shown = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(shown, shown.contains("<h3 align=\"center\">Synced</h3>"));
        assertTrue(shown, shown.contains("<en-note>hello"));

        // Turned, the screen shows the HTML body again.
        mActivity = mController.recreate().get();
        idle();
        web = (WebView) find(R.id.note_editor_view_mode_fragment_complex_view_board);
        assertTrue(web.isShown());
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<en-note>hello"));
    }

    @Test
    public void htmlBodyFileGoneAsksToSyncAgain() {
        // The meta info points at a file that does not exist.
        String gone = new File(Environment.getExternalStorageDirectory(), "gone.html").getPath();
        view(TestNotes.insertNote(mContext, 1, "Synced", "hello", html(gone), 1));

        assertEquals(mContext.getString(R.string.notes_strings_evernote_sync_again),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void shareOffersTheNoteTextVoiceAndDoodle() throws Exception {
        Uri doodle = file("d.png");
        Uri voice = voice("v.amr", 1000);
        Uri note = TestNotes.insertNote(mContext, 1, "Title", "line", null, 1);
        update(note, "doodle_path", doodle.toString(), "voice_path", voice.toString());
        view(note);

        // The share item's provider hands its intent to this model.
        Object model = ReflectionHelpers.callStaticMethod(
                Class.forName("android.widget.ActivityChooserModel"), "get",
                ClassParameter.from(Context.class, mActivity),
                ClassParameter.from(String.class, "share_history.xml"));
        Intent share = ReflectionHelpers.callInstanceMethod(model, "getIntent");

        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // Title and body joined by a newline.
        assertEquals("Title\nline", share.getStringExtra(Intent.EXTRA_TEXT));
        // The streams list the voice clip before the doodle.
        assertEquals(Arrays.asList(voice, doodle),
                share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteAsksThenDeletesAndReturnsToList() {
        Uri note = TestNotes.insertNote(mContext, 1, "t", "", null, 1);
        view(note);

        shadowOf(mActivity).clickMenuItem(R.id.menu_notes_editor_activity_view_mode_delete);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The positive button confirms the delete.
        answer(DialogInterface.BUTTON_POSITIVE);

        assertNull(stored(note, "title"));
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void editSavesChangesAndShowsThemInView() {
        Uri note = TestNotes.insertNote(mContext, 1, "old", "one", null, 1);
        view(note);

        edit();
        assertEquals("old", text(R.id.note_editor_edit_mode_fragment_edt_title));
        // Replaces "old" with "new" in the title, then adds a second line to the body.
        type(R.id.note_editor_edit_mode_fragment_edt_title).replace(0, 3, "new");
        type(R.id.text_with_check_list_edit_text).append("\ntwo");
        click(find(R.id.note_editor_activity_btn_save));

        assertTrue(editorFragment() instanceof NoteEditorViewModeFragment);
        assertEquals("new", text(R.id.note_editor_view_mode_fragment_title));
        // The view adds a newline after the last line; the stored body is "one\ntwo".
        assertEquals("one\ntwo\n", text(R.id.text_with_check_list_edit_text));
        assertEquals("new", stored(note, "title"));
        assertEquals("one\ntwo", stored(note, "body"));
        assertEquals(mContext.getString(R.string.notes_strings_note_toast_save_success_txt),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void touchingTheTitleOrTappingTheBodyEntersEdit() {
        view(TestNotes.insertNote(mContext, 1, "old", "one", null, 1));
        long now = SystemClock.uptimeMillis();
        // A bare touch down on the title is enough to enter edit mode.
        find(R.id.note_editor_view_mode_fragment_title).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle();
        assertTrue(editorFragment() instanceof NoteEditorEditModeFragment);

        click(find(R.id.note_editor_activity_btn_cancel));
        // After cancel, a tap on the body enters edit; there the body shows "one", without the
        // newline the view adds.
        click(find(R.id.text_with_check_list_edit_text));
        assertTrue(editorFragment() instanceof NoteEditorEditModeFragment);
        assertEquals("one", text(R.id.text_with_check_list_edit_text));
    }

    @Test
    public void insertStoresTheNewNoteUnderTheCurrentAccount() {
        // A lower bound for the stored created and modified times.
        long before = System.currentTimeMillis();
        insert();
        type(R.id.note_editor_edit_mode_fragment_edt_title).append("New");
        type(R.id.text_with_check_list_edit_text).append("x\ny");
        // Turns the checklist on; the two lines get two unticked boxes.
        shadowOf(mActivity).clickMenuItem(
                R.id.menu_notes_editor_activity_edit_mode_toggle_check_list);
        click(find(R.id.note_editor_activity_btn_save));

        // After saving, an inserted note finishes the editor instead of switching to view mode.
        assertTrue(mActivity.isFinishing());
        Cursor c = firstNote("title", "body", "meta_info", "account_id", "created", "modified",
                "isdirty", "deleted");
        assertEquals("New", c.getString(0));
        assertEquals("x\ny", c.getString(1));
        assertEquals("{\"checkbox\":true,\"checks\":[false,false]}", c.getString(2));
        // The new note is stored under account 1 and marked dirty, not deleted.
        assertEquals(1, c.getInt(3));
        assertTrue(c.getLong(4) >= before && c.getLong(5) >= before);
        assertEquals(1, c.getInt(6));
        assertEquals(0, c.getInt(7));
        c.close();
        startList();
        assertEquals("New", gridTitle(0));
    }

    @Test
    public void backWithChangesAsksAndDiscardKeepsTheStoredNote() {
        Uri note = TestNotes.insertNote(mContext, 1, "old", "one", null, 1);
        view(note);
        edit();
        // An unsaved change, "old" to "older", so Back must ask.
        type(R.id.note_editor_edit_mode_fragment_edt_title).append("er");

        mActivity.onBackPressed();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The positive button discards the change and returns to view mode.
        answer(DialogInterface.BUTTON_POSITIVE);

        assertTrue(editorFragment() instanceof NoteEditorViewModeFragment);
        assertEquals("old", text(R.id.note_editor_view_mode_fragment_title));
        assertEquals("old", stored(note, "title"));
    }

    @Test
    public void checklistShowsOnFlingAndMenuAndFollowsItsLines() {
        // The checklist is saved as hidden, so edit mode starts without it.
        Uri note = TestNotes.insertNote(mContext, 1, "t", "a\nb",
                "{\"checkbox\":false,\"checks\":[false,true]}", 1);
        view(note);
        edit();
        ViewGroup checks = (ViewGroup) find(R.id.text_with_check_chk_list);
        assertFalse(checks.isShown());
        // A fling from x 50 to 300 shows the checklist, one the other way hides it.
        fling(50, 300);
        assertTrue(checks.isShown());
        fling(300, 50);
        assertFalse(checks.isShown());
        shadowOf(mActivity).clickMenuItem(
                R.id.menu_notes_editor_activity_edit_mode_toggle_check_list);
        assertTrue(checks.isShown());

        Editable body = type(R.id.text_with_check_list_edit_text);
        // Inserting "new\n" at the top gives three lines; b's tick moves with it from the second
        // box to the third.
        body.insert(0, "new\n");
        assertEquals(3, checks.getChildCount());
        assertTrue(((CheckBox) checks.getChildAt(2)).isChecked());
        // In "new\na\nb", chars 3 to 5 are "\na", so a goes and b's tick moves back to the second
        // box.
        body.delete(3, 5);
        assertEquals("new\nb", body.toString());
        assertEquals(2, checks.getChildCount());
        assertTrue(((CheckBox) checks.getChildAt(1)).isChecked());
        click(find(R.id.note_editor_activity_btn_save));

        assertEquals("new\nb", stored(note, "body"));
        // Saved as shown, with b's tick kept.
        assertEquals("{\"checkbox\":true,\"checks\":[false,true]}", stored(note, "meta_info"));
    }

    @Test
    public void pickedBackgroundShowsAtOnceAndIsStored() {
        Uri note = TestNotes.insertNote(mContext, 1, "t", "x", null, 1);
        view(note);
        edit();

        // The colour menu adds a row of backgrounds as the last child of the content area.
        shadowOf(mActivity).clickMenuItem(R.id.menu_notes_editor_activity_edit_mode_change_color);
        ViewGroup content = (ViewGroup) find(R.id.note_editor_activity_content_fragment_place_holder);
        GridView row = (GridView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(7, row.getAdapter().getCount());
        // Position 4 picks background 5: it shows at once and is stored as PREVIEW + "5" on Save.
        row.performItemClick(null, 4, 4);
        assertEquals(R.drawable.notes_new_background_5, shadowOf(
                find(R.id.note_eidtor_parent).getBackground()).getCreatedFromResId());
        click(find(R.id.note_editor_activity_btn_save));

        assertEquals(PREVIEW + "5", stored(note, "background"));
        assertTrue(editorFragment() instanceof NoteEditorViewModeFragment);
        assertEquals(R.drawable.notes_new_background_5, shadowOf(
                find(R.id.note_eidtor_parent).getBackground()).getCreatedFromResId());
    }

    // ---- Rules the jobs rest on -------------------------------------------------------------

    @Test
    public void saveWithNothingChangedSaysSoAndStoresNothing() {
        Uri note = TestNotes.insertNote(mContext, 1, "same", "body", null, 1);
        view(note);
        edit();

        click(find(R.id.note_editor_activity_btn_save));

        assertEquals(mContext.getString(R.string.notes_strings_toast_save_unchanged_note),
                ShadowToast.getTextOfLatestToast());
        // The modified time is still the 1 given at insert, so nothing was written.
        assertEquals("1", stored(note, "modified"));
        assertTrue(editorFragment() instanceof NoteEditorViewModeFragment);
    }

    @Test
    public void saveOfAnEmptyNoteSaysItIsEmptyAndStoresNothing() {
        insert();
        // A title of spaces alone still counts as empty.
        type(R.id.note_editor_edit_mode_fragment_edt_title).append("  ");

        click(find(R.id.note_editor_activity_btn_save));

        assertEquals(mContext.getString(R.string.notes_strings_toast_save_empty_note),
                ShadowToast.getTextOfLatestToast());
        assertTrue(mActivity.isFinishing());
        assertEquals(0, count());
    }

    @Test
    public void cancelWithNothingChangedLeavesAtOnce() {
        view(TestNotes.insertNote(mContext, 1, "t", "x", null, 1));
        edit();
        click(find(R.id.note_editor_activity_btn_cancel));
        // With nothing changed no dialog is shown and the screen returns to view mode.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(editorFragment() instanceof NoteEditorViewModeFragment);

        // An insert with nothing typed also leaves on Back without asking.
        insert();
        mActivity.onBackPressed();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void cancelledInsertKeepsEditingOnNoAndStoresNothingOnYes() {
        insert();
        type(R.id.note_editor_edit_mode_fragment_edt_title).append("draft");

        click(find(R.id.note_editor_activity_btn_cancel));
        // No keeps the editor open; Yes on the second cancel discards the draft.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(mActivity.isFinishing());
        click(find(R.id.note_editor_activity_btn_cancel));
        answer(DialogInterface.BUTTON_POSITIVE);

        assertTrue(mActivity.isFinishing());
        assertEquals(0, count());
    }

    @Test
    public void checklistStatusesFollowLinesTypedAndDeletedAtOnce() {
        insert();
        shadowOf(mActivity).clickMenuItem(
                R.id.menu_notes_editor_activity_edit_mode_toggle_check_list);
        Editable body = type(R.id.text_with_check_list_edit_text);
        ViewGroup checks = (ViewGroup) find(R.id.text_with_check_chk_list);
        // Four lines give four boxes; the fourth box, d's, is ticked.
        body.append("a\nb\nc\nd");
        click(checks.getChildAt(3));
        // In "a\nb\nc\nd", chars 1 to 5 are "\nb\nc", leaving two lines; d's tick moves to the
        // second box, stored as [false,true].
        body.delete(1, 5);
        assertEquals("a\nd", body.toString());
        assertEquals(2, checks.getChildCount());
        click(find(R.id.note_editor_activity_btn_save));

        assertEquals("{\"checkbox\":true,\"checks\":[false,true]}",
                firstNote("meta_info").getString(0));
    }

    // ---- Helpers ------------------------------------------------------------------------------

    private void view(Uri note) {
        // ACTION_VIEW with the note's uri, as the list sends on a tap; insert sends ACTION_INSERT
        // with no data.
        start(new Intent(Intent.ACTION_VIEW, note, mContext, NoteEditorActivity.class));
    }

    private void insert() {
        start(new Intent(Intent.ACTION_INSERT, null, mContext, NoteEditorActivity.class));
    }

    private void start(Intent intent) {
        // setup takes the activity through create, start and resume; idle then runs what that
        // posted.
        mController = Robolectric.buildActivity(NoteEditorActivity.class, intent).setup();
        mActivity = mController.get();
        idle();
    }

    private void edit() {
        // Enters edit mode from the view's menu.
        shadowOf(mActivity).clickMenuItem(R.id.menu_notes_editor_activity_edit_mode_doodle);
        idle();
    }

    private NotesListActivity startList() {
        NotesListActivity list = Robolectric.buildActivity(NotesListActivity.class).setup().get();
        mGrid = (GridView) list.findViewById(R.id.note_list_grid_view_fragment_gridview);
        // The list loads its notes after setup, so this waits until the grid has rows.
        waitFor(() -> mGrid.getAdapter() != null && mGrid.getAdapter().getCount() > 0);
        return list;
    }

    private String gridTitle(int position) {
        // The adapter's item is its cursor, moved to that row.
        Cursor c = (Cursor) mGrid.getAdapter().getItem(position);
        return c.getString(c.getColumnIndex("title"));
    }

    /** Taps the list's cell of the note with this title and starts the editor it asks for. */
    private void openFromList(NotesListActivity list, String title) {
        for (int i = 0; i < mGrid.getAdapter().getCount(); i++) {
            if (title.equals(gridTitle(i))) {
                // Taps the cell with its row id, as a user's tap would.
                mGrid.performItemClick(null, i, mGrid.getAdapter().getItemId(i));
            }
        }
        // The list's tap only records the intent it started; the test starts the editor with it.
        start(shadowOf(list).getNextStartedActivity());
        // The view fragment reads the list's ids on a pool thread.
        final Fragment view = editorFragment();
        waitFor(() -> !ReflectionHelpers.<List<?>>getField(view, "mIds").isEmpty());
    }

    private void fling(float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // A horizontal drag at y 200 over 40 ms; its direction picks show or hide.
        mActivity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        mActivity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE,
                (fromX + toX) / 2, 200, 0));
        mActivity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 200, 0));
        idle();
    }

    private void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private Fragment editorFragment() {
        // Edit mode and view mode fragments are both found under this one tag.
        return mActivity.getFragmentManager().findFragmentByTag(
                NoteEditorActivity.NOTE_EDITOR_X_VIEW_FRAGMENT);
    }

    private View find(int id) {
        return mActivity.findViewById(id);
    }

    private Editable type(int id) {
        return ((TextView) find(id)).getEditableText();
    }

    private String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    private static void click(View view) {
        view.performClick();
        idle();
    }

    private static String html(String path) {
        // Meta info that points the note at an HTML body file.
        NoteMetaInfo meta = new NoteMetaInfo();
        meta.setmHtmlBodyPathname(path);
        return meta.toString();
    }

    private static Uri file(String name) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        // Creates the parent folders, then writes three bytes.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[] {1, 2, 3});
        }
        return Uri.fromFile(f);
    }

    /** A voice clip file that the media player knows to last this long. */
    private Uri voice(String name, int millis) throws Exception {
        Uri uri = file(name);
        // Registers the duration for this uri's data source, so the media player reports it for
        // the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mContext, uri),
                new ShadowMediaPlayer.MediaInfo(millis, 0));
        return uri;
    }


    private Cursor firstNote(String... columns) {
        // No sort order is given, so callers use this only where the first row is the one they
        // need; the caller closes the cursor.
        Cursor c = mContext.getContentResolver().query(NoteProvider.CONTENT_URI, columns, null,
                null, null);
        assertTrue(c.moveToFirst());
        return c;
    }

    private int count() {
        // The number of rows in the provider, over all accounts.
        Cursor c = mContext.getContentResolver().query(NoteProvider.CONTENT_URI, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
