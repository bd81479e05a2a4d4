/*
 * Shows one note in a view, edit or insert state, swapping a view-mode or an edit-mode fragment
 * under one shared tag and layering an optional doodle fragment in the same placeholder. The state
 * comes from the launch intent action or the saved bundle, and it decides the action bar title,
 * the options menu item, the bottom button row and what Save, Cancel and Back do. Saving a changed
 * doodle is asynchronous: the doodle fragment saves first and reports to onContentSaved, which
 * then saves the note text and leaves edit mode. Voice notes are recorded through a Recorder
 * inside a dialog and played back with a MediaPlayer passed to initMedia, with two Handler loops
 * refreshing the record timer and the playback seek bar.
 */
package com.sonyericsson.notes;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.notes.components.HorizontolGestureDetector;
import com.sonyericsson.notes.doodle.DoodleViewFragment;
import com.sonyericsson.notes.event.FileContentChangeEvent;
import com.sonyericsson.notes.event.GlobalEventCenter;
import com.sonyericsson.notes.recorder.Recorder;

import java.io.File;

/**
 * Most public methods here are callbacks: the fragments call the view and edit mode actions, the
 * Recorder reports state changes and errors, NoteSaveDelegate reads doodle details through the
 * editor interface, and the doodle fragment delivers its save result.
 */
