/*
 * A fragment that lets the user edit a note's title, checklist body, voice attachment and
 * background image. On first creation, onActivityCreated either loads an existing row through the
 * content resolver (edit intent) or starts blank (insert intent); on recreation it restores from
 * the Bundle. It keeps the loaded values as originals, and nothingChanged and isDirty compare the
 * current view contents against them. The host activity must implement EditModeActions, which owns
 * media playback and the voice recorder. A storage broadcast receiver is registered in
 * onCreateView and unregistered in onDestroyView, and it keeps the voice player in step with mount
 * and unmount events.
 */
package com.sonyericsson.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.sonyericsson.notes.components.HorizontolGestureDetector;
import com.sonyericsson.notes.components.LinedEditText;
import com.sonyericsson.notes.components.TextWithCheckList;
import com.sonyericsson.notes.doodle.view.NoteBackgroundsAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

/** Note editor user interface on edit mode.
 */
public class NoteEditorEditModeFragment extends Fragment implements
    HorizontolGestureDetector.OnHorizontolFlingListener, NoteSaveDelegate.NoteEditorInterface {
    /** Main debugging flag for the class. */
    private static final boolean DEBUG = false;
    /** Debugging tag for the class. */
    private static final String TAG = NoteEditorEditModeFragment.class
            .getSimpleName();
    /** Latest voice file recorded. */
    private Uri mLatestSavedVoiceFileUri;
    /** Latest doodle file uri. */
    private Uri mLatestSavedDoodleFileUri;
    /**
     * Set in onCreateOptionsMenu and null until then, so every piece of code that toggles the
     * voice item checks it first.
     */
    private Menu mMenu;
    /** Edit mode actions for the media. */
    private EditModeActions mEditModeActions;
    /** Key for saving original body text to restore. */
    private static final String KEY_ORIGINAL_BODY_TEXT = "key_original_body_text";
    /** Key for saving original title text to restore. */
    private static final String KEY_ORIGINAL_TITLE_TEXT = "key_original_title_text";
    /** Key for saving original body meta info to restore. */
    private static final String KEY_ORIGINAL_BODY_META_INFO = "key_original_body_meta_info";
    /**
     * Values as loaded from the provider, with null columns turned into "". They stay "" for
     * inserted notes and are compared with the live view contents by nothingChanged.
     */
    private String mOriginalTitleText = "";
    private String mOriginalBodyText = "";
    /**
     * Starts as "", which isNoteInfoChanged treats as a special case.
     */
    private String mOriginalBodyMetaInfo = "";
    /** Key for saving uri to restore. */
    private static final String KEY_URI = "key_uri";
    /**
     * Bundle key for the background uri, which is stored as a string rather than as a parcelable.
     */
    private static final String KEY_BACKGROUND = "key_background";
    /** Key for saving doodle file to restore. */
    private static final String KEY_DOODLE = "key_doodle";
    /** Key for saving voice file uri. */
    private static final String KEY_VOICE = "key_voice";
    /** Key for saving state to restore. */
    private static final String KEY_STATE = "key_state";
    /** Projection to retrieve note info. */
    private static final String[] PROJECTION = new String[] {"title",
            "body", "voice_path",
            "doodle_path", "meta_info",
            "modified", "background" };
    /**
     * Column indexes into PROJECTION; each must match its column's position, so 6 is "background",
     * the seventh name.
     */
    private static final int PROJECTION_TITLE = 0;
    private static final int PROJECTION_BODY = 1;
    private static final int PROJECTION_VOICE_PATH = 2;
    private static final int PROJECTION_DOODLE_PATH = 3;
    private static final int PROJECTION_META_INFO = 4;
    private static final int PROJECTION_MODIFIED_DATE = 5;
    private static final int PROJECTION_BACKGROUND = 6;

    /** Request code to get voice file from voice record activity. */
    private static final int REQUESTCODE_VOICE = 1001;
    /** State of editor initialized to edit. */
    private static final int STATE_EDIT = 0;
    /** State of editor initialized with view intent. */
    private static final int STATE_VIEW = 1;
    /** State of editor initialized with insert intent. */
    private static final int STATE_INSERT = 2;
    /** State of the editor. */
    private int mState;
    /** Uri of the note. */
    private Uri mNoteUri;
    /**
     * Null until onActivityCreated loads or defaults it, and replaced when the user picks a
     * background in the grid.
     */
    private Uri mBackgroundUri = null;
    /**
     * Uri.EMPTY instead of null lets nothingChanged call equals on it before any background is
     * loaded.
     */
    private Uri mOriginalBackgroundUri = Uri.EMPTY;
    /**
     * Holds the uri removed by deleteVoiceValues, so that clearDeletedVoice and getDeletedVoiceUri
     * can still reach it.
     */
    private Uri mDeleteVoiceFileUri;

    /**
     * True only while mGridView is attached to mContainer; it prevents adding or removing the grid
     * twice.
     */
    private boolean mIsColorSelectorShown = false;
    private GridView mGridView;
    private TextWithCheckList mBody;
    private LinedEditText mTitle;
    private static final String KEY_NEED_SHOW_CURSOR = "key_need_show_cursor";
    private LinearLayout mRootLayout = null;
    private FrameLayout mContainer;
    /**
     * Seven columns, so the six backgrounds plus the close icon fit on one row.
     */
    private static final int MAX_LENGTH_OF_BACKGROUND_GRIDVIEW = 7;

    /**
     * Set only when voiceRecordDone receives a playable file. It lets clearDeletedVoice remove a
     * file even when that file equals the original uri.
     */
    private boolean mVoiceRecorded = false;
    /** Max voice file size 512 KB. */
    private static final long MAX_VOICE_LENGTH = 512 * 1024;

    /**
     * When false, onActivityCreated blocks focus to the layout's children and no text field is
     * focused. The value is saved across recreation.
     */
    private boolean mNeedShowCursor = true;
    /**
     * Voice uri the note had when loaded for editing; it stays null for inserts and is the
     * baseline for spotting voice changes.
     */
    private Uri mOriginVoiceFileUri;
    /**
     * Index in the selector list: entries 0 to 5 are backgrounds and 6 is the close icon.
     */
    private static final int CLOSE_ICON_POSITION_OF_BACKGROUND_GRIDVIEW = 6;

    /**
     * Dialog for cancel customized with previous save.
     */
    private AlertDialog mCancelConfirmDialog;

    /**
     * An interface implemented by an object that needs a fast cleanup before
     * being discarded.
     */
    interface CleanUpWhenDiscard {
        /**
         * Called when discarding object.
         */
        public void onCleanUp();
    }

    /**
     * The host must implement EditModeActions; the cast fails here at attach time rather than at
     * the first media call.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            mEditModeActions = (EditModeActions)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement interface EditModeActions");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps fields such as the original voice uri through configuration
        // changes, while the views are rebuilt in onCreateView.
        setHasOptionsMenu(true);
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Because the instance is retained, this runs only on final destruction, so playback owned
        // by the host is not cleared on rotation.
        mEditModeActions.clearMedia();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        // The selector grid is later added to this container as an overlay, so the host must
        // provide a FrameLayout.
        mContainer = (FrameLayout)container;
        View view = inflater.inflate(R.layout.note_editor_edit_mode_fragment,
                container, false);
        mTitle = (LinedEditText) view
                .findViewById(R.id.note_editor_edit_mode_fragment_edt_title);
        mRootLayout = (LinearLayout) view
                .findViewById(R.id.note_editor_edit_mode_layout);
        mBody = (TextWithCheckList) view
                .findViewById(R.id.note_editor_edit_mode_fragment_edt_body_with_checkbox);
        // Mount, unmount and eject events rebuild or clear the voice player. The "file" scheme is
        // needed because these broadcasts carry a file data uri. Each registration is paired with
        // the unregister in onDestroyView.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        iFilter.addDataScheme("file");
        getActivity().registerReceiver(mReceiver, iFilter);
        return view;
    }

    @Override
    public void onDestroyView() {
        if (null != mReceiver) {
            getActivity().unregisterReceiver(mReceiver);
            // Removing the selector along with the views resets mIsColorSelectorShown, so a
            // rebuilt view does not believe the grid is still attached.
            closeColorSelectView();
        }
        // The grid holds this activity as its context, so the next activity builds its own.
        mGridView = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uris are written only when non-null, so the restore path must handle missing keys.
        outState.putInt(KEY_STATE, mState);
        outState.putString(KEY_ORIGINAL_BODY_TEXT, mOriginalBodyText);
        outState.putString(KEY_ORIGINAL_TITLE_TEXT, mOriginalTitleText);
        outState.putString(KEY_ORIGINAL_BODY_META_INFO,
                mOriginalBodyMetaInfo);
        outState.putBoolean(KEY_NEED_SHOW_CURSOR, mNeedShowCursor);
        if (null != mNoteUri) {
            outState.putString(KEY_URI, mNoteUri.toString());
        }
        if (null != mBackgroundUri) {
            outState.putString(KEY_BACKGROUND, mBackgroundUri.toString());
        }
        if (null != mLatestSavedVoiceFileUri) {
            outState.putParcelable(KEY_VOICE, mLatestSavedVoiceFileUri);
        }
        if (null != mLatestSavedDoodleFileUri) {
            outState.putParcelable(KEY_DOODLE, mLatestSavedDoodleFileUri);
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Restoring saved state and temporary saved state.
            mState = savedInstanceState.getInt(KEY_STATE);
            mNeedShowCursor = savedInstanceState.getBoolean(KEY_NEED_SHOW_CURSOR);
            String background = savedInstanceState.getString(KEY_BACKGROUND);
            if (!TextUtils.isEmpty(background)) {
                mBackgroundUri = Uri.parse(background);
            }
            String saveUri = savedInstanceState.getString(KEY_URI);
            if (!TextUtils.isEmpty(saveUri)) {
                mNoteUri = Uri.parse(saveUri);
            }
            mOriginalTitleText = savedInstanceState.getString(KEY_ORIGINAL_TITLE_TEXT, "");
            mOriginalBodyText = savedInstanceState.getString(KEY_ORIGINAL_BODY_TEXT, "");
            mOriginalBodyMetaInfo =
                    savedInstanceState.getString(KEY_ORIGINAL_BODY_META_INFO, "");
            Uri voiceUri = savedInstanceState.getParcelable(KEY_VOICE);
            // The voice is reattached only if its file still exists; otherwise
            // mLatestSavedVoiceFileUri keeps whatever value the retained instance already had.
            if (null != voiceUri && Utils.fileExist(voiceUri)) {
                MediaPlayer mediaPlayer =
                        MediaPlayer.create(getActivity(), voiceUri);
                mEditModeActions.initMedia(mediaPlayer, mState);
                mLatestSavedVoiceFileUri = voiceUri;
            }
            mLatestSavedDoodleFileUri = savedInstanceState.getParcelable(KEY_DOODLE);
        } else {
            // On a fresh start the launching action decides the mode. Any action other than edit
            // or insert leaves mState at 0 and the fields empty.
            final Intent intent = getActivity().getIntent();
            final String action = intent.getAction();
            if (Intent.ACTION_EDIT.equals(action)) {
                mState = STATE_EDIT;
                mNoteUri = intent.getData();
                Cursor cursor =
                        getActivity().getApplicationContext().getContentResolver()
                                .query(mNoteUri, PROJECTION, null, null, null);
                // For a missing or empty row this returns early, which also skips the default
                // background, theme and focus setup below.
                if (cursor == null || 0 == cursor.getCount()
                        || !cursor.moveToFirst()) {
                    if (cursor != null) {
                        // cursor is empty (thought it should not happen).
                        cursor.close();
                    }
                    return;
                }
                // Nulls become "" so the originals match an empty editor field in nothingChanged.
                String titleText = cursor.getString(PROJECTION_TITLE);
                if (null == titleText) {
                    titleText = "";
                }
                mOriginalTitleText = titleText;
                mTitle.setText(titleText);

                String metaInfoStr =
                        cursor.getString(PROJECTION_META_INFO);
                if (null == metaInfoStr) {
                    metaInfoStr = "";
                }
                mOriginalBodyMetaInfo = metaInfoStr;
                String bodyText = cursor.getString(PROJECTION_BODY);
                if (null == bodyText) {
                    bodyText = "";
                }
                // Text and meta info are set together so the checklist state applies to the loaded
                // body.
                mBody.setNoteTextAndMetaInfo(bodyText, metaInfoStr);
                mOriginalBodyText = bodyText;

                String voicePath =
                        cursor.getString(PROJECTION_VOICE_PATH);
                boolean voiceExists = !TextUtils.isEmpty(voicePath);
                // The original voice uri is assigned only once, so a later pass over the retained
                // instance keeps the first loaded value.
                if (voiceExists && null == mOriginVoiceFileUri) {
                    mLatestSavedVoiceFileUri = Uri.parse(voicePath);
                    mOriginVoiceFileUri = mLatestSavedVoiceFileUri;
                }

                // refreshVoiceUi runs only when storage is mounted; it both rebuilds the player
                // and reports whether the file exists. If the stored path has no file, voice_path
                // is blanked and both voice uris are cleared, so the missing audio counts neither
                // as attached nor as changed.
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED) && !refreshVoiceUi()
                        && voiceExists && null != mLatestSavedVoiceFileUri) {
                    // Editor cannot find the audio file.
                    // Clear it from db.
                    ContentValues updatedValues = new ContentValues();
                    updatedValues.put("voice_path", "");

                    getActivity().getContentResolver().update(mNoteUri,
                            updatedValues, null, null);
                    mLatestSavedVoiceFileUri = null;
                    mOriginVoiceFileUri = null;
                }
                // The doodle uri is only carried along; an empty column becomes null.
                String doodleUriString = cursor.getString(PROJECTION_DOODLE_PATH);
                mLatestSavedDoodleFileUri =
                        TextUtils.isEmpty(doodleUriString) ? null : Uri.parse(doodleUriString);
                String backgroundString = cursor.getString(PROJECTION_BACKGROUND);
                // The stored background is used only if none is set yet, so a selection kept by
                // the retained instance wins.
                if (!TextUtils.isEmpty(backgroundString) && null == mBackgroundUri) {
                    mBackgroundUri = Uri.parse(backgroundString);
                    mOriginalBackgroundUri = mBackgroundUri;
                }
                cursor.close();
            } else if (Intent.ACTION_INSERT.equals(action)) {
                // Insert state
                mState = STATE_INSERT;
                // Clearing the intent data leaves the insert with no row uri, and mNoteUri stays
                // null.
                getActivity().getIntent().setData(null);
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    refreshVoiceUi();
                }
            }
        }
        // Default for new notes and for rows without a background. The original is set to the same
        // value so that the default does not count as a change.
        if (null == mBackgroundUri) {
            mBackgroundUri =
                    Uri.parse("com.sonyericsson.notes:drawable/notes_new_background_preview_1");
            mOriginalBackgroundUri = mBackgroundUri;
        }
        // The uri string has the full "package:type/name" form, so getIdentifier with null type
        // and package resolves it to a resource id; an unknown name yields 0.
        // NotesbackgroundMapping turns that id into the full-size image used by the theme.
        int imgResId =
                NotesbackgroundMapping.getBackgroundImgRes(getActivity().getResources()
                        .getIdentifier(mBackgroundUri.toString(),
                                null, null));
        changeThemeBackgroundAndForeground(imgResId);

        // Blocking descendant focus keeps the keyboard closed after hideCursor has been called
        // before the fragment was recreated.
        if (!mNeedShowCursor) {
            mRootLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
        requestFocusAndOpenkeyboard();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUESTCODE_VOICE:
                // A recorder result is kept only if refreshVoiceUi finds the file; a cancelled
                // result or one with no data leaves the current voice untouched.
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.getData() != null) {
                        mLatestSavedVoiceFileUri = data.getData();
                        if (!refreshVoiceUi()) {
                            mLatestSavedVoiceFileUri = null;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        mMenu = menu;
        inflater.inflate(R.menu.note_editor_edit_mode_fragment_options_menu,
                menu);
        // The voice item is hidden when the host reports one of its own; refreshVoiceUi also hides
        // it once audio is attached.
        if (mEditModeActions.hasVoiceGuiItem()
                && mMenu != null) {
            mMenu
                    .findItem(R.id.menu_notes_editor_activity_edit_mode_voice)
                .setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (mBody != null && menu != null) {
            // The title is re-evaluated each time the menu is shown, so it offers to remove the
            // checklist while checkboxes are visible and to add it otherwise.
            MenuItem item =
                menu.findItem(R.id.menu_notes_editor_activity_edit_mode_toggle_check_list);
            if (item != null) {
                item.setTitle(mBody.isCheckboxShow()
                        ? R.string.notes_strings_action_bar_titletip_remove_checklist_txt
                                : R.string.notes_strings_action_bar_titletip_add_checklist_txt);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_notes_editor_activity_edit_mode_voice:
                closeColorSelectView();
                addVoiceRecord();
                break;
            case R.id.menu_notes_editor_activity_edit_mode_toggle_check_list:
                if (mBody != null) {
                    mBody.showCheckbox(!mBody.isCheckboxShow(), true);
                }
                break;
            case R.id.menu_notes_editor_activity_edit_mode_change_color:
                    // The list is rebuilt on every selection, but only the list from the first
                    // call is captured by the adapter and the click listener, because the grid is
                    // created once and reused.
                    final ArrayList<Uri> imgResIds = new ArrayList<Uri>();
                    imgResIds.add(Uri.parse("com.sonyericsson.notes:drawable/notes_new_background_preview_1"));
                    imgResIds.add(Uri.parse("com.sonyericsson.notes:drawable/notes_new_background_preview_2"));
                    imgResIds.add(Uri.parse("com.sonyericsson.notes:drawable/notes_new_background_preview_3"));
                    imgResIds.add(Uri.parse("com.sonyericsson.notes:drawable/notes_new_background_preview_4"));
                    imgResIds.add(Uri.parse("com.sonyericsson.notes:drawable/notes_new_background_preview_5"));
                    imgResIds.add(Uri.parse("com.sonyericsson.notes:drawable/notes_new_background_preview_6"));
                    // The last item is a close icon for the selector.
                    imgResIds.add(Uri.parse("com.sonyericsson.notes:drawable/ic_menu_close_clear_cancel"));
                if (mGridView == null) {
                    mGridView = new GridView(getActivity());
                    final NoteBackgroundsAdapter colorsAdapter =
                            new NoteBackgroundsAdapter(getActivity(), 0, 0, imgResIds);
                    mGridView.setNumColumns(MAX_LENGTH_OF_BACKGROUND_GRIDVIEW);
                    mGridView.setBackgroundColor(Color.DKGRAY);
                    mGridView.setAdapter(colorsAdapter);
                    mGridView.setGravity(Gravity.RIGHT);
                    mGridView.setVerticalSpacing(5);
                    mGridView.setHorizontalSpacing(5);
                    mGridView.setPadding(5, 5, 5, 5);
                    mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(final AdapterView<?> parent, final View view,
                                final int position, final long id) {

                            // The close icon only hides the selector.
                            if(position != CLOSE_ICON_POSITION_OF_BACKGROUND_GRIDVIEW) {
                                // The position indexes imgResIds directly; for example, tapping
                                // position 2 applies the third preview, while tapping position 6
                                // only closes the grid.
                                mBackgroundUri = imgResIds.get(position);
                                int imgResId =
                                        NotesbackgroundMapping.getBackgroundImgRes(getActivity().getResources()
                                                .getIdentifier(mBackgroundUri.toString(),
                                                        null, null));
                                changeThemeBackgroundAndForeground(imgResId);
                            }
                            closeColorSelectView();
                        }
                    });
                    mGridView.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                            // Back while the grid has focus closes it and finishes the activity.
                            // Returning false lets other handlers still see the key.
                            if (keyCode == KeyEvent.KEYCODE_BACK
                                    && event.getAction() == KeyEvent.ACTION_UP) {
                                closeColorSelectView();
                                getActivity().finish();
                            }
                            return false;
                        }
                    });
                }
                // The same menu item toggles the selector open and shut.
                if (mIsColorSelectorShown) {
                    closeColorSelectView();
                } else {
                    float scale = getActivity().getResources().getDisplayMetrics().density;
                    FrameLayout.LayoutParams params = null;
                    // The height is 44 dp converted to pixels, with +0.5f rounding before the int
                    // cast; density 1.5 gives 66.5, so 66 px, and density 2 gives 88.5, so 88 px.
                    params =
                            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                    (int) (44 * scale + 0.5f));
                    params.gravity = Gravity.RIGHT;
                    mContainer.addView(mGridView, params);
                    mIsColorSelectorShown = true;
                }
                break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing unless the grid is currently attached.
     */
    public void closeColorSelectView() {
        if (mIsColorSelectorShown && mGridView != null) {
            mContainer.removeView(mGridView);
            mIsColorSelectorShown = false;
        }
    }

    /**
     * The background goes on a view in the activity's layout, outside this fragment's own view.
     * NotesbackgroundMapping picks a text colour that suits that image for both title and body.
     */
    private void changeThemeBackgroundAndForeground(final int imgResId) {
        getActivity().findViewById(R.id.note_eidtor_parent).
        setBackgroundResource(imgResId);
        int color = NotesbackgroundMapping.getTextColor(getActivity(),
                imgResId);
        mTitle.setTextColor(color);
        mBody.setNoteTextColor(color);
    }

    /**
     * Check if the data currently loaded is not set.
     *
     * @return true if the change of editor content is empty
     */
    public boolean isEmptyNote() {
        // Whitespace-only text counts as empty, and a note with a voice uri is never empty; the
        // doodle and the background are not considered.
        String title = "";
        if (mTitle.getText() != null && mTitle.getText().toString() != null) {
            title = mTitle.getText().toString().trim();
        }

        String body = "";
        if (mBody.getNoteText() != null
            && mBody.getNoteText().toString() != null) {
            body = mBody.getNoteText().toString().trim();
        }
        return title.length() == 0
            && body.length() == 0 && mLatestSavedVoiceFileUri == null;
    }

    /**
     * Check if the note is totally untouched.
     *
     * @return true if nothing in this editor has changed
     */
    public boolean nothingChanged() {
        // An insert is unchanged only while empty; any state other than insert or edit reports
        // unchanged.
        boolean isUnchanged = true;
        if (STATE_INSERT == mState) {
            isUnchanged = isEmptyNote();
        } else if (mState == STATE_EDIT) {
            String title = "";
            if (mTitle == null || mTitle.getText() == null) {
                // title remains "" empty string
            } else {
                title = mTitle.getText().toString();
            }
            String bodyStr = "";
            if (mBody == null || mBody.getNoteText() == null) {
                // body remains "" empty string
            } else {
                bodyStr = mBody.getNoteText().toString();
            }
            // This collects "something changed" across title, body, meta info, voice and
            // background, and the next step inverts it. Voice counts as changed after a recording
            // or a deletion, since the current uri is then no longer the original one.
            isUnchanged =
                !mOriginalTitleText.equals(title)
                || !mOriginalBodyText.equals(bodyStr)
                || isNoteInfoChanged()
                || !Objects.equals(mLatestSavedVoiceFileUri, mOriginVoiceFileUri)
                || !mOriginalBackgroundUri.equals(mBackgroundUri);
            isUnchanged = !isUnchanged;
        }
        return isUnchanged;
    }

    /**
     * Meta info counts as unchanged when there is none, when its string matches the original, or
     * when the original was "" and the checklist is off. For example, an original "" with the
     * checklist toggled on has differing strings and isCheckBoxOn true, so it counts as changed.
     */
    private boolean isNoteInfoChanged() {
        boolean isChanged = true;
        NoteMetaInfo metaInfo = null;
        if (mBody != null) {
            metaInfo = mBody.getNoteMetaInfo();
        }
        String metaInfoString = metaInfo == null ? "" : metaInfo.toString();
        // The original meta info is "" at beginning, so that needs special handling.
        if (metaInfo == null
                || mOriginalBodyMetaInfo.equals(metaInfoString)
                || (mOriginalBodyMetaInfo.equals("") && !metaInfo.isCheckBoxOn())) {
            isChanged = false;
        }
        return isChanged;
    }

    @Override
    public void onHorizontolFling(final int type) {
        if (mBody == null) {
            return;
        }

        if (type == LEFT_TO_RIGHT) {
            mBody.showCheckbox(true, true);
        } else {
            mBody.showCheckbox(false, true);
        }
        mBody.requestTextFocus();
    }

    private void requestFocusAndOpenkeyboard() {
        if (mNeedShowCursor && mBody != null) {
            mBody.requestTextFocus();
        }
    }

    /**
     * Clearing mNeedShowCursor takes effect at the next onActivityCreated, where it blocks
     * descendant focus.
     */
    public void hideCursor() {
        if (mBody == null || mTitle == null) {
            return;
        }

        mBody.hideCursor();
        mTitle.setCursorVisible(false);
        mTitle.clearFocus();
        mNeedShowCursor = false;
    }

    public void setTextFocusable(final boolean isFocusable) {
        if (mTitle != null) {
            mTitle.setFocusable(isFocusable);
        }
        if (mBody != null) {
            mBody.setTextFocusable(isFocusable);
        }
    }

    /**
     * Only sets the flag; focus is requested at the next onActivityCreated, not now.
     */
    public void showCursor() {
        mNeedShowCursor = true;
    }

    private void addVoiceRecord() {
        mEditModeActions.showVoiceRecorder();
    }

    public void deleteVoiceValues() {
        // The voice menu item becomes visible again so the user can record another clip.
        if (mMenu != null) {
            mMenu.findItem(R.id.menu_notes_editor_activity_edit_mode_voice)
                    .setVisible(true);
        }
        // The current uri moves to mDeleteVoiceFileUri, and clearDeletedVoice decides whether the
        // file leaves the media store right away.
        mDeleteVoiceFileUri = mLatestSavedVoiceFileUri;
        mLatestSavedVoiceFileUri = null;
        clearDeletedVoice();
    }

    public void voiceRecordDone(final Uri uri) {
        // The uri is kept only if refreshVoiceUi finds the file; otherwise it is reset to null.
        mLatestSavedVoiceFileUri =  uri;
        if (refreshVoiceUi()) {
            mVoiceRecorded = true;
        } else {
            mLatestSavedVoiceFileUri = null;
        }

    }

    /**
     * Returns true only when a uri is set, storage is mounted and a file exists at the uri's path.
     * On success it builds a player, passes it to the host with mState and hides the voice menu
     * item. On failure nothing is changed, and callers decide whether to drop the uri.
     */
    private boolean refreshVoiceUi() {
        boolean success = false;
        if (mLatestSavedVoiceFileUri != null
                && Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
            File voiceFile = new File(mLatestSavedVoiceFileUri.getPath());
            if (voiceFile.exists()) {
                MediaPlayer mediaPlayer =
                        MediaPlayer.create(getActivity(), mLatestSavedVoiceFileUri);
                mEditModeActions.initMedia(mediaPlayer, mState);
                if (mMenu != null) {
                    MenuItem item = mMenu.findItem(R.id.menu_notes_editor_activity_edit_mode_voice);
                    if (item != null) {
                        item.setVisible(false);
                    }
                }
                success = true;
            }
        }
        return success;

    }

    public Uri getNoteUri() {
        return mNoteUri;
    }
    /**
     * Returns "" before the view exists.
     */
    public String getTitle() {
        String title = "";
        if (mTitle == null) {
            // title remains "" empty string
        } else {
            title = mTitle.getText().toString();
            if (title == null) {
                title = "";
            }
        }
        return title;
    }

    public String getBody() {
        String body = "";
        if (mBody == null || mBody.getNoteText() == null) {
            // body remains "" empty string
        } else {
            body = mBody.getNoteText();
        }
        return body;
    }

    /**
     * Falls back to a default NoteMetaInfo serialised to a string rather than "", so callers
     * always receive a meta info string.
     */
    public String getMetaInfo() {
        String metaInfoStr = "";
        if (mBody == null || mBody.getNoteMetaInfo() == null) {
            // fall back to an empty meta info
            NoteMetaInfo nmInfo = new NoteMetaInfo();
            metaInfoStr = nmInfo.toString();
        } else {
            metaInfoStr = mBody.getNoteMetaInfo().toString();
        }
        return metaInfoStr;
    }

    public Uri getVoiceUri() {
        return mLatestSavedVoiceFileUri;
    }

    public Uri getBackgroundUri() {
        return mBackgroundUri;
    }

    /**
     * For states other than edit or insert, nothingChanged returns true, so this reports false.
     */
    public boolean isDirty() {
        return !nothingChanged();
    }

    /**
     * On remount the player is rebuilt if the file is present. On unmount or eject only the host's
     * media is cleared; the voice uri is kept so that it can be reattached later.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
                refreshVoiceUi();
            } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())
                    || Intent.ACTION_MEDIA_EJECT.equals(intent.getAction())) {
                mEditModeActions.clearMedia();
            }
        }
    };
    /**
     * The text change listener is added in onResume and removed in onPause, so body edits are
     * reported only while the fragment is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mBody != null) {
            mBody.addTextChangeListener();
        }
    }
    public void onPause() {
        super.onPause();
        if (mBody != null) {
            mBody.removeTextChangeListener();
        }
    }
    public void onStart() {
        super.onStart();
    }
    public void onStop() {
        super.onStop();
    }
    public void onDetach() {
        super.onDetach();
    }

    public Uri getDeletedVoiceUri() {
        return mDeleteVoiceFileUri;
    }

    public Uri getOriginVoiceUri() {
        return mOriginVoiceFileUri;
    }

    /**
     * Removes the deleted file from the media store when it differs from the original, or when it
     * equals the original and a recording was made this session. For example, a note loaded with A
     * and then deleted without recording keeps A, while recording B and then deleting B clears B.
     */
    public void clearDeletedVoice() {
        if (mDeleteVoiceFileUri != null
                && (!mDeleteVoiceFileUri.equals(mOriginVoiceFileUri)
                        || (mDeleteVoiceFileUri.equals(mOriginVoiceFileUri) && mVoiceRecorded))) {
            Utils.clearFromMediaStore(getActivity(), mDeleteVoiceFileUri);
        }
    }
}
