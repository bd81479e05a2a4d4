/*
 * Voice clips in the note editor, run as a user does: the voice item opens the record dialog,
 * its button records and stops, the voice bar plays, seeks and deletes, and Save or Cancel decide
 * what the note keeps. Robolectric stands in for the microphone, the player (every clip 5 s) and
 * the media store.
 */
package com.sonyericsson.notes;

import static com.sonyericsson.notes.TestNotes.idle;
import static com.sonyericsson.notes.TestNotes.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoteEditorVoiceTest {

    /**
     * Application context used to build every intent and to insert notes through TestNotes.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Controller of the activity built by the latest start call; it is replaced on each start, and
     * tests use it to pause and resume that same activity.
     */
    private ActivityController<NoteEditorActivity> mController;

    @Before
    public void setUp() {
        TestNotes.newProcess();
        // Recording is refused unless external storage reads as mounted;
        // recordingNeedsMountedStorage switches this off only after the editor has started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers block counts for the storage root, so a free-space lookup on it finds 100
        // available blocks rather than none.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
        // Every media source reports a 5000 ms length, which is why the voice bar's total reads
        // "00:05" and why the playback times below come out as they do.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    @Test
    public void recordedClipIsShownAndSavedWithTheNewNote() {
        // ACTION_INSERT with no data opens the editor on a new, unsaved note.
        NoteEditorActivity a = start(Intent.ACTION_INSERT, null);
        shadowOf(a).clickMenuItem(R.id.menu_notes_editor_activity_edit_mode_voice);
        // The voice item shows the record dialog, so the latest dialog is that one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = dialog.findViewById(R.id.record_button);
        // The first click starts recording, so the button's background becomes the stop drawable
        // and the state label reads "recording".
        button.performClick();
        assertEquals(R.drawable.voice_record_stop, background(button));
        assertEquals(a.getString(R.string.notes_strings_dlg_recording_txt),
                text(dialog, R.id.recording_state));
        // The time label shows whole seconds only once a real second has passed and the looper has
        // run the dialog's timer.
        waitOneRecordedSecond();
        assertEquals("00:01", text(dialog, R.id.recording_time));
        // The second click stops recording: the dialog closes, a success toast appears and the
        // clip is entered in the media store.
        button.performClick();

        assertFalse(dialog.isShowing());
        assertEquals(R.drawable.voice_record_start, background(button));
        assertEquals(a.getString(R.string.notes_strings_voice_toast_save_success_txt),
                ShadowToast.getTextOfLatestToast());
        // The clip's path is read back from the editor's insert into the media store audio table,
        // then checked as a file in the voice folder ending in ".amr".
        File clip = new File(recordedClip(a));
        assertTrue(clip.exists());
        assertEquals(new File(Environment.getExternalStorageDirectory(),
                "com.sonyericsson.notes/voice"), clip.getParentFile());
        assertTrue(clip.getName().endsWith(".amr"));
        // Once recording stops, the voice bar appears and shows the 5 s length that the player
        // reports.
        assertEquals(View.VISIBLE, a.findViewById(R.id.note_eidtor_bottom_voice_container).getVisibility());
        assertEquals("00:05", text(a, R.id.all_time));

        // Save finishes the activity, and the stored row's voice_path holds the clip as a file URI
        // string.
        a.findViewById(R.id.note_editor_activity_btn_save).performClick();
        assertTrue(a.isFinishing());
        Cursor c = a.getContentResolver().query(NoteProvider.CONTENT_URI,
                new String[] {"voice_path"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(Uri.fromFile(clip).toString(), c.getString(0));
        c.close();
    }

    @Test
    public void playPauseSeekAndLeavingTheScreenDriveTheVoiceBar() throws Exception {
        // A stored note with a clip opens in view state, where the delete button stays hidden; it
        // appears only after the editor switches to edit.
        NoteEditorActivity a = start(Intent.ACTION_VIEW, noteWithClip("T", "clip.amr"));
        View play = a.findViewById(R.id.playpause);
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
        assertEquals("00:05", text(a, R.id.all_time));
        assertEquals(View.GONE, a.findViewById(R.id.delete).getVisibility());

        // Play swaps the button's background to the pause drawable.
        play.performClick();
        assertEquals(R.drawable.voice_pause, background(play));
        // 2500 ms of looper time advance the player; the label shows whole seconds, so 2500 ms
        // reads "00:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("00:02", text(a, R.id.playing_time));
        assertTrue(bar.getProgress() > 0);

        // A tap three quarters along the seek bar moves playback to 3.75 s.
        long now = SystemClock.uptimeMillis();
        // x is the left padding plus 0.75 of the track width, so the seek lands at 0.75 × 5000 =
        // 3750 ms, which the label truncates to "00:03".
        float x = bar.getPaddingLeft()
                + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.75f;
        // A down and then an up at the same x make a single tap on the bar.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
        assertEquals("00:03", text(a, R.id.playing_time));

        // Pausing the activity pauses playback, so the button goes back to play and the progress
        // does not move during the next second.
        mController.pause();
        assertEquals(R.drawable.voice_play, background(play));
        int progress = bar.getProgress();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(progress, bar.getProgress());

        // Played to its end, the clip rewinds.
        mController.resume();
        // Playback starts again near 3750 ms, so 2 s more passes the 5000 ms end; the bar then
        // resets to 0 and the button shows play.
        play.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(R.drawable.voice_play, background(play));
        assertEquals("00:00", text(a, R.id.playing_time));
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void deletedClipLeavesTheBarAndTheSavedNote() throws Exception {
        Uri note = noteWithClip("T", "clip.amr");
        NoteEditorActivity a = start(Intent.ACTION_VIEW, note);
        // The doodle edit-mode item puts the editor into edit, where the voice bar's delete button
        // can be used.
        shadowOf(a).clickMenuItem(R.id.menu_notes_editor_activity_edit_mode_doodle);
        idle();
        View voiceBar = a.findViewById(R.id.note_eidtor_bottom_voice_container);

        // The click only asks for confirmation, so the bar stays visible until the dialog is
        // confirmed.
        a.findViewById(R.id.delete).performClick();
        assertEquals(View.VISIBLE, voiceBar.getVisibility());
        confirmLatestDialog();
        assertEquals(View.GONE, voiceBar.getVisibility());

        // Saving writes an empty voice_path, and the bar stays hidden afterwards.
        a.findViewById(R.id.note_editor_activity_btn_save).performClick();
        idle();
        assertEquals("", stored(note, "voice_path"));
        assertEquals(View.GONE, voiceBar.getVisibility());
    }

    @Test
    public void clipGoneWhileShownIsClearedFromThisNoteOnlyOnEdit() throws Exception {
        // The second note's title is the first note's row id written as text; the assertions check
        // that only the second note's voice_path is cleared.
        Uri other = noteWithClip("T", "clip.amr");
        Uri note = noteWithClip(String.valueOf(ContentUris.parseId(other)), "gone.amr");
        NoteEditorActivity a = start(Intent.ACTION_VIEW, note);
        // The clip file is removed after the note is already shown; switching to edit then finds
        // it missing and clears voice_path in the stored row.
        new File(AppFolderUtils.getVoiceFolder(true), "gone.amr").delete();
        shadowOf(a).clickMenuItem(R.id.menu_notes_editor_activity_edit_mode_doodle);
        idle();

        assertEquals("", stored(note, "voice_path"));
        // The other note still points at its own clip.amr.
        assertTrue(stored(other, "voice_path").endsWith("/clip.amr"));
    }

    @Test
    public void discardingANewNoteRemovesItsRecordedClip() {
        // A new note gets a one-second clip recorded, and the note is then cancelled.
        NoteEditorActivity a = start(Intent.ACTION_INSERT, null);
        shadowOf(a).clickMenuItem(R.id.menu_notes_editor_activity_edit_mode_voice);
        View button = ShadowDialog.getLatestDialog().findViewById(R.id.record_button);
        button.performClick();
        waitOneRecordedSecond();
        button.performClick();
        String clip = recordedClip(a);

        // Cancel asks first; confirming finishes the activity, removes the clip file, deletes its
        // media store entry and stores no note row.
        a.findViewById(R.id.note_editor_activity_btn_cancel).performClick();
        confirmLatestDialog();

        assertTrue(a.isFinishing());
        assertFalse(new File(clip).exists());
        List<ShadowContentResolver.DeleteStatement> deletes =
                shadowOf(a.getContentResolver()).getDeleteStatements();
        // The last delete sent to the resolver has the clip's path as its first selection
        // argument.
        assertEquals(clip, deletes.get(deletes.size() - 1).getSelectionArgs()[0]);
        Cursor c = a.getContentResolver().query(NoteProvider.CONTENT_URI, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void leavingTheScreenWhileRecordingInEditKeepsTheClip() {
        // An existing note without a clip is opened, and a clip is recorded in edit mode.
        Uri note = TestNotes.insertNote(mContext, 1, "T", "B", null, 1000L);
        NoteEditorActivity a = start(Intent.ACTION_VIEW, note);
        shadowOf(a).clickMenuItem(R.id.menu_notes_editor_activity_edit_mode_doodle);
        idle();
        shadowOf(a).clickMenuItem(R.id.menu_notes_editor_activity_edit_mode_voice);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.record_button).performClick();
        waitOneRecordedSecond();

        // Pausing while recording ends the recording: the dialog is gone, and the clip is attached
        // with its delete button visible.
        mController.pause().resume();
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.delete).getVisibility());
        a.findViewById(R.id.note_editor_activity_btn_save).performClick();
        idle();
        // Save stores the new clip's file URI on the existing note.
        assertEquals(Uri.fromFile(new File(recordedClip(a))).toString(), stored(note, "voice_path"));
    }

    @Test
    public void recordingNeedsMountedStorage() {
        NoteEditorActivity a = start(Intent.ACTION_INSERT, null);
        // Storage is unmounted after the editor has started, so the refusal happens at the record
        // click.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        shadowOf(a).clickMenuItem(R.id.menu_notes_editor_activity_edit_mode_voice);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = dialog.findViewById(R.id.record_button);
        // The click shows the connect-memory toast, the button keeps the start drawable and the
        // label keeps reading "record".
        button.performClick();

        assertEquals(a.getString(R.string.notes_strings_toast_connect_memory_txt),
                ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.voice_record_start, background(button));
        assertEquals(a.getString(R.string.notes_strings_dlg_record_txt),
                text(dialog, R.id.recording_state));
    }

    private NoteEditorActivity start(String action, Uri note) {
        // setup takes the activity through create, start and resume; idle then runs the work it
        // has queued before the test looks at it.
        mController = Robolectric.buildActivity(NoteEditorActivity.class,
                new Intent(action, note, mContext, NoteEditorActivity.class)).setup();
        idle();
        return mController.get();
    }

    /** A stored note whose voice_path names a clip file in the app's voice folder. */
    private Uri noteWithClip(String title, String name) throws Exception {
        // The true argument is passed as the editor tests use it; three bytes are enough for the
        // file to exist, since the player reports 5 s for any source.
        File clip = new File(AppFolderUtils.getVoiceFolder(true), name);
        Files.write(clip.toPath(), new byte[] {1, 2, 3});
        Uri note = TestNotes.insertNote(mContext, 1, title, "B", null, 1000L);
        // voice_path is stored as the file's URI.
        TestNotes.update(note, "voice_path", Uri.fromFile(clip));
        return note;
    }

    /** The recorder counts whole seconds of the real clock; the dialog's timer ticks on the looper. */
    private static void waitOneRecordedSecond() {
        try {
            // The sleep is longer than one second, so the recorder's whole-second count has
            // reached 1 even if the clock is slightly late.
            Thread.sleep(1100);
        } catch (InterruptedException e) {
            // An interrupted wait fails the test rather than letting it go on with less than a
            // second recorded.
            throw new AssertionError(e);
        }
        // A second of looper time lets the dialog's timer post its "00:01" update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The file path that the editor entered in the media store's audio table. */
    private static String recordedClip(Activity a) {
        // Returns the DATA column of the first insert into the external audio table, or null if no
        // clip was entered there.
        for (ShadowContentResolver.InsertStatement s
                : shadowOf(a.getContentResolver()).getInsertStatements()) {
            if (MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.equals(s.getUri())) {
                return s.getContentValues().getAsString(MediaStore.MediaColumns.DATA);
            }
        }
        return null;
    }

    /** Dialog buttons answer through the dialog's handler. */
    private static void confirmLatestDialog() {
        // The positive button is pressed, then idle runs the answer that the dialog posts to its
        // handler before the caller checks the result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        idle();
    }

    private static int background(View v) {
        // Gives the resource id the background was inflated from, for comparing with drawable ids
        // such as voice_record_stop.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    private static String text(Object screen, int id) {
        // The screen may be a Dialog or an Activity; any other type raises a ClassCastException.
        View v = screen instanceof Dialog ? ((Dialog) screen).findViewById(id)
                : ((Activity) screen).findViewById(id);
        return ((TextView) v).getText().toString();
    }
}