public class NoteEditorActivity extends Activity implements ViewModeActions, EditModeActions,
        Recorder.OnStateChangedListener, NoteSaveDelegate.DoodleEditorInterface,
        NoteContentSaveResultListener {
    private static final String TAG = NoteEditorActivity.class.getSimpleName();

    /**
     * State values.
     */
    private static final int STATE_EDIT = 0;
    /**
     * mState always holds one of these three values; onCreate treats a restored value above
     * STATE_INSERT as STATE_VIEW, so the order of these numbers matters.
     */
    private static final int STATE_VIEW = 1;
    private static final int STATE_INSERT = 2;

    /**
     * Mode values for doodle.
     */
    public static final int DOODLE_SHOW_FLAG_VISIBLE = 0;
    /**
     * VISIBLE puts the doodle fragment on top for drawing, INVISIBLE keeps it attached beneath the
     * edit fragment with its top buttons hidden, and GONE removes it; showDoodleEditor carries out
     * these moves.
     */
    public static final int DOODLE_SHOW_FLAG_INVISIBLE = 1;
    public static final int DOODLE_SHOW_FLAG_GONE = 2;

    /**
     * KEY for saving state flag.
     */
    private static final String KEY_STATE = "MODE_STATE";
    /**
     * Both values are written in onSaveInstanceState and read in onCreate; the doodle flag is
     * restored only when the restored state is not view mode and an edit fragment is found under
     * the shared tag.
     */
    private static final String KEY_DOODLE_STATE = "MODE_DOODLE_STATE";

    /**
     * Debug flag.
     */
    private static final boolean DEBUG = false;

    /**
     * Tag definition for outer Fragments used in this activity.
     */
    public static final String NOTE_EDITOR_X_VIEW_FRAGMENT = "NoteEditorXViewFragment";
    /**
     * The X-view tag is shared by the view-mode and the edit-mode fragment, so every lookup checks
     * the type with instanceof before casting; the doodle tag names the DoodleViewFragment stacked
     * in the same placeholder.
     */
    public static final String NOTE_EDITOR_DOODLE_VIEW_FRAGMENT = "NoteEditorDoodleFragment";

    /**
     * Intent extra name used by functional tests.
     */
    public static final String FUNCTIONAL_TEST_FLAG = "FunctionalTestFlag";

    /**
     * Current doodle activated state.
     */
    private int mDoodleShowFlag = DOODLE_SHOW_FLAG_GONE;

    /**
     * state and count for activity instances.
     */
    private int mState;
    private static int sCreatCount = 0;

    /**
     * Built only when an edit fragment is shown and set to null when doneEdit returns to view
     * mode, which is why dispatchTouchEvent checks it for null.
     */
    private GestureDetector mGestureDetector;
    private HorizontolGestureDetector mGestureDetectorListener;

    /**
     * Comes from the intent data; its last path segment is used as the row _id when onCreate looks
     * up the doodle path.
     */
    private Uri mNoteUri;
    /**
     * Parsed from the note row's doodle_path column, null when that column is empty, and replaced
     * by updateDoodle after a doodle save; a non-null value means the note already has a doodle in
     * the Save and Cancel change checks.
     */
    private Uri mDoodleUri;

    /**
     * The first row holds Save and Cancel for edit and insert, the second holds previous and next
     * for view mode; showBottomButtons shows exactly one of them for a known state.
     */
    private LinearLayout mBottomButtonsLayout;
    private LinearLayout mBottomViewButtonsLayout;

    /**
     * private for voice record.
     */
    private MediaPlayer mMediaPlayer = null;
    /**
     * These voice widget references are looked up in addVoiceRecord after the voice bar is shown
     * and set back to null by removeVoiceRecord, so each handler checks the ones it touches for
     * null.
     */
    private SeekBar mSeekBar = null;
    private ImageButton mPlayButton = null;
    private ImageButton mDeleteButton = null;
    private TextView mPlayingTime = null;
    private TextView mAllTime = null;
    private ImageButton mRecordButton = null;

    /**
     * The record dialog is built once in createRecordDialog; mRecording is true from a start on
     * the record button until the stop button, the Back key, onPause, the time limit or an error
     * clears it.
     */
    private Dialog mRecordDialog = null;
    private AlertDialog mDeleteDialog = null;
    private boolean mRecording = false;
    /**
     * Prompt and elapsed-time labels inside the record dialog, found in createRecordDialog.
     */
    private TextView mStateText;
    private TextView mTimerText;
    /**
     * Start and stop icons for the record button, loaded once in onCreate and swapped as recording
     * begins and ends.
     */
    private Drawable mRecordStart;
    private Drawable mRecordStop;
    /**
     * Result of Utils.shouldMirror, handed to each HorizontolGestureDetector this activity builds.
     */
    private boolean mIsBidi = false;
    private Context mContext;
    /**
     * True from onSaveInstanceState until the next onResume; while it is set, switchToEditMode and
     * showDoodleEditor do nothing and doneEdit skips replacing the fragment.
     */
    private boolean mInSavedInstance = false;

    /**
     * The seek bar runs from 0 to this value, so its progress is the played fraction in
     * thousandths; the seek listener divides by it as well.
     */
    private static final int SEEK_BAR_MAX = 1000;

    /**
     * Recorder for voice record.
     */
    private Recorder mRecorder;
    /**
     * Drives the recording timer: updateTimerView posts mUpdateTimer again every second while
     * recording, forming a loop that ends once mRecording is false or the limit is reached.
     */
    final Handler mTimerHandler = new Handler();
    Runnable mUpdateTimer = new Runnable() {
        @Override
        public void run() {
            updateTimerView();
        }
    };

    /**
     * Loaded in createRecordDialog at the end of onCreate; it is always given the quotient and
     * remainder of a time by 60, and it is null before then, which is why addVoiceRecord checks
     * it.
     */
    String mTimerFormat;

    /**
     * Acquired in onStateChanged while recording and released on a later state change with
     * recording off, if still held.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Length in milliseconds of the loaded player, read in addVoiceRecord and reset to 0 by
     * removeVoiceRecord; updateThread skips the progress update while it is 0 so it never divides
     * by zero.
     */
    private long mDuration;
    /**
     * Compared with Recorder.progress() in updateTimerView; reaching it ends the recording the
     * same way the stop button does.
     */
    private static final int MAX_TIME_LENGTH = 300;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.note_editor_activity_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // One menu item changes role with the state: in view mode it offers editing, in edit or
        // insert it toggles between text and doodle, showing the text icon while the doodle is on
        // top. It is rebuilt from mState and mDoodleShowFlag each time the menu is prepared.
        MenuItem viewOrEditOrDoodle = menu.findItem(R.id.menu_notes_editor_activity_edit_mode_doodle);
        switch (mState) {
            case STATE_VIEW:
                viewOrEditOrDoodle.setIcon(R.drawable.notes_action_bar_edit);
                viewOrEditOrDoodle.setTitle(R.string.notes_strings_action_bar_titletip_edit_txt);
                break;
            case STATE_EDIT:
            case STATE_INSERT:
                boolean isEdit = mDoodleShowFlag == DOODLE_SHOW_FLAG_VISIBLE;
                viewOrEditOrDoodle.setIcon(isEdit ? R.drawable.notes_action_bar_textinput
                        : R.drawable.notes_action_bar_doodle);
                viewOrEditOrDoodle
                        .setTitle(isEdit ? R.string.notes_strings_action_bar_titletip_text_txt
                                : R.string.notes_strings_action_bar_titletip_doodle_txt);

                // color item
                MenuItem background = menu.findItem(R.id.menu_notes_editor_activity_edit_mode_change_color);
                // The color item is checked for null before use, and it is hidden while the doodle
                // covers the text.
                if (background != null) {
                    background.setVisible(mDoodleShowFlag != DOODLE_SHOW_FLAG_VISIBLE);
                }
                break;
            default:
                break;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_notes_editor_activity_edit_mode_doodle:
                switch (mState) {
                    case STATE_INSERT:
                    case STATE_EDIT:
                        // In edit or insert the item toggles the doodle: VISIBLE goes to INVISIBLE
                        // and gives the text focus back, while INVISIBLE or GONE go to VISIBLE
                        // after closing the color picker and taking focus from the text. A new
                        // insert starts at GONE and an edit begun from view mode starts at
                        // INVISIBLE, so in both cases one tap brings the doodle forward.
                        Fragment editorFragment = Utils.getFragmentByTag(this, NoteEditorActivity.NOTE_EDITOR_X_VIEW_FRAGMENT);
                        if (editorFragment != null && editorFragment instanceof NoteEditorEditModeFragment) {
                            NoteEditorEditModeFragment editor = (NoteEditorEditModeFragment) editorFragment;
                            int nextDoodleShowFlag = mDoodleShowFlag;
                            switch (nextDoodleShowFlag) {
                                case DOODLE_SHOW_FLAG_VISIBLE:
                                    nextDoodleShowFlag = DOODLE_SHOW_FLAG_INVISIBLE;
                                    editor.setTextFocusable(true);
                                    break;
                                case DOODLE_SHOW_FLAG_INVISIBLE:
                                case DOODLE_SHOW_FLAG_GONE:
                                    nextDoodleShowFlag = DOODLE_SHOW_FLAG_VISIBLE;
                                    editor.closeColorSelectView();
                                    editor.setTextFocusable(false);
                                    break;
                                default:
                                    break;
                            }
                            // update title first
                            setupActionTitle(nextDoodleShowFlag == DOODLE_SHOW_FLAG_VISIBLE);
                            // then switch view
                            showDoodleEditor(new Pair<Boolean, Uri>(
                                    false,
                                    null), nextDoodleShowFlag);
                            // Runs after showDoodleEditor has updated mDoodleShowFlag, so the
                            // voice delete button follows the new doodle state; the Pair of false
                            // and null leaves the doodle fragment's URI unchanged.
                            updateVoiceDeleteBtn();
                        } else {
                            // Without an edit fragment under the shared tag the item is passed on
                            // unhandled.
                            return super.onOptionsItemSelected(item);
                        }
                        break;
                    case STATE_VIEW:
                        // In view mode the same item starts editing the current note in place.
                        switchToEditMode();
                        break;
                    default:
                        break;
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Picks the action bar title from mState and whether the doodle is on top; view mode ignores
     * the doodle flag. Code that changes mState calls this afterwards so the title keeps up.
     */
    private void setupActionTitle(boolean isDoodleVisible) {
        ActionBar bar = getActionBar();
        switch (mState) {
            case STATE_INSERT:
                if (isDoodleVisible) {
                    bar.setTitle(R.string.notes_strings_actionbar_doodle_txt);
                } else {
                    bar.setTitle(R.string.notes_strings_actionbar_new_note_txt);
                }
                break;
            case STATE_EDIT:
                if (isDoodleVisible) {
                    bar.setTitle(R.string.notes_strings_actionbar_doodle_txt);
                } else {
                    bar.setTitle(R.string.notes_strings_actionbar_edit_note_txt);
                }
                break;
            case STATE_VIEW:
                bar.setTitle(R.string.notes_strings_actionbar_view_note_txt);
                break;
            default:
                break;
        }
    }

    /**
     * Stops the playback refresh loop, since updateThread posts itself again and would otherwise
     * keep running on the handler after the activity is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHandler != null && updateThread != null) {
            mHandler.removeCallbacks(updateThread);
            updateThread = null;
        }
    }

    /**
     * In edit or insert, with the doodle not on top, each touch is first fed to the horizontal
     * gesture detector; the event is then dispatched normally whatever the detector returns, so
     * the detector observes touches without consuming them.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mState == STATE_EDIT || STATE_INSERT == mState) {
            if (mGestureDetector != null && mDoodleShowFlag != DOODLE_SHOW_FLAG_VISIBLE) {
                boolean intercept = mGestureDetector.onTouchEvent(ev);
                if (intercept) {
                    return super.dispatchTouchEvent(ev);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Looks up the note and its doodle path, settles mState, rebuilds gesture handling around a
     * restored edit fragment, inflates the layout, adds the first fragment on a fresh start, then
     * wires the buttons and builds the record dialog. The record dialog is built last, so
     * mRecorder and mTimerFormat are still unset during the earlier steps.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        mIsBidi = Utils.shouldMirror(this);
        mRecordStart = getResources().getDrawable(
                R.drawable.voice_record_start);
        mRecordStop = getResources().getDrawable(R.drawable.voice_record_stop);

        final Intent intent = getIntent();
        if (intent != null) {
            mNoteUri = intent.getData();
            // add "deleted=0" for the item would not display when it has been
            // deleted.
            if (mNoteUri != null) {
                // Only the doodle_path column is read, and the deleted = '0' filter makes a
                // deleted note count as missing.
                final String[] PROJECTION = new String[] {
                    "doodle_path"
                };
                final String where = "_id = ? AND deleted= '0'";
                final String[] whereArgs = new String[] {
                    String.valueOf(mNoteUri.getLastPathSegment())
                };
                Cursor cursor = getContentResolver().query(
                        NoteProvider.CONTENT_URI,
                        PROJECTION, where, whereArgs, null);
                // A null cursor, no rows or a failed move means the note is not available: the
                // activity finishes, opens the notes list with CLEAR_TOP and returns. The layout
                // is still set, since fragments restored from a turn of the screen need their place.
                if (cursor == null || cursor.getCount() == 0 || !cursor.moveToFirst()) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    setContentView(R.layout.note_editor_activity);
                    finish();
                    Intent jump = new Intent(this,
                            NotesListActivity.class);
                    jump.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(jump);
                    return;

                }
                // TextUtils.isEmpty is true for both null and an empty string, so in either case
                // mDoodleUri stays null, meaning the note has no doodle yet.
                String uriStr = cursor.getString(0);
                if (!TextUtils.isEmpty(uriStr)) {
                    mDoodleUri = Uri.parse(uriStr);
                } else {
                    mDoodleUri = null;
                }
                cursor.close();
            }
        }

        if (savedInstanceState == null) {
            // Only choose the state when activity is firstly created.
            String action = getIntent().getAction();
            // The VIEW, EDIT and INSERT actions map to the three states; any other action returns
            // before setContentView, so the activity is left without a layout.
            if (Intent.ACTION_VIEW.equals(action)) {
                mState = STATE_VIEW;
            } else if (Intent.ACTION_EDIT.equals(action)) {
                mState = STATE_EDIT;
            } else if (Intent.ACTION_INSERT.equals(action)) {
                mState = STATE_INSERT;
            } else {
                // Bad situation!
                return;
            }
        } else {
            mState = savedInstanceState.getInt(KEY_STATE);
            if (mState > STATE_INSERT) {
                mState = STATE_VIEW;
            }

            // Only the gesture detector, which belongs to this activity, is rebuilt around the
            // restored edit fragment; a visible doodle keeps text focus off the editor, otherwise
            // the editor is brought back on top.
            if (mState != STATE_VIEW) {
                Fragment editor = getFragmentManager().findFragmentByTag(NOTE_EDITOR_X_VIEW_FRAGMENT);
                if (editor != null && editor instanceof NoteEditorEditModeFragment) {
                    NoteEditorEditModeFragment ef = (NoteEditorEditModeFragment) editor;
                    mGestureDetectorListener = new HorizontolGestureDetector(ef, mIsBidi);
                    mGestureDetector = new GestureDetector(this,
                            mGestureDetectorListener);
                    mDoodleShowFlag = savedInstanceState.getInt(KEY_DOODLE_STATE);
                    if (mDoodleShowFlag == DOODLE_SHOW_FLAG_VISIBLE) {
                        ef.setTextFocusable(false);
                    } else {
                        Utils.setToTopFragment(this, ef);
                    }
                }
            }
        }
        setContentView(R.layout.note_editor_activity);

        setupActionTitle(false);
        // The up arrow is offered only in view mode; edit and insert are left through Save, Cancel
        // or Back.
        if (mState == STATE_VIEW) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            getActionBar().setDisplayHomeAsUpEnabled(false);
        }

        mBottomButtonsLayout = (LinearLayout)findViewById(R.id.note_editor_activity_bottom_buttons);
        mBottomViewButtonsLayout = (LinearLayout)findViewById(R.id.note_editor_activity_three_bottom_buttons);
        bindWidgetActions();

        // Fragments are added only on a fresh start. STATE_EDIT adds an edit fragment here only
        // when the functional-test extra is true and adds none otherwise, STATE_INSERT always gets
        // a new edit fragment with its gesture detector, and STATE_VIEW gets a view-mode fragment.
        if (savedInstanceState == null) {
            switch (mState) {
                case STATE_EDIT:
                    if (!getIntent().getBooleanExtra(
                            FUNCTIONAL_TEST_FLAG,
                            false)) {
                        break;
                    }
                    // fall through
                case STATE_INSERT:
                    NoteEditorEditModeFragment editFrag = new NoteEditorEditModeFragment();
                    mGestureDetectorListener = new HorizontolGestureDetector(editFrag,
                            mIsBidi);
                    mGestureDetector = new GestureDetector(this,
                            mGestureDetectorListener);
                    Utils.addFragment(this, editFrag,
                            NOTE_EDITOR_X_VIEW_FRAGMENT,
                            R.id.note_editor_activity_content_fragment_place_holder, true,
                            false);
                    break;

                case STATE_VIEW:
                    Utils.addFragment(this, new NoteEditorViewModeFragment(),
                            NOTE_EDITOR_X_VIEW_FRAGMENT,
                            R.id.note_editor_activity_content_fragment_place_holder, true,
                            false);
                    break;
                default:
                    break;
            }
        }

        // Needs the two button rows found above and runs for restored starts as well as fresh
        // ones.
        showBottomButtons();
        createRecordDialog();
    }

    /**
     * Hooks up the four fixed buttons. Previous and next forward to the view-mode fragment and do
     * nothing while the shared tag holds an edit fragment, so they only act in view mode.
     */
    private void bindWidgetActions() {
        Button btnSave = (Button)findViewById(R.id.note_editor_activity_btn_save);
        Button btnCancel = (Button)findViewById(R.id.note_editor_activity_btn_cancel);
        ImageButton btnPre = (ImageButton)findViewById(R.id.note_editor_activity_btn_previous);
        ImageButton btnNext = (ImageButton)findViewById(R.id.note_editor_activity_btn_next);
        btnPre.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Fragment fragment = Utils.getFragmentByTag(NoteEditorActivity.this, NOTE_EDITOR_X_VIEW_FRAGMENT);
                if (null != fragment && fragment instanceof NoteEditorViewModeFragment) {
                    NoteEditorViewModeFragment vfrag = (NoteEditorViewModeFragment)fragment;
                    vfrag.pressPreBtn();
                }
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Fragment fragment = Utils.getFragmentByTag(NoteEditorActivity.this, NOTE_EDITOR_X_VIEW_FRAGMENT);
                if (null != fragment && fragment instanceof NoteEditorViewModeFragment) {
                    NoteEditorViewModeFragment vfrag = (NoteEditorViewModeFragment)fragment;
                    vfrag.pressNextBtn();
                }
            }
        });
        // Save acts only in edit or insert, and picks one of four outcomes from the emptiness and
        // change flags of the text and the doodle.
        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mState == STATE_EDIT || mState == STATE_INSERT) {
                    NoteEditorEditModeFragment noteEditor = (NoteEditorEditModeFragment) Utils.getFragmentByTag(
                            NoteEditorActivity.this, NOTE_EDITOR_X_VIEW_FRAGMENT);
                    if (null != noteEditor) {
                        DoodleViewFragment doodleFragment = (DoodleViewFragment) Utils.getFragmentByTag(
                                NoteEditorActivity.this,
                                NOTE_EDITOR_DOODLE_VIEW_FRAGMENT);
                        boolean isEmptyNote = noteEditor.isEmptyNote();
                        boolean isEmptyDoodle = doodleFragment == null ? true : doodleFragment.isEmptyDoodle();
                        boolean isDoodleChanged = doodleFragment == null ? false : doodleFragment.isDirty();
                        // A dirty doodle counts as changed only if the note already had a doodle
                        // or the doodle now has content, so drawing and then clearing a new doodle
                        // counts as no change. Example: mDoodleUri null, dirty true and empty true
                        // give false.
                        isDoodleChanged = isDoodleChanged && (mDoodleUri != null || !isEmptyDoodle);
                        // With both text and doodle empty nothing is written, and doneEdit leaves
                        // the editor with the note URI the activity started with.
                        if (isEmptyDoodle && isEmptyNote) {
                            NotesNotificationManager.showToast(mContext,
                                    NotesNotificationManager.NOTIF_EMPTY_NOTE,
                                    Toast.LENGTH_LONG);
                            doneEdit(mNoteUri);
                        } else if (mState == STATE_EDIT && !isDoodleChanged && noteEditor.nothingChanged()) {
                            // nothing changed, go back to view mode
                            NotesNotificationManager.showToast(mContext,
                                    NotesNotificationManager.NOTIF_UNCHANGED_NOTE,
                                    Toast.LENGTH_LONG);
                            doneEdit(mNoteUri);
                        } else {
                            // When the doodle needs no saving, the note is written at once and
                            // doneEdit gets the URI returned by the delegate.
                            if (isEmptyDoodle || !isDoodleChanged) {
                                NoteSaveDelegate saveDelegate = new NoteSaveDelegate(
                                        NoteEditorActivity.this);
                                Uri noteUri = saveDelegate.saveNote(noteEditor,
                                        NoteEditorActivity.this);
                                doneEdit(noteUri);
                            } else {
                                // disable save button until the doodle is saved.
                                enableSaveButton(false);
                                // The doodle saves asynchronously; its result arrives in
                                // onContentSaved, which enables Save again, stores the new doodle
                                // URI and only then saves the note text.
                                doodleFragment.save(mDoodleUri);
                            }
                        }
                        // The keyboard is hidden after every branch, including the asynchronous
                        // one.
                        Utils.hideSoftKeyboard(NoteEditorActivity.this, getWindow().getDecorView());
                    }
                }
            }

        });

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                responseToCancel();
            }
        });
    }

    /**
     * Handles Cancel and Back in edit or insert: it works out whether anything changed with the
     * same doodle rule as Save, then leaves the choice to NoteSaveDelegate.cancel, keeping any
     * dialog it returns in mDeleteDialog. Discarding runs onCleanUp.
     */
    private void responseToCancel() {
        if (mState == STATE_EDIT || mState == STATE_INSERT) {
            Fragment f = Utils.getFragmentByTag(NoteEditorActivity.this, NOTE_EDITOR_X_VIEW_FRAGMENT);
            if (f != null && f instanceof NoteEditorEditModeFragment) {
                final NoteEditorEditModeFragment noteFragment = (NoteEditorEditModeFragment)f;
                if (null != noteFragment) {
                    DoodleViewFragment doodleFragment = (DoodleViewFragment) Utils.getFragmentByTag(
                            NoteEditorActivity.this,
                            NOTE_EDITOR_DOODLE_VIEW_FRAGMENT);
                    boolean isEmptyDoodle = doodleFragment == null ? true : doodleFragment.isEmptyDoodle();
                    boolean isDoodleChanged = doodleFragment == null ? false : doodleFragment.isDirty();
                    isDoodleChanged = isDoodleChanged && (mDoodleUri != null || !isEmptyDoodle);
                    boolean noteChanged = isDoodleChanged || !noteFragment.nothingChanged();
                    // Both voice URIs come from the edit fragment and are null whenever the shared
                    // tag holds something else.
                    final Uri deletedUri = getDeletedVoiceUri();
                    final Uri OriginalUri = getOriginVoiceUri();
                    NoteSaveDelegate nsd = new NoteSaveDelegate(NoteEditorActivity.this);
                    mDeleteDialog = nsd.cancel(mState == STATE_INSERT ? true : false,
                            noteChanged,
                            noteFragment.getVoiceUri(),
                            getDoodleUri(),
                            deletedUri,
                            OriginalUri,
                            new NoteSaveDelegate.CleanUpWhenDiscard() {

                                @Override
                                public void onCleanUp() {
                                    Utils.hideSoftKeyboard(NoteEditorActivity.this, getWindow().getDecorView());
                                    // A voice clip removed during this edit is cleared only when
                                    // it differs from the clip the note started with, so the
                                    // original recording survives a discard; doneEdit with null
                                    // then tears down the voice bar as well.
                                    if (null != deletedUri && !deletedUri.equals(OriginalUri)) {
                                        Utils.clearRes(mContext, deletedUri);
                                    }
                                    doneEdit(null);
                                }
                            });
                }
            }
        }
    }

    /**
     * Any state other than the three known ones leaves both rows as they are.
     */
    private void showBottomButtons() {
        switch (mState) {
            case STATE_VIEW:
                mBottomButtonsLayout.setVisibility(View.GONE);
                mBottomViewButtonsLayout.setVisibility(View.VISIBLE);
                break;
            case STATE_EDIT:
            case STATE_INSERT:
                mBottomButtonsLayout.setVisibility(View.VISIBLE);
                mBottomViewButtonsLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Clearing the flag here allows fragment changes again once the activity is back in front.
     */
    @Override
    protected void onResume() {
        mInSavedInstance = false;
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The flag is set before anything else, so later callbacks avoid fragment changes; mState and
     * mDoodleShowFlag are the values this method adds to the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mInSavedInstance = true;
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_STATE, mState);
        outState.putInt(KEY_DOODLE_STATE, mDoodleShowFlag);
    }

    /**
     * When the activity leaves the foreground an active recording is stopped and kept through
     * saveSample, and playing audio is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (mRecording) {
            mRecording = false;
            mRecorder.stop();
            saveSample();
            mRecordDialog.dismiss();
            mRecordButton.setBackgroundDrawable(mRecordStart);
        }

        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                pause();
            }
        }
    }

    /**
     * Turns view mode into edit mode without restarting: the intent action becomes EDIT, the
     * doodle fragment is attached first with the current doodle URI and kept beneath, then a new
     * edit fragment with a new gesture detector takes the shared tag. Nothing happens outside view
     * mode or after state has been saved.
     */
    @Override
    public void switchToEditMode() {
        if (STATE_VIEW == mState && !mInSavedInstance) {
            // get the title back to home icon.
            getActionBar().setDisplayHomeAsUpEnabled(false);
            // update state
            mState = STATE_EDIT;
            getIntent().setAction(Intent.ACTION_EDIT);
            // update title
            setupActionTitle(false);

            Pair<Boolean, DoodleViewFragment> ret = retrieveDoodleFragment(new Pair<Boolean, Uri>(
                    true,
                    getDoodleUri()), false);
            boolean isNewDoodleFragment = ret.first;
            DoodleViewFragment doodleFragment = ret.second;
            if (isNewDoodleFragment) {
                Utils.addFragment(this, doodleFragment, NOTE_EDITOR_DOODLE_VIEW_FRAGMENT,
                        R.id.note_editor_activity_content_fragment_place_holder, false,
                        false);
            }
            // Set directly instead of through showDoodleEditor, which returns early while the
            // shared tag still holds the view-mode fragment.
            mDoodleShowFlag = DOODLE_SHOW_FLAG_INVISIBLE;

            NoteEditorEditModeFragment editFrag = new NoteEditorEditModeFragment();
            mGestureDetectorListener = new HorizontolGestureDetector(editFrag, mIsBidi);
            mGestureDetector = new GestureDetector(this,
                    mGestureDetectorListener);
            Utils.addFragment(this, editFrag, NOTE_EDITOR_X_VIEW_FRAGMENT,
                    R.id.note_editor_activity_content_fragment_place_holder, true, false);
            showBottomButtons();
        }
    }

    /**
     * Returns the existing doodle fragment, or a new one not yet added, with the Pair's first
     * value telling the caller whether it must add it. Top buttons follow topVisible, and the URI
     * is applied only when the incoming Pair's first value is true, so false and null leave an
     * existing doodle untouched.
     */
    private Pair<Boolean, DoodleViewFragment> retrieveDoodleFragment(Pair<Boolean, Uri> doodleUri, boolean topVisible) {
        DoodleViewFragment doodleFragment = (DoodleViewFragment)Utils.getFragmentByTag(NoteEditorActivity.this,
                NOTE_EDITOR_DOODLE_VIEW_FRAGMENT);
        boolean isNewDoodleFragment = false;
        if (doodleFragment == null) {
            doodleFragment = new DoodleViewFragment();
            isNewDoodleFragment = true;
        }
        doodleFragment.setTopButtonsVisible(topVisible);
        if (doodleUri.first) {
            doodleFragment.setUri(doodleUri.second);
        }
        return new Pair<Boolean, DoodleViewFragment>(isNewDoodleFragment, doodleFragment);
    }

    /**
     * Leaves editing after a save, a discard or an empty note. The doodle is removed first; insert
     * then finishes the activity, while edit drops the gesture detector, switches to view mode and
     * puts a view-mode fragment under the shared tag. A null uri means discard, so the voice bar
     * and player are torn down; otherwise the seek bar rewinds and the recorder's sample file is
     * reset. The bottom row is refreshed unless the activity finished.
     */
    @Override
    public void doneEdit(Uri uri) {
        boolean isFinished = false;
        showDoodleEditor(new Pair<Boolean, Uri>(
                false,
                null), DOODLE_SHOW_FLAG_GONE);
        switch (mState) {
            case STATE_INSERT:
                finish();
                isFinished = true;
                break;
            case STATE_EDIT:
                mGestureDetector = null;
                mGestureDetectorListener = null;
                mState = STATE_VIEW;
                setupActionTitle(false);

                if (!mInSavedInstance) {
                    Utils.replaceFragment(this, new NoteEditorViewModeFragment(),
                            NOTE_EDITOR_X_VIEW_FRAGMENT,
                            R.id.note_editor_activity_content_fragment_place_holder);
                }
                if (uri == null) {
                    removeVoiceRecord(this);
                } else {
                    resetSeekBar();
                    mRecorder.resetSampleFile();
                }
                getActionBar().setDisplayHomeAsUpEnabled(true);

                break;
            default:
                break;
        }
        if (!isFinished) {
            showBottomButtons();
        }
    }

    /**
     * Takes over the given player and shows the voice bar for it; mMediaPlayer must be assigned
     * before addVoiceRecord runs because that method reads the player's duration. A null player is
     * ignored and leaves the voice bar as it was.
     */
    @Override
    public void initMedia(MediaPlayer mp, final int state) {
        if (mp != null) {
            mMediaPlayer = mp;
            addVoiceRecord(this, state);
            mMediaPlayer
                    .setOnCompletionListener(mediaPlayerOnCompletionListener);
        }
    }

    /**
     * Only adjusts the delete button while the voice bar is visible; the bar may not have been
     * inflated at all.
     */
    private void updateVoiceDeleteBtn() {
        View voice = findViewById(R.id.note_eidtor_bottom_voice_container);
        if (voice != null) {
            if (voice.getVisibility() == View.VISIBLE) {
                if (mDoodleShowFlag == DOODLE_SHOW_FLAG_VISIBLE) {
                    findViewById(R.id.delete).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.delete).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * False both when the voice bar is hidden and when its ViewStub has never been inflated.
     */
    @Override
    public boolean hasVoiceGuiItem() {
        boolean result = false;
        View voice = findViewById(R.id.note_eidtor_bottom_voice_container);
        if (voice != null) {
            if (voice.getVisibility() == View.VISIBLE) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Shows the voice bar, inflating it the first time, then binds the widgets inside it to this
     * activity's listeners and resets the labels and seek bar. The state argument, not mState,
     * together with the doodle flag decides whether deleting is offered.
     */
    private void addVoiceRecord(Activity activity, final int state) {
        final View voice = findViewById(R.id.note_eidtor_bottom_voice_container);
        if (voice != null) {
            voice.setVisibility(View.VISIBLE);
        } else {
            // Making a ViewStub visible inflates its layout in its place, after which the
            // container id can be found.
            final ViewStub stub = (ViewStub)findViewById(R.id.note_eidtor_bottom_voice_container_view_stub);
            stub.setVisibility(View.VISIBLE);
        }

        // hide delete button outside edit mode or when the doodle is shown.
        if (state != STATE_EDIT && state != STATE_INSERT || mDoodleShowFlag == DOODLE_SHOW_FLAG_VISIBLE) {
            // Because && binds tighter than ||, delete is hidden outside edit and insert, or
            // whenever the doodle is on top.
            findViewById(R.id.delete).setVisibility(View.GONE);
        } else {
            findViewById(R.id.delete).setVisibility(View.VISIBLE);
        }

        mPlayingTime = (TextView)findViewById(R.id.playing_time);
        if (mPlayingTime != null && mTimerFormat != null) {
            mPlayingTime.setText(String.format(mTimerFormat, 0, 0));
        }
        mAllTime = (TextView)findViewById(R.id.all_time);
        if (mAllTime != null && mTimerFormat != null) {
            // The duration is in milliseconds and is shown as whole seconds split by 60; for
            // example 95000 ms gives 95, shown with 1 and 35.
            mDuration = mMediaPlayer.getDuration();
            long time = (int) (mDuration / 1000);
            String timeStr = String.format(mTimerFormat, time / 60, time % 60);
            mAllTime.setText(timeStr);
        }

        mSeekBar = (SeekBar)findViewById(R.id.seekbar);
        if (mSeekBar != null) {
            mSeekBar.setThumb(getResources().getDrawable(
                    R.drawable.notes_recording_playback_progress_cursor));
            mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
            mSeekBar.setMax(SEEK_BAR_MAX);
            mSeekBar.setProgress(0);
        }

        mPlayButton = (ImageButton)findViewById(R.id.playpause);
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(mPlayButtonClickListener);
            mPlayButton.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.voice_play));
        }

        mDeleteButton = (ImageButton)findViewById(R.id.delete);
        if (mDeleteButton != null) {
            mDeleteButton.setOnClickListener(mDeleteButtonClickListener);
        }
    }

    /**
     * Full teardown of playback: resets the play icon, stops and releases the player, cancels the
     * refresh loop, hides the bar and clears every voice widget reference and the duration, so the
     * next initMedia starts from nothing. The activity argument is used only to find the
     * container.
     */
    private void removeVoiceRecord(Activity activity) {
        final View voice = activity
                .findViewById(R.id.note_eidtor_bottom_voice_container);

        if (mPlayButton != null) {
            mPlayButton.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.voice_play));
        }

        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
        }

        if (mHandler != null && updateThread != null) {
            mHandler.removeCallbacks(updateThread);
        }

        if (voice != null) {
            voice.setVisibility(View.GONE);
        }

        mSeekBar = null;
        mPlayButton = null;
        mDeleteButton = null;
        mPlayingTime = null;
        mAllTime = null;
        mMediaPlayer = null;

        mDuration = 0;
    }

    /**
     * Play the audio.
     */
    private void play() {
        if (mMediaPlayer != null) {
            // The position is read before start and sought again after it, so playback resumes
            // where it was paused; posting updateThread starts the progress loop.
            int tempPosition = mMediaPlayer.getCurrentPosition();
            mMediaPlayer.start();
            mMediaPlayer.seekTo(tempPosition);

            mPlayButton.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.voice_pause));
            mHandler.post(updateThread);
        }
    }

    /**
     * Pause the audio.
     */
    private void pause() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mPlayButton.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.voice_play));
                // The refresh loop stops together with the audio, so the seek bar and label freeze
                // at the paused position.
                mHandler.removeCallbacks(updateThread);
            }
        }
    }

    /**
     * Reset seekbar to start position when play audio completed.
     */
    private void resetSeekBar() {
        // Only rewinds the bar and the icon; the player position and the time label are left to
        // the caller.
        if (mMediaPlayer != null && mSeekBar != null) {
            mPlayButton.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.voice_play));
            mSeekBar.setProgress(0);
        }
    }

    /**
     * Hides the voice bar and releases the player but, unlike removeVoiceRecord, keeps the widget
     * references and mDuration.
     */
    @Override
    public void clearMedia() {
        View v = findViewById(R.id.note_eidtor_bottom_voice_container);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
            if (mHandler != null && updateThread != null) {
                mHandler.removeCallbacks(updateThread);
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * At the end of playback the refresh loop stops and the player seeks to 0, so the next play
     * starts from the beginning, and the label and bar show zero.
     */
    MediaPlayer.OnCompletionListener mediaPlayerOnCompletionListener = new MediaPlayer.OnCompletionListener() {

        public void onCompletion(MediaPlayer mp) {
            if (mHandler != null) {
                mHandler.removeCallbacks(updateThread);
            }
            if (mp != null) {
                mp.seekTo(0);
            }

            if (mPlayingTime != null && mTimerFormat != null) {
                mPlayingTime.setText(String.format(mTimerFormat, 0, 0));
            }

            resetSeekBar();
        }
    };

    /**
     * Toggles on the player's current state and does nothing when no player is loaded.
     */
    View.OnClickListener mPlayButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    pause();
                } else {
                    play();
                }
            }
        }
    };

    /**
     * Asks for confirmation first; only the positive button deletes, tearing down playback and
     * telling the edit fragment to drop its voice values, while cancel or a dismiss just closes
     * the dialog.
     */
    View.OnClickListener mDeleteButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Resources res = getResources();
            String message = res.getString(R.string.notes_strings_dlg_content_delete_audio_txt);
            TextView body = (TextView) LayoutInflater.from(mContext).inflate(
                    R.layout.alert_dialog_body,
                    null);
            body.setText(message);
            String okChar = res.getString(R.string.notes_strings_dlg_delete_txt);
            String cancelChar = res.getString(android.R.string.cancel);
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setView(body);
            builder.setCancelable(true);
            builder.setNegativeButton(cancelChar, null);
            builder.setPositiveButton(okChar, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    removeVoiceRecord(NoteEditorActivity.this);
                    Fragment editorFragment = Utils.getFragmentByTag(NoteEditorActivity.this, NOTE_EDITOR_X_VIEW_FRAGMENT);
                    if (editorFragment != null && editorFragment instanceof NoteEditorEditModeFragment) {
                        ((NoteEditorEditModeFragment) editorFragment).deleteVoiceValues();
                    }
                }

            });
            mDeleteDialog = builder.show();
        }
    };

    /**
     * Handler used to post playback progress updates.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Refreshes playback progress and posts itself again every 200 ms until pause, completion,
     * teardown or onDestroy removes it. Example: at 30000 ms into a 60000 ms clip, progress is
     * 30000 * 1000 / 60000 = 500 and the label gets 0 and 30.
     */
    Runnable updateThread = new Runnable() {
        public void run() {
            if (mSeekBar != null && mMediaPlayer != null) {
                long curTime = mMediaPlayer.getCurrentPosition();
                if (mDuration > 0) {
                    mSeekBar.setProgress((int) (curTime * SEEK_BAR_MAX / mDuration));
                }
                long time = (int) (curTime / 1000);
                String timeStr = String.format(mTimerFormat, time / 60, time % 60);
                mPlayingTime.setText(timeStr);
            }
            // The repost happens even when the player or bar is gone, so every path that stops
            // playback also removes this callback.
            mHandler.postDelayed(updateThread, 200);
        }
    };

    /**
     * The first tap starts recording only if storage is writable, pausing other audio first; the
     * next tap stops, keeps the sample, closes the dialog and restores the start icon. mRecording
     * is set before startRecording, so onStateChanged finds it true if the recorder reports during
     * the start.
     */
    View.OnClickListener mRecordButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!mRecording) {
                if (Utils.isSdCardOKForWrite(mContext, true)) {
                    mRecording = true;
                    stopAudioPlayback();
                    mRecordButton.setBackgroundDrawable(mRecordStop);
                    mRecorder.startRecording(
                            MediaRecorder.OutputFormat.AMR_NB, mContext);
                }
            } else {
                mRecording = false;
                mRecorder.stop();
                saveSample();
                mRecordDialog.dismiss();
                mRecordButton.setBackgroundDrawable(mRecordStart);
            }
        }
    };

    /**
     * Back while recording stops and keeps the sample and consumes the key; Back otherwise closes
     * the dialog and refreshes the timer text but returns false, so the dialog still handles the
     * key.
     */
    DialogInterface.OnKeyListener mOnKeyListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (mRecording) {
                    mRecorder.stop();
                    saveSample();
                    mRecording = false;
                    mRecordDialog.dismiss();
                    mRecordButton.setBackgroundDrawable(mRecordStart);
                    return true;
                } else {
                    mRecordDialog.dismiss();
                    updateUi();
                }
            }
            return false;
        }
    };

    /**
     * User drags seek at most once per 250 ms of elapsedRealtime, turning progress back into
     * milliseconds. Example: a 60000 ms clip at progress 250 seeks to 15000 ms and shows 0 and 15.
     * Progress set by updateThread is ignored because fromUser is false.
     */
    SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            if (mMediaPlayer == null) {
                // not ready for seeking
                return;
            }
            if (fromUser) {
                // Handle user seeking no more than once per 250ms.
                long now = SystemClock.elapsedRealtime();
                if ((now - mLastSeekEventTime) > 250) {
                    mLastSeekEventTime = now;
                    mPosOverride = ((int) mDuration * progress) / SEEK_BAR_MAX;
                    mMediaPlayer.seekTo((int) mPosOverride);

                    long time = (int) (mPosOverride / 1000);
                    String timeStr = String.format(mTimerFormat, time / 60, time % 60);
                    mPlayingTime.setText(timeStr);
                }
            }
        }

        // Zeroing the timestamp lets the first move of a new drag seek at once.
        public void onStartTrackingTouch(SeekBar seekBar) {
            mLastSeekEventTime = 0;
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            mPosOverride = -1;
        }
    };

    /**
     * Throttle timestamp for drag seeks and the last seek target in milliseconds; -1 is the value
     * when no drag is under way.
     */
    long mLastSeekEventTime = 0;
    private long mPosOverride = -1;

    /**
     * Builds the recorder, with this activity as its listener, and the record dialog once per
     * activity, loads the timer format and creates a screen-dim wake lock. The dialog ignores
     * touches outside it, so only its button and Back close it.
     */
    private void createRecordDialog() {
        mRecorder = new Recorder();
        mRecorder.setOnStateChangedListener(this);

        View recordDialog = getLayoutInflater().inflate(R.layout.voice_dialog,
                null);
        mStateText = (TextView)recordDialog.findViewById(R.id.recording_state);
        mTimerText = (TextView)recordDialog.findViewById(R.id.recording_time);
        mTimerFormat = getResources().getString(R.string.timer_format);

        mRecordButton = (ImageButton)recordDialog
                .findViewById(R.id.record_button);
        mRecordButton.setOnClickListener(mRecordButtonClickListener);

        mRecordDialog = new AlertDialog.Builder(this).setView(recordDialog)
                .create();
        mRecordDialog.setOnKeyListener(mOnKeyListener);
        mRecordDialog.setCanceledOnTouchOutside(false);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
                "NotesRecorder");

        // With mRecording still false this shows a zero time in the dialog before first use.
        updateUi();
    }

    private void stopAudioPlayback() {
        // Ask the music service to pause playback.
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        sendBroadcast(i);
    }

    /**
     * Hands a finished recording to the edit fragment. Empty samples and non-edit fragments are
     * skipped; the file is registered through Utils.addToMediaDB, and only when that returns a URI
     * does the fragment get the file's own file URI, followed by a toast. An
     * UnsupportedOperationException from these calls is caught and leaves the note without the
     * clip.
     */
    private void saveSample() {
        if (mRecorder.sampleLength() == 0) {
            return;
        }
        Fragment f = Utils.getFragmentByTag(NoteEditorActivity.this, NOTE_EDITOR_X_VIEW_FRAGMENT);
        try {
            if (f instanceof NoteEditorEditModeFragment) {
                NoteEditorEditModeFragment editor = (NoteEditorEditModeFragment) f;
                File file = mRecorder.sampleFile();
                if (file != null) {
                    Uri uri = Utils.addToMediaDB(this, file, mRecorder.sampleLength());
                    if (uri != null) {
                        uri = Uri.fromFile(file);
                        editor.voiceRecordDone(uri);
                        NotesNotificationManager.showToast(this,
                                NotesNotificationManager.NOTIF_VOICE_INFO_SAVED,
                                Toast.LENGTH_LONG);
                    }
                }
            }
        } catch (UnsupportedOperationException e) {
        }
    }

    /**
     * The prompt text is reset only when idle, so reopening the dialog during a recording keeps
     * the recording text.
     */
    @Override
    public void showVoiceRecorder() {
        if (!mRecording) {
            mStateText.setText(R.string.notes_strings_dlg_record_txt);
        }
        mRecordDialog.show();
    }

    /**
     * Besides setting the recording text, this starts the once-a-second timer loop through
     * updateTimerView while recording.
     */
    private void updateUi() {
        if (mRecording) {
            mStateText.setText(R.string.notes_strings_dlg_recording_txt);
        }
        updateTimerView();
    }

    /**
     * To judge if the timer of recording is over.
     **/
    private void updateTimerView() {
        // Progress at or past MAX_TIME_LENGTH ends the recording like the stop button; otherwise
        // the value is shown split by 60, so 125 gives 2 and 5, and the next tick is scheduled
        // only while recording.
        long time = 0;
        if (mRecording) {
            time = mRecorder.progress();
        }
        if (time >= MAX_TIME_LENGTH) {
            mRecording = false;
            mRecorder.stop();
            saveSample();
            mRecordDialog.dismiss();
            mRecordButton.setBackgroundResource(
                    R.drawable.notes_recording_button_record);
        } else {
            String timeStr = String.format(mTimerFormat, time / 60, time % 60);
            mTimerText.setText(timeStr);
            if (mRecording) {
                mTimerHandler.postDelayed(mUpdateTimer, 1000);
            }
        }
    }

    /**
     * Recorder callback: on entering recording the screen is kept on and the timer loop started;
     * on leaving, the lock is released if it is held.
     */
    public void onStateChanged() {
        if (mRecording) {
            mWakeLock.acquire();
            updateUi();
        } else {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }

    /**
     * Whatever the code, the record button returns to its start icon and mRecording is cleared;
     * codes 1, 2 and 3 also pick one of two toasts.
     */
    public void onError(int error) {
        switch (error) {
            case Recorder.SDCARD_ACCESS_ERROR:
                NotesNotificationManager.showToast(mContext,
                        NotesNotificationManager.NOTIF_SDCARD_ACCESS_ERROR,
                        Toast.LENGTH_LONG);
                break;
            case Recorder.INTERNAL_ERROR:
            case Recorder.IN_CALL_RECORD_ERROR:
                NotesNotificationManager.showToast(mContext,
                        NotesNotificationManager.NOTIF_INTERNAL_ERROR,
                        Toast.LENGTH_LONG);
                break;
            default:
                break;
        }
        mRecordButton.setBackgroundDrawable(mRecordStart);
        mRecording = false;
    }

    /**
     * In edit or insert, Back goes through the same discard flow as Cancel instead of closing the
     * activity.
     */
    @Override
    public void onBackPressed() {
        if (mState == STATE_EDIT || mState == STATE_INSERT) {
            responseToCancel();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called with the doodle's new location after a save; later saves and change checks read it
     * through mDoodleUri.
     */
    @Override
    public void updateDoodle(Uri doodleUri) {
        mDoodleUri = doodleUri;
    }

    /**
     * Moves the doodle between on top, beneath and removed. It returns unchanged when the flag is
     * already current, after state is saved, or when no edit fragment holds the shared tag, and
     * mDoodleShowFlag changes only after these checks. The Pair says whether to apply its URI to
     * the doodle fragment.
     */
    public void showDoodleEditor(Pair<Boolean, Uri> doodleUri, int doodleShowFlag) {
        if (doodleShowFlag == mDoodleShowFlag || mInSavedInstance) {
            // it self equal or  in Saved
            return;
        }
        Fragment f = Utils.getFragmentByTag(NoteEditorActivity.this, NOTE_EDITOR_X_VIEW_FRAGMENT);
        if (!(f instanceof NoteEditorEditModeFragment)) {
            // it is not edit mode
            return;
        }
        NoteEditorEditModeFragment noteEditor = (NoteEditorEditModeFragment) f;
        mDoodleShowFlag = doodleShowFlag;

        boolean isNewDoodleFragment;
        switch (doodleShowFlag) {

            case DOODLE_SHOW_FLAG_VISIBLE:
                // Keyboard and cursor are hidden because input goes to the doodle while it is on
                // top.
                Utils.hideSoftKeyboard(this, getWindow().getDecorView());
                DoodleViewFragment doodleFragment;
                Pair<Boolean, DoodleViewFragment> ret = retrieveDoodleFragment(doodleUri, true);
                isNewDoodleFragment = ret.first;
                doodleFragment = ret.second;
                if (isNewDoodleFragment) {
                    Utils.addFragment(this,
                            doodleFragment,
                            NOTE_EDITOR_DOODLE_VIEW_FRAGMENT,
                            R.id.note_editor_activity_content_fragment_place_holder,
                            false,
                            false);
                } else {
                    Utils.setToTopFragment(this, doodleFragment);
                }
                noteEditor.hideCursor();
                break;
            case DOODLE_SHOW_FLAG_INVISIBLE:
                doodleFragment = (DoodleViewFragment) Utils.getFragmentByTag(NoteEditorActivity.this,
                        NOTE_EDITOR_DOODLE_VIEW_FRAGMENT);
                if (doodleFragment == null) {
                    // If no doodle fragment exists yet, one is made with the current doodle URI
                    // but not added; only its top buttons are set and the edit fragment is raised.
                    doodleFragment = retrieveDoodleFragment(new Pair<Boolean, Uri>(true, getDoodleUri()), false).second;
                }
                if (doodleFragment != null) {
                    doodleFragment.setTopButtonsVisible(false);
                    if (noteEditor != null) {
                        Utils.setToTopFragment(this, noteEditor);
                    }
                }
                if (noteEditor != null) {
                    noteEditor.showCursor();
                }
                break;
            case DOODLE_SHOW_FLAG_GONE:
                // GONE detaches the doodle fragment entirely; doneEdit uses it before leaving edit
                // mode.
                Utils.removeFragment(this, NOTE_EDITOR_DOODLE_VIEW_FRAGMENT);
                break;
            default:
                break;
        }
    }

    /**
     * Completes the asynchronous doodle save started by Save; only type 0 is handled. On result 0
     * the doodle URI is stored before the note is saved, so getDoodleUri already returns it while
     * the note is written, and a FileContentChangeEvent carrying that URI is then sent through
     * GlobalEventCenter.
     */
    @Override
    public void onContentSaved(int type, int result, Uri uri) {
        if (type == 0) {
            // always enable save button.
            enableSaveButton(true);
            if (result == 0) {
                this.updateDoodle(uri);
                NoteEditorEditModeFragment noteEditor = (NoteEditorEditModeFragment) Utils.getFragmentByTag(
                        NoteEditorActivity.this,
                        NOTE_EDITOR_X_VIEW_FRAGMENT);
                if (null != noteEditor) {
                    NoteSaveDelegate saveDelegate = new NoteSaveDelegate(NoteEditorActivity.this);
                    Uri noteUri = saveDelegate.saveNote(noteEditor,
                            NoteEditorActivity.this);
                    doneEdit(noteUri);
                }
                FileContentChangeEvent event = new FileContentChangeEvent();
                event.mUri = uri;
                GlobalEventCenter.getInstance().sendEvent(event);
            }
        }
    }

    @Override
    public Uri getDoodleUri() {
        return mDoodleUri;
    }

    /**
     * No doodle fragment at all counts as an empty doodle.
     */
    @Override
    public boolean isEmptyDoodle() {
        DoodleViewFragment doodleFragment = (DoodleViewFragment) Utils.getFragmentByTag(NoteEditorActivity.this,
                NOTE_EDITOR_DOODLE_VIEW_FRAGMENT);
        return doodleFragment == null ? true : doodleFragment.isEmptyDoodle();
    }

    private void enableSaveButton(boolean enable) {
        Button btnSave = (Button)findViewById(R.id.note_editor_activity_btn_save);
        btnSave.setEnabled(enable);
    }

    /**
     * Both voice helpers return null unless the shared tag holds an edit fragment.
     */
    private Uri getDeletedVoiceUri() {
        Fragment f = Utils.getFragmentByTag(NoteEditorActivity.this, NOTE_EDITOR_X_VIEW_FRAGMENT);
        Uri deletedUri = null;
        if (null != f && f instanceof NoteEditorEditModeFragment) {
            deletedUri = ((NoteEditorEditModeFragment) f).getDeletedVoiceUri();
        }
        return deletedUri;
    }

    private Uri getOriginVoiceUri() {
        Fragment f = Utils.getFragmentByTag(NoteEditorActivity.this, NOTE_EDITOR_X_VIEW_FRAGMENT);
        Uri originUri = null;
        if (null != f && f instanceof NoteEditorEditModeFragment) {
            originUri = ((NoteEditorEditModeFragment) f).getOriginVoiceUri();
        }
        return originUri;
    }

    /**
     * The width is the full display width; the height is the display height minus the content
     * area's top edge on screen and the height of a visible bottom row. Example: a 1280-pixel
     * display with the content area at y = 100 and a 96-pixel button row gives 1280 - 100 - 96 =
     * 1084.
     */
    @Override
    public int[] getDoodleBitmapSize() {
        int screenHeight = 0;
        int screenWidth = 0;
        int offsetHeight = 0;
        if (null != mBottomButtonsLayout && View.VISIBLE == mBottomButtonsLayout.getVisibility()) {
            offsetHeight = mBottomButtonsLayout.getHeight();
        }
        if (0 == offsetHeight && null != mBottomViewButtonsLayout
                && View.VISIBLE == mBottomViewButtonsLayout.getVisibility()) {
            offsetHeight = mBottomViewButtonsLayout.getHeight();
        }
        Resources res = getResources();
        if (res != null) {
            DisplayMetrics metrics = res.getDisplayMetrics();
            screenHeight = metrics.heightPixels;
            screenWidth = metrics.widthPixels;
        }
        FrameLayout body = (FrameLayout)findViewById(R.id.note_editor_activity_content_fragment_place_holder);
        int[] windowOffset = new int[2];
        // getLocationOnScreen puts the placeholder's top y in index 1, which takes in everything
        // drawn above the content area.
        body.getLocationOnScreen(windowOffset);
        screenHeight = screenHeight - windowOffset[1] - offsetHeight;
        return new int[] {
                screenWidth, screenHeight
        };
    }

}
