/*
 * Writes what the note editor holds to the notes provider, and asks before an edit with changes
 * is thrown away. saveNote reads the editor's text, meta info, voice and background through
 * NoteEditorInterface and the doodle through DoodleEditorInterface, then inserts a new row under
 * the current account or updates the edited one, marking it dirty for the next sync. cancel shows
 * a confirm dialog when something changed; its yes removes the files this edit made that the
 * stored note does not hold, then runs the caller's CleanUpWhenDiscard.
 */
package com.sonyericsson.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;

import com.sonyericsson.notes.sync.NoteSyncAccountManager;

public class NoteSaveDelegate {

    /**
     * Called once an edit is discarded, to leave the editor.
     */
    public interface CleanUpWhenDiscard {
        public void onCleanUp();
    }

    /**
     * The doodle of the note being edited.
     */
    public interface DoodleEditorInterface {
        public Uri getDoodleUri();

        public boolean isEmptyDoodle();
    }

    /**
     * The note editor's content; getNoteUri is null for a note not stored yet.
     */
    public interface NoteEditorInterface {
        public Uri getNoteUri();

        public String getTitle();

        public String getBody();

        public String getMetaInfo();

        public Uri getVoiceUri();

        public Uri getBackgroundUri();
    }

    private final Activity mActivity;

    public NoteSaveDelegate(Activity activity) {
        mActivity = activity;
    }

    /**
     * Inserts the note when the editor has no note uri yet, with created and modified set to now,
     * deleted 0 and the current account's id; otherwise updates the editor's note uri. Either way
     * the row is marked dirty and sync_uid is left alone. Missing voice, background or doodle, and
     * an empty doodle, are stored as "".
     *
     * @return the note's uri, or null when the insert failed
     */
    public Uri saveNote(NoteEditorInterface editor, DoodleEditorInterface doodle) {
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("title", editor.getTitle());
        values.put("body", editor.getBody());
        values.put("meta_info", editor.getMetaInfo());
        Uri voiceUri = editor.getVoiceUri();
        values.put("voice_path", voiceUri == null ? "" : voiceUri.toString());
        Uri doodleUri = doodle.getDoodleUri();
        values.put("doodle_path",
                (doodleUri == null || doodle.isEmptyDoodle()) ? "" : doodleUri.toString());
        Uri backgroundUri = editor.getBackgroundUri();
        values.put("background", backgroundUri == null ? "" : backgroundUri.toString());
        values.put("modified", now);
        values.put("isdirty", 1);

        Uri noteUri = editor.getNoteUri();
        if (noteUri == null) {
            values.put("created", now);
            values.put("deleted", 0);
            values.put("account_id", NoteSyncAccountManager.getInstance()
                    .getCurrentAccount(mActivity).getAccountID());
            noteUri = mActivity.getContentResolver().insert(NoteProvider.CONTENT_URI, values);
        } else {
            mActivity.getContentResolver().update(noteUri, values, null, null);
        }
        if (noteUri != null) {
            NotesNotificationManager.showToast(mActivity,
                    NotesNotificationManager.NOTIF_INFO_NOTE_SAVE_SUCCESSFUL);
        }
        return noteUri;
    }

    /**
     * With nothing changed, cleanUp runs at once and null is returned. Otherwise the confirm
     * dialog is shown and returned. Its yes removes a voice clip recorded in this edit (one that
     * is not the note's original clip) and, for a new note, its doodle file, then runs cleanUp;
     * a clip deleted in this edit (deletedVoiceUri) is left to cleanUp. Its no keeps editing.
     */
    public AlertDialog cancel(final boolean isInsert, boolean noteChanged, final Uri voiceUri,
            final Uri doodleUri, Uri deletedVoiceUri, final Uri originalVoiceUri,
            final CleanUpWhenDiscard cleanUp) {
        if (!noteChanged) {
            cleanUp.onCleanUp();
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(
                R.string.notes_strings_editor_activity_edit_mode_fragment_cancel_confirm_dialog_title);
        builder.setMessage(
                R.string.notes_strings_editor_activity_edit_mode_fragment_cancel_confirm_dialog_message);
        builder.setNegativeButton(
                R.string.notes_strings_editor_activity_edit_mode_fragment_cancel_confirm_dialog_no,
                null);
        builder.setPositiveButton(
                R.string.notes_strings_editor_activity_edit_mode_fragment_cancel_confirm_dialog_yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (voiceUri != null && !voiceUri.equals(originalVoiceUri)) {
                            Utils.clearRes(mActivity, voiceUri);
                        }
                        if (isInsert && doodleUri != null) {
                            Utils.clearRes(mActivity, doodleUri);
                        }
                        cleanUp.onCleanUp();
                    }
                });
        return builder.show();
    }
}
