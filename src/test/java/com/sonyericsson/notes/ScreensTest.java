/*
 * Every screen of the app opens through the intent the app itself uses and shows its main views,
 * of the types the code casts them to.
 */
package com.sonyericsson.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.sonyericsson.notes.components.GridItem;
import com.sonyericsson.notes.components.LinedEditText;
import com.sonyericsson.notes.components.TextWithCheckList;
import com.sonyericsson.notes.doodle.DoodleActivity;
import com.sonyericsson.notes.doodle.view.PaintView;
import com.sonyericsson.notes.sync.NoteAccountEditorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Each test starts a screen with the intent its caller builds and checks the views by id against
 * the types the app's code expects. A wrong type shows up as a failed instanceof check or as a
 * ClassCastException in text().
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestNotes.newProcess();
    }

    @Test
    public void listOpensInGridView() {
        // Exactly one note is inserted, which matches the count that firstRow() asserts.
        TestNotes.insertNote(mContext, 1, "Shopping", "milk", null, System.currentTimeMillis());
        Activity list = startList();

        // With no stored view state, the list shows the grid.
        GridView grid = (GridView) list.findViewById(R.id.note_list_grid_view_fragment_gridview);
        View cell = firstRow(grid);
        assertTrue(cell.findViewById(R.id.grid_item_main_layout) instanceof RelativeLayout);
        assertEquals("Shopping", text(cell, R.id.grid_item_title));
        assertTrue(cell.findViewById(R.id.grid_item) instanceof GridItem);
        assertTrue(cell.findViewById(R.id.grid_item_voice_flag) instanceof ImageView);
        assertTrue(cell.findViewById(R.id.grid_item_doodle_thumbnail_image) instanceof ImageView);
        assertTrue(cell.findViewById(R.id.textwithoutChk) instanceof TextView);
        // The empty-list text is hidden because one note exists.
        assertEquals(View.GONE, list.findViewById(R.id.empty_text_view).getVisibility());
        // The spinner text sits in the action bar's custom view, not in the activity layout.
        assertTrue(list.getActionBar().getCustomView().findViewById(R.id.spinner_line_1)
                instanceof TextView);
    }

    @Test
    public void listOpensInListViewFromStoredPreference() {
        // Storing the list-view state under "notes_view_state" makes the list start in ListView
        // mode, so the grid's id is absent.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putInt("notes_view_state", NotesListActivity.NOTES_VIEW_STATE_LISTVIEW).commit();
        TestNotes.insertNote(mContext, 1, "Shopping", "milk", null, System.currentTimeMillis());
        Activity list = startList();

        assertEquals(null, list.findViewById(R.id.note_list_grid_view_fragment_gridview));
        ListView listView = (ListView) list.findViewById(android.R.id.list);
        View row = firstRow(listView);
        assertEquals("Shopping", text(row, R.id.list_item_summary_text));
        assertTrue(row.findViewById(R.id.list_item_date) instanceof TextView);
        assertTrue(row.findViewById(R.id.list_item_checkbox) instanceof CheckBox);
        assertTrue(row.findViewById(R.id.list_item_voice_flag) instanceof ImageView);
    }

    @Test
    public void editorOpensStoredNoteInViewState() {
        // The note's id is parsed from the inserted URI and appended to NoteProvider.CONTENT_URI,
        // giving the same URI form a tapped row sends.
        Uri note = TestNotes.insertNote(mContext, 1, "Shopping", "milk", null,
                System.currentTimeMillis());
        // As NotesListGridViewFragment/NotesListListViewFragment send it when a note is tapped.
        Intent view = new Intent(Intent.ACTION_VIEW,
                ContentUris.withAppendedId(NoteProvider.CONTENT_URI, ContentUris.parseId(note)),
                mContext, NoteEditorActivity.class);
        Activity editor = start(NoteEditorActivity.class, view);

        // Opening an existing note with ACTION_VIEW shows the view-mode fragment, whose title
        // comes from the stored note.
        assertEquals("Shopping",
                text(editor.getWindow().getDecorView(), R.id.note_editor_view_mode_fragment_title));
        assertTrue(editor.findViewById(R.id.note_editor_view_mode_fragment_body_with_checkbox)
                instanceof TextWithCheckList);
        assertTrue(editor.findViewById(R.id.note_editor_view_mode_fragment_complex_view_board)
                instanceof WebView);
        assertTrue(editor.findViewById(R.id.note_editor_view_normal_note) instanceof ScrollView);
        assertTrue(editor.findViewById(R.id.note_editor_activity_btn_previous) instanceof ImageButton);
        // In view mode the three-button bar is shown, and the share item carries an action
        // provider.
        assertEquals(View.VISIBLE,
                editor.findViewById(R.id.note_editor_activity_three_bottom_buttons).getVisibility());
        assertNotNull(shadowOf(editor).getOptionsMenu()
                .findItem(R.id.selectmode_option_share).getActionProvider());
    }

    @Test
    public void editorOpensForInsert() {
        // As the list's add item sends it.
        Activity editor = start(NoteEditorActivity.class,
                new Intent(Intent.ACTION_INSERT, null, mContext, NoteEditorActivity.class));

        assertTrue(editor.findViewById(R.id.note_editor_activity_content_fragment_place_holder)
                instanceof FrameLayout);
        assertTrue(editor.findViewById(R.id.note_editor_edit_mode_fragment_edt_title)
                instanceof LinedEditText);
        assertTrue(editor.findViewById(R.id.note_editor_edit_mode_fragment_edt_body_with_checkbox)
                instanceof TextWithCheckList);
        assertTrue(editor.findViewById(R.id.text_with_check_list_edit_text) instanceof LinedEditText);
        assertTrue(editor.findViewById(R.id.note_editor_activity_btn_save) instanceof Button);
        assertEquals(View.VISIBLE,
                editor.findViewById(R.id.note_editor_activity_bottom_buttons).getVisibility());
        assertNotNull(shadowOf(editor).getOptionsMenu()
                .findItem(R.id.menu_notes_editor_activity_edit_mode_voice));
    }

    @Test
    public void settingsOpen() {
        // As the list's settings item sends it.
        PreferenceActivity settings = (PreferenceActivity) start(NotesSettings.class,
                new Intent(mContext, NotesSettings.class));

        // The account row carries an intent, and the interval's summary matches its currently
        // chosen entry.
        assertNotNull(settings.findPreference("preferences_sync_and_account_setting").getIntent());
        assertTrue(settings.findPreference("preferences_auto_upload_setting")
                instanceof SwitchPreference);
        ListPreference interval = (ListPreference) settings.findPreference(
                "preferences_auto_sync_setting");
        assertEquals(interval.getEntry(), interval.getSummary());
    }

    @Test
    public void doodleScreenOpensForAFile() throws Exception {
        // Its callers are other apps.
        assertTrue(mContext.getPackageManager().getActivityInfo(
                new ComponentName(mContext, DoodleActivity.class), 0).exported);
        // The data is a file URI in the cache directory that is never created, together with the
        // caller-id extra that CALLER_MESSAGE names.
        Intent intent = new Intent(mContext, DoodleActivity.class)
                .setData(Uri.fromFile(new File(mContext.getCacheDir(), "doodle.png")))
                .putExtra(DoodleActivity.FLAG_CALLER_ID, DoodleActivity.CALLER_MESSAGE);
        Activity doodle = start(DoodleActivity.class, intent);

        assertTrue(doodle.findViewById(R.id.paintview) instanceof PaintView);
        assertTrue(doodle.findViewById(R.id.top_buttons) instanceof RelativeLayout);
        assertTrue(doodle.findViewById(R.id.brush) instanceof Button);
        assertTrue(doodle.findViewById(R.id.paint_property_gridview) instanceof TableLayout);
        assertTrue(doodle.findViewById(R.id.notes_activity_notes_fragment) instanceof LinearLayout);
        assertTrue(doodle.findViewById(R.id.save) instanceof Button);
        assertEquals(mContext.getString(R.string.notes_strings_actionbar_doodle_txt),
                doodle.getActionBar().getTitle());
    }

    @Test
    public void accountEditorOpens() {
        // As NoteAuthenticatorService.addAccount builds it (there with the authenticator response).
        Activity editor = start(NoteAccountEditorActivity.class,
                new Intent(mContext, NoteAccountEditorActivity.class));

        assertTrue(editor.findViewById(R.id.edit_serveruser) instanceof EditText);
        assertTrue(editor.findViewById(R.id.edit_serverpassword) instanceof EditText);
        assertTrue(text(editor.getWindow().getDecorView(), R.id.edit_server_register).length() > 0);
        assertTrue(editor.findViewById(R.id.button_done).isEnabled());
    }

    private Activity startList() {
        // A launcher intent, the same as the home screen sends.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(mContext, NotesListActivity.class);
        return start(NotesListActivity.class, main);
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Idling after setup() runs the main-thread work that the screen posted while starting.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Waits (up to 10 s) for the list's loader to fill the adapter, then lays out its first row. */
    private static View firstRow(android.widget.AbsListView list) {
        // Tries at most 100 rounds of 100 ms each. Every round idles the main looper, so that
        // loader results posted back to it reach the adapter. The loop stops early once the
        // adapter exists and has items. If it is still empty after the loop, the count check below
        // fails.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // The interrupt is rethrown unchecked, so callers need not declare it.
                throw new RuntimeException(e);
            }
        }
        assertEquals(1, list.getAdapter().getCount());
        // The list is never attached to a real display. Measuring and laying it out at a fixed 480
        // by 800 makes it create its row views; without this, getChildAt(0) would have no child to
        // return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return ((ViewGroup) list).getChildAt(0);
    }

    private static String text(View root, int id) {
        // The cast means text() also checks that the view is a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
