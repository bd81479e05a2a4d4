/*
 * Shows one stored note read-only inside the editor activity. It loads the row from the notes
 * content provider and binds either a plain checklist body or, when the note's meta info names an
 * HTML file, that file rendered in a WebView. retrievingData is the central path: it queries a row,
 * binds title, body, doodle, voice and background, and repoints mUri, mNoteID and the activity
 * intent's data at the shown note. A pool thread fills mIds with every note id in list order, and
 * a main-thread Handler takes that result, doodle bitmaps decoded on pool threads, and checklist
 * writes; previous/next buttons step through mIds. Saved instance state restores the view without
 * querying the provider.
 */
package com.sonyericsson.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import com.sonyericsson.notes.components.TextWithCheckList;
import com.sonyericsson.notes.sync.NoteSyncAccountManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * This class is the fragment which is used to listen user's event
 * And then show view mode window for user to view the note.
 */
public class NoteEditorViewModeFragment extends Fragment {

    private static final String TAG = NoteEditorViewModeFragment.class.getSimpleName();

    private static final boolean DEBUG = false;

    /**
     * Column indexes into PROJECTION; each must match the position of its name in that array, so
     * PROJECTION_META_INFO, 8, reads "meta_info", the ninth entry.
     */
    private static final int PROJECTION_ID = 0;

    private static final int PROJECTION_TITLE = 1;

    private static final int PROJECTION_BODY = 2;

    private static final int PROJECTION_DOODLE_PATH = 3;

    private static final int PROJECTION_VOICE_PATH = 4;

    private static final int PROJECTION_SYNC_UID = 5;

    private static final int PROJECTION_MODIFIED_DATE = 6;

    private static final int PROJECTION_BACKGROUND = 7;

    private static final int PROJECTION_META_INFO = 8;

    private static final int STATE_EDIT = 0;

    private static final int STATE_VIEW = 1;

    private static final int STATE_INSERT = 2;

    /**
     * Bundle keys written by onSaveInstanceState and read back by onActivityCreated when the
     * fragment is recreated.
     */
    private static final String KEY_TITLE = "NoteEditorViewModeFragment_KeyTitle";

    private static final String KEY_BODY = "NoteEditorViewModeFragment_KeyBody";

    private static final String KEY_DOODLE = "NoteEditorViewModeFragment_KeyDoodle";

    private static final String KEY_VOICE = "NoteEditorViewModeFragment_KeyVoice";

    private static final String KEY_BACKGROUND = "NoteEditorViewModeFragment_Background";

    private static final String KEY_META_DATA_INFO = "NoteEditorViewModeFragment_KeyMetaDataInfo";

    private static final String KEY_URI = "NoteEditorViewModeFragment_uri";

    private static final String KEY_NOTE_ID = "NoteEditorViewModeFragment_note_id";

    /**
     * Order must stay in step with the PROJECTION_* indexes. The same array is also the projection
     * of the all-notes query in updateAllNotesIDList.
     */
    private static final String[] PROJECTION = new String[] {
            "_id", "title",
            "body", "doodle_path",
            "voice_path", "sync_uid",
            "modified", "background",
            "meta_info",
    };

    /**
     * Host activity, cast in onAttach; receives the voice player, the doodle URI and media clear
     * requests.
     */
    private ViewModeActions mViewModeActions;

    /**
     * URI of the note now shown. It is first taken from the activity intent, then rebuilt from the
     * row id in retrievingData, and restored from the saved bundle after recreation.
     */
    private Uri mUri;

    /**
     * Non-null only after a voice file was found to exist or was restored; it feeds the share
     * intent and is cleared when storage goes away.
     */
    private Uri mVoiceUri = null;

    /**
     * Background as a resource name string; it is turned back into an id with getIdentifier before
     * the theme is applied.
     */
    private String mBackgroundImg;

    private long mNoteID;

    private ImageButton mPreBtn;

    private ImageButton mNextBtn;

    /**
     * Ids of all notes as strings, in the order of the list query. mCurrentIdIndex points into it
     * and becomes -1 when the shown note is not in the list.
     */
    private ArrayList<String> mIds;

    private int mCurrentIdIndex = 0;

    private AlertDialog mConfirmDialog;

    private TextView mTitle;

    private TextWithCheckList mBody;

    private WebView mBodyWebView;

    private ScrollView mBodyNormalNote;

    /**
     * The tag of this view carries the doodle path string, or "" for none; saving state and
     * sharing read the tag rather than the image.
     */
    private ImageView mDoodle;

    /**
     * mEvernoteBody, mEvernoteTitle and mEvernoteImage hold the raw fields of an HTML-body note
     * for sharing. bindAppropriateBody resets them to "" on every bind and fills them only after
     * the HTML loaded.
     */
    private String mEvernoteBody;

    private String mEvernoteTitle;

    private String mEvernoteImage;

    private static final String KEY_FOR_HANDLER_NOTE_URI = "KEY_FOR_HANDLER_NOTE_URI";

    private static final String KEY_FOR_HANDLER_NOTE_META_INFO_STR = "KEY_FOR_HANDLER_NOTE_META_INFO_STR";

    /**
     * Created on the main thread in onActivityCreated, so its messages run there. Until then it is
     * null, which is why the pool-thread code checks it before posting.
     */
    private Handler mHandler;

    /**
     * Registered in onCreate and unregistered in onDestroy. A remount reloads the note named by
     * the intent data, and an unmount or eject releases the player and forgets the voice URI.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
                // Because retrievingData keeps the intent data pointing at the displayed note, this
                // reload shows the note the user moved to, not the one first opened.
                retrievingData(GET_DATA_CURRENT);
            } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())
                    || Intent.ACTION_MEDIA_EJECT.equals(intent.getAction())) {
                mViewModeActions.clearMedia();
                mVoiceUri = null;
            }
        }
    };

    @Override
    public void onAttach(Activity pActivity) {
        super.onAttach(pActivity);
        try {
            // The host must implement ViewModeActions; otherwise the cast failure is rethrown with
            // a message naming the activity.
            mViewModeActions = (ViewModeActions) pActivity;
        } catch (ClassCastException e) {
            String msg = getActivity().toString()
                    + " must implement ViewModeActions";
            throw new ClassCastException(msg);
        }
    }

    @Override
    public void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media mount and eject broadcasts carry a file-scheme data URI, and a filter without a
        // data scheme would not match them.
        filter.addDataScheme("file");
        getActivity().registerReceiver(mReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        View noteEditorView = pInflater.inflate(
                R.layout.note_editor_view_mode_fragment, pContainer, false);
        mTitle = (TextView) noteEditorView.findViewById(R.id.note_editor_view_mode_fragment_title);
        mBody = (TextWithCheckList) noteEditorView
                .findViewById(R.id.note_editor_view_mode_fragment_body_with_checkbox);
        mBodyWebView = (WebView) noteEditorView
                .findViewById(R.id.note_editor_view_mode_fragment_complex_view_board);
        mDoodle = (ImageView) noteEditorView.findViewById(R.id.note_editor_view_mode_fragment_doodle);
        // The previous and next buttons live in the activity layout, not in this fragment's view,
        // so they can be null; updatePreAndNextButtonState returns early in that case.
        mPreBtn = (ImageButton) getActivity().findViewById(R.id.note_editor_activity_btn_previous);
        mNextBtn = (ImageButton) getActivity().findViewById(R.id.note_editor_activity_btn_next);
        mBodyNormalNote = (ScrollView) noteEditorView.findViewById(R.id.note_editor_view_normal_note);
        // Hooks the checkbox listener before any content is bound.
        bindWidgetAction();

        return noteEditorView;
    }

    @Override
    public void onSaveInstanceState(Bundle pOutState) {
        super.onSaveInstanceState(pOutState);
        // Relies on mUri having been set, either by retrievingData or by an earlier restore.
        pOutState.putString(KEY_TITLE, mTitle.getText().toString());
        pOutState.putString(KEY_BODY, mBody.getNoteText());
        pOutState.putString(KEY_META_DATA_INFO, mBody.getNoteMetaInfo().toString());
        pOutState.putString(KEY_BACKGROUND, mBackgroundImg);
        pOutState.putString(KEY_URI, mUri.toString());
        pOutState.putLong(KEY_NOTE_ID, mNoteID);
        // The doodle key is written only for a non-empty tag. On restore, a missing key is treated
        // as no doodle, and the view is hidden.
        final String doodleUri = (String) mDoodle.getTag();
        if (!TextUtils.isEmpty(doodleUri)) {
            pOutState.putString(KEY_DOODLE, doodleUri);
        }
        if (mVoiceUri != null) {
            pOutState.putParcelable(KEY_VOICE, mVoiceUri);
        }
    }

    @Override
    public void onActivityCreated(Bundle pSavedInstanceState) {
        super.onActivityCreated(pSavedInstanceState);
        setHasOptionsMenu(true);
        mIds = new ArrayList<String>();

        // MSG_ALL_IDS_UPDATED finds the shown note in the fresh list. For example, with mIds
        // ["4","9","12"] and mNoteID 9 the index becomes 1 and both buttons are enabled; an id not
        // in the list gives -1, which disables both.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message pMsg) {
                switch (pMsg.what) {
                    case MSG_ALL_IDS_UPDATED:
                        mCurrentIdIndex = mIds
                                .indexOf(String.valueOf(mNoteID));
                        updatePreAndNextButtonState();
                        break;
                    case MSG_UPDATE_CHECKLIST:
                        String noteUri = pMsg.getData().getString(
                                KEY_FOR_HANDLER_NOTE_URI, "");

                        String metaInfoStr = pMsg.getData().getString(
                                KEY_FOR_HANDLER_NOTE_META_INFO_STR, "");
                        // The provider is written only when both the note URI and the meta info
                        // string arrived non-empty.
                        if (!TextUtils.isEmpty(noteUri) && !TextUtils.isEmpty(metaInfoStr)) {
                            Uri uri = Uri.parse(noteUri);
                            updateNoteMetaInfoSync(uri, metaInfoStr);
                        }

                        break;
                    case MSG_SET_DOODLE_PIC:
                        // The drawable is decoded on a pool thread and only attached to the view
                        // here, on the main thread, unless the note now shown has no doodle.
                        if (!TextUtils.isEmpty((String) mDoodle.getTag())) {
                            mDoodle.setImageDrawable((Drawable) pMsg.obj);
                            mDoodle.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        // Restore path: the view is rebuilt from the bundle without querying the provider. The
        // background name and the doodle file are resolved again.
        if (pSavedInstanceState != null) {
            mTitle.setText(pSavedInstanceState.getString(KEY_TITLE));
            mNoteID = pSavedInstanceState.getLong(KEY_NOTE_ID);
            mUri = Uri.parse(pSavedInstanceState.getString(KEY_URI));
            mBackgroundImg = pSavedInstanceState
                    .getString(KEY_BACKGROUND);
            // -1 is passed to NotesbackgroundMapping when no background name was saved.
            int resId = -1;
            if (!TextUtils.isEmpty(mBackgroundImg)) {
                resId = getActivity().getResources().getIdentifier(mBackgroundImg,
                        null, null);
            }
            changeThemeBackground(NotesbackgroundMapping
                    .getBackgroundImgRes(resId));
            String metaInfoStr = pSavedInstanceState.getString(KEY_META_DATA_INFO);
            String doodle = pSavedInstanceState.getString(KEY_DOODLE);
            if (!TextUtils.isEmpty(doodle)) {
                Uri doodleUri = Uri.parse(doodle);
                // The doodle is shown again only if its file still exists. If it is gone, the view
                // is not made visible and the tag is not set.
                if (Utils.fileExist(doodleUri)) {
                    setDoodleImage(doodleUri);
                    mDoodle.setTag(doodle);
                }
            } else {
                mDoodle.setTag("");
                mDoodle.setVisibility(View.GONE);
            }
            // The voice URI is kept even when the file is missing, but a player is only created
            // when the file exists.
            Uri voiceUri = pSavedInstanceState.getParcelable(KEY_VOICE);
            if (voiceUri != null) {
                if (Utils.fileExist(voiceUri)) {
                    MediaPlayer mediaPlayer = MediaPlayer.create(
                            getActivity(), voiceUri);
                    mViewModeActions.initMedia(mediaPlayer, STATE_VIEW);
                }
                mVoiceUri = voiceUri;
            }
            // The saved meta info decides again between the plain body and the HTML body.
            bindAppropriateBody(metaInfoStr, pSavedInstanceState.getString(KEY_TITLE),
                    pSavedInstanceState.getString(KEY_BODY), doodle);
        } else {
            retrievingData(GET_DATA_CURRENT);
        }

        // The id list is rebuilt off the main thread each time the activity is created; the result
        // comes back as MSG_ALL_IDS_UPDATED.
        GlobalThreadPool.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                updateAllNotesIDList();
            }
        });
    }

    /**
     * Passes only the path part of the URI on, so a file: URI and a plain path end up as the same
     * file name.
     */
    private void setDoodleImage(Uri doodle) {
        if (doodle != null) {
            String fileName = doodle.getPath();
            if (!TextUtils.isEmpty(fileName)) {
                loadDoodlePic(getActivity(), fileName);
            }
        }
    }

    /**
     * Load the given pic to the doodle widgit in a thread.
     *
     * @param pActivity The activity which need load doodle.
     * @param pFileName The Doodle file full path.
     */
    public void loadDoodlePic(Activity pActivity, final String pFileName) {
        // Returns at once; the file check and decoding run on the shared thread pool.
        if (pActivity == null || pFileName == null) {
            return;
        }
        GlobalThreadPool.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                readContentFromFile(pFileName);
            }
        });
    }

    /**
     * Opens the file only to test that available() is positive. It then decodes it with
     * BitmapDrawable.createFromPath and posts the result to mHandler. It returns false for a null
     * name, a missing file, an empty file or a read error.
     */
    private boolean readContentFromFile(String fileName) {
        if (fileName == null) {
            return false;
        }

        InputStream input = null;
        File file = null;
        boolean result = true;

        try {
            file = new File(fileName);
            input = new FileInputStream(file);
            int count = input.available();
            if (count > 0) {
                if (mHandler != null) {
                    Message message = mHandler.obtainMessage();
                    message.what = MSG_SET_DOODLE_PIC;
                    message.obj = BitmapDrawable.createFromPath(fileName);
                    // Any doodle message still waiting in the queue is dropped before sending, so
                    // only the newest decoded image is applied.
                    mHandler.removeMessages(MSG_SET_DOODLE_PIC);
                    mHandler.sendMessage(message);
                }
            } else {
                result = false;
            }
        } catch (FileNotFoundException e) {
            result = false;
        } catch (IOException e) {
            result = false;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    // Ignored, nothing more to do with the stream.
                }
            }
        }
        return result;
    }

    private void bindWidgetAction() {
        // Every checkbox toggle writes the complete meta info string of the body for the note at
        // mUri.
        mBody.addOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton pButtonView, boolean pIsChecked) {
                updateNoteMetaInfoAsync(mUri, mBody.getNoteMetaInfo().toString());
            }
        });
    }

    /**
     * Async update note's meta info if the note is changed.
     * @param pUri
     *            The note's uri Locate in database.
     * @param pMetaInfoString
     *            The note's meta info.
     */
    private void updateNoteMetaInfoAsync(Uri pUri, String pMetaInfoString) {
        // The provider write itself happens when the handler processes MSG_UPDATE_CHECKLIST on the
        // main thread.
        Message message = Message.obtain(mHandler, MSG_UPDATE_CHECKLIST);
        Bundle bundle = new Bundle();
        bundle.putString(KEY_FOR_HANDLER_NOTE_URI, pUri.toString());
        bundle.putString(KEY_FOR_HANDLER_NOTE_META_INFO_STR, pMetaInfoString);
        message.setData(bundle);
        mHandler.sendMessage(message);
    }

    /**
     * This is used to sync update Note's meta info
     * Just for async thread to do the job.
     * @param pUri
     * @param pMetaInfoString
     */
    private void updateNoteMetaInfoSync(Uri pUri, String pMetaInfoString) {
        // Only the meta_info column is changed. Nothing is written if the fragment is no longer
        // attached to an activity.
        ContentValues cv = new ContentValues();
        cv.put("meta_info", pMetaInfoString);

        Activity activity = getActivity();
        if (activity == null || activity.getContentResolver() == null) {
            return;
        }
        activity.getContentResolver().update(pUri, cv, null, null);
    }

    private void updateAllNotesIDList() {
        // Runs on a pool thread, so the fragment may already be detached from its activity.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Reuses the query held by the LastQueryStatment singleton, so previous and next follow
        // the order of that query. When none is stored, it builds one for all notes of the current
        // account, ordered by Utils.mapNotesOrderToStringFromId with -1.
        LastQueryStatment lastQuery = LastQueryStatment.getInstance();

        if (lastQuery.mUri == null) {
            lastQuery.mUri = NoteProvider.CONTENT_URI;
            lastQuery.mProjections = PROJECTION;
            // Get current Account
            NoteSyncAccountManager nsmgr = NoteSyncAccountManager.getInstance();
            lastQuery.mWhere = "account_id" + "="
                    + nsmgr.getCurrentAccount(activity).getAccountID();
            lastQuery.mWhereArgs = null;
            lastQuery.mOrderBy = Utils.mapNotesOrderToStringFromId(activity,
                    -1);
        }

        // Runs on a pool thread. A new list is filled with the _id column in cursor order and
        // then replaces mIds, so the main thread never reads a list that is being filled.
        Cursor allNotesCursor = activity.getApplicationContext()
                .getContentResolver()
                .query(lastQuery.mUri, PROJECTION, lastQuery.mWhere,
                        lastQuery.mWhereArgs, lastQuery.mOrderBy);
        if (mIds != null) {
            ArrayList<String> ids = new ArrayList<String>();
            // With a null cursor the list is left as it was and no message is sent, so the buttons
            // keep their current state.
            if (allNotesCursor != null) {
                if (allNotesCursor.getCount() > 0) {
                    allNotesCursor.moveToFirst();
                    do {
                        ids.add(allNotesCursor.getString(allNotesCursor
                                .getColumnIndex("_id")));
                    } while (allNotesCursor.moveToNext());
                }
                allNotesCursor.close();
                mIds = ids;

                if (mHandler != null) {
                    mHandler.sendEmptyMessage(MSG_ALL_IDS_UPDATED);
                }
            }
        } else {
            if (allNotesCursor != null) {
                allNotesCursor.close();
            }
        }
    }

    /**
     * Selectors for retrievingData; any other value makes it return without doing anything.
     */
    private static final int GET_DATA_CURRENT = 0;

    private static final int GET_DATA_PREVIOUS = 1;

    private static final int GET_DATA_NEXT = 2;

    /**
     * Message codes handled by mHandler.
     */
    private static final int MSG_ALL_IDS_UPDATED = 0;

    private static final int MSG_CONTENT_LOADED = 1;

    private static final int MSG_UPDATE_CHECKLIST = 2;

    private static final int MSG_SET_DOODLE_PIC = 3;

    /**
     * Loads one note row and binds it to the views. CURRENT uses the intent's URI; PREVIOUS and
     * NEXT first move mCurrentIdIndex and build the URI from mIds. Afterwards mNoteID, mUri, the
     * intent data, the voice player and the background all describe the row shown.
     */
    private void retrievingData(int whichData) {
        // Cleared first so that a note without a doodle does not keep the previous note's path for
        // saving or sharing.
        mDoodle.setTag("");
        Cursor c = null;
        if (whichData == GET_DATA_CURRENT) {
            Intent intent = getActivity().getIntent();
            mUri = intent.getData();
            // Get the note!
            c = getActivity().getApplicationContext().getContentResolver()
                    .query(mUri, PROJECTION, null, null, null);
        } else if (whichData == GET_DATA_PREVIOUS) {
            // At index 0 nothing is queried; the cursor stays null, the views keep the current
            // note, and only the menu is refreshed.
            if (mCurrentIdIndex > 0) {
                mCurrentIdIndex--;
                c = getActivity()
                        .getApplicationContext()
                        .getContentResolver()
                        .query(ContentUris.withAppendedId(
                                NoteProvider.CONTENT_URI,
                                Long.parseLong(mIds.get(mCurrentIdIndex))),
                                PROJECTION, null, null, null);
            }
        } else if (whichData == GET_DATA_NEXT) {
            // Stops at the last id. For example, with three ids and index 2 no query is made.
            if (mIds != null && mCurrentIdIndex < mIds.size() - 1) {
                mCurrentIdIndex++;
                c = getActivity()
                        .getApplicationContext()
                        .getContentResolver()
                        .query(ContentUris.withAppendedId(
                                NoteProvider.CONTENT_URI,
                                Long.parseLong(mIds.get(mCurrentIdIndex))),
                                PROJECTION, null, null, null);
            }
        } else {
            return;
        }

        // Only the first row of the cursor is bound.
        if (c != null && c.moveToFirst() && c.getCount() > 0) {
            String title = c.getString(PROJECTION_TITLE);
            String doodle = c.getString(PROJECTION_DOODLE_PATH);

            bindAppropriateBody(c.getString(PROJECTION_META_INFO), title, c.getString(PROJECTION_BODY), doodle);

            // When the HTML body is shown, the plain title and body are emptied and the doodle
            // view is hidden, because the HTML page already carries the title and the doodle. The
            // body keeps the meta info, so a restore shows the HTML body again.
            if (mBodyWebView != null && mBodyWebView.getVisibility() == View.VISIBLE) {
                mTitle.setText(null);
                mBody.setNoteTextAndMetaInfo(null, c.getString(PROJECTION_META_INFO));
                mDoodle.setVisibility(View.GONE);
            } else {
                mTitle.setText(title);
                // A touch down on the title switches the activity to edit mode. Returning true
                // consumes every touch on the title.
                mTitle.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View pV, MotionEvent pEvent) {
                        if (pEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            ((NoteEditorActivity) getActivity()).switchToEditMode();
                            getActivity().invalidateOptionsMenu();
                        }
                        return true;
                    }
                });
                // The doodle is shown only when the path is non-empty and its file exists. The
                // activity is told about the doodle either way, receiving null when there is none.
                if (!TextUtils.isEmpty(doodle) && Utils.fileExist(Uri.parse(doodle))) {
                    Uri doodleUri = Uri.parse(doodle);
                    setDoodleImage(doodleUri);
                    mDoodle.setTag(doodle);
                    mViewModeActions.updateDoodle(doodleUri);
                } else {
                    mDoodle.setVisibility(View.GONE);
                    mViewModeActions.updateDoodle(null);
                }
            }
            // Step0: update the current note id
            mNoteID = c.getLong(PROJECTION_ID);
            mUri = ContentUris.withAppendedId(NoteProvider.CONTENT_URI,
                    mNoteID);
            getActivity().getIntent().setData(mUri);

            // Step1: init the voice
            String voice = c.getString(PROJECTION_VOICE_PATH);
            // The previous note's clip is let go first, so a missing file or unmounted storage
            // leaves none.
            mViewModeActions.clearMedia();
            mVoiceUri = null;
            if (!TextUtils.isEmpty(voice)) {
                // Voice handling runs only while external storage is mounted; otherwise this step
                // does nothing.
                String sdStatus = Environment.getExternalStorageState();
                if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
                    Uri tempUri = Uri.parse(voice);
                    File file;
                    // The stored voice path may be a file: URI or a bare path. The file: form is
                    // reduced to its path before the existence test.
                    if(tempUri.getScheme()!=null && tempUri.getScheme().equals("file")){
                        file = new File(tempUri.getPath());
                    }else{
                        file = new File(voice);
                    }
                    if (file.exists()) {
                        MediaPlayer mediaPlayer = MediaPlayer.create(
                                getActivity(), Uri.parse(voice));
                        mViewModeActions.initMedia(mediaPlayer, STATE_VIEW);
                        mVoiceUri = Uri.parse(voice);
                    } else {
                        // When the voice file is gone, voice_path is emptied for this row, matched
                        // on column 0, which is _id. The missing file is therefore not looked for
                        // again.
                        ContentValues values = new ContentValues();
                        values.put("voice_path", "");
                        String where = "_id" + "=" + c.getInt(PROJECTION_ID);
                        getActivity().getContentResolver().update(
                                NoteProvider.CONTENT_URI, values, where, null);
                    }
                }
            }

            // Step2: update the background
            mBackgroundImg = c
                    .getString(PROJECTION_BACKGROUND);
            // -1 stands for no stored background and is passed on to the mapping as is.
            int resId = -1;
            if (!TextUtils.isEmpty(mBackgroundImg)) {
                resId = getActivity().getResources().getIdentifier(
                        mBackgroundImg, null, null);
            }
            changeThemeBackground(NotesbackgroundMapping
                    .getBackgroundImgRes(resId));
            c.close();
        } else {
            if (c != null) {
                c.close();
            }
        }
        // Invalidating the menu makes it be built again, so the share intent and the edit item
        // follow the note just shown.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * NoteMetaInfo supplies an HTML file path. An empty path selects the plain checklist body,
     * anything else the WebView. The fields used for sharing are reset on every call.
     */
    private void bindAppropriateBody(String pNoteMetaInfo, String pTitle, String pBody, String pDoodle) {
        NoteMetaInfo noteMetaInfo = new NoteMetaInfo(pNoteMetaInfo);
        String htmlBodyPathname = noteMetaInfo.getHtmlBodyPathname();
        mEvernoteBody = "";
        mEvernoteTitle = "";
        mEvernoteImage = "";
        if (TextUtils.isEmpty(htmlBodyPathname)) {
            mBodyWebView.setVisibility(View.GONE);
            mBodyNormalNote.setVisibility(View.VISIBLE);
            mBody.setNoteTextAndMetaInfo(pBody, pNoteMetaInfo);
            // Requests focus but returns false, so the click listener below still receives the
            // tap. A new touch clears the flag left by a link whose click was never delivered.
            mBody.setOnTextTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View pV, MotionEvent pEvent) {
                    if (pEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        mBody.setIsLinkClicked(false);
                    }
                    pV.requestFocus();
                    return false;
                }
            });
            mBody.setOnTextClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View pV) {
                    // A tap that hit a link does not switch to edit mode. The flag is reset after
                    // every click, so the next tap is judged on its own.
                    if (!mBody.isLinkClicked()) {
                        ((NoteEditorActivity) getActivity()).switchToEditMode();
                        getActivity().invalidateOptionsMenu();
                    }
                    mBody.setIsLinkClicked(false);
                }});
        } else {
            mBodyWebView.setVisibility(View.VISIBLE);
            mBodyNormalNote.setVisibility(View.GONE);
            // The HTML file is read only when Utils.isSdCardOKForWrite succeeds; otherwise the
            // WebView is made visible but nothing is loaded into it.
            if (Utils.isSdCardOKForWrite(getActivity(), true)) {
                File htmlFile = new File(htmlBodyPathname);
                FileInputStream fis = null;
                String htmlContent = null;
                try {
                    fis = new FileInputStream(htmlFile);
                    // Reads the file with one read call into a buffer sized by available(), then
                    // decodes it with the platform default charset.
                    byte[] buffer = new byte[fis.available()];
                    fis.read(buffer);
                    htmlContent = composeHtmlWithTitleAndDoodle(new String(buffer), pTitle, pDoodle);
                } catch (FileNotFoundException e) {
                    // The html body file is missing, handled below.
                } catch (IOException e) {
                    // The html body could not be read, handled below.
                } finally {
                    try {
                        if (fis != null) {
                            fis.close();
                        }
                    } catch (IOException e) {
                        // Ignored, nothing more to do with the stream.
                    }
                }
                // On success the raw fields are kept for sharing. If reading failed because the
                // file no longer exists, a dialog asks the user to sync again; any other read
                // failure shows nothing.
                if (htmlContent != null) {
                    mBodyWebView.loadDataWithBaseURL("about:blank", htmlContent, "text/html", "UTF-8", null);
                    mEvernoteBody = pBody;
                    mEvernoteTitle = pTitle;
                    mEvernoteImage = pDoodle;
                } else if (!(new File(htmlBodyPathname).exists())) {
                    new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.notes_strings_option_menu_sort_txt)
                    .setCancelable(true)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.notes_strings_evernote_sync_again)
                    .setTitle(android.R.string.dialog_alert_title)
                    .setNegativeButton(android.R.string.ok, null)
                    .create()
                    .show();
                }
            }
        }
    }

    /**
     * Inserts a centred title block before the first "<en-note" and an image block before the
     * first "</en-note>". The image is as wide as the screen in pixels. The doodle position is
     * searched after the title insert, so the shift from the first insert is already counted. The
     * title is HTML-escaped, so "A&B" becomes "A&amp;B".
     */
    private String composeHtmlWithTitleAndDoodle(String pRawHtml, String pTitle, String pDoodlePath) {
        StringBuffer sb = new StringBuffer(pRawHtml);
        if (pTitle != null) {
            int posToInsertTitle = sb.indexOf("<en-note");
            if (posToInsertTitle != -1) {
                String titleHtmlText = "<html><body><h3 align=\"center\">" + TextUtils.htmlEncode(pTitle)
                        + "</h3></body></html>";
                sb.insert(posToInsertTitle, titleHtmlText);
            }
        }
        if (pDoodlePath != null) {
            int posToInsertDoodle = sb.indexOf("</en-note>");
            if (posToInsertDoodle != -1) {
                DisplayMetrics displaymetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay()
                        .getMetrics(displaymetrics);
                String doodleHtmlText = "<html><body><img src=\"" + pDoodlePath
                        + "\" width=\"" + displaymetrics.widthPixels + "\"/></body></html>";
                sb.insert(posToInsertDoodle, doodleHtmlText);
            }
        }
        return sb.toString();
    }

    /**
     * Sets the background on the activity's parent view. The title and body text colours are then
     * derived from the same resource id, so the text stays readable on it.
     */
    private void changeThemeBackground(int pResId) {
        Activity activity = getActivity();
        if (activity != null) {
            View v = activity.findViewById(R.id.note_eidtor_parent);
            if (v != null) {
                v.setBackgroundResource(pResId);
            }
        }

        mBody.setNoteTextColor(NotesbackgroundMapping.getTextColor(getActivity(), pResId));
        mTitle.setTextColor(NotesbackgroundMapping.getTextColor(getActivity(), pResId));
    }

    private void updatePreAndNextButtonState() {
        if (mPreBtn == null || mNextBtn == null) {
            return;
        }

        // Set the state of pre button when update the state.
        if (mIds == null || mIds.size() == 0 || mCurrentIdIndex == 0
                || mCurrentIdIndex == -1) {
            mPreBtn.setEnabled(false);
        } else {
            mPreBtn.setEnabled(true);
        }

        if (mIds == null || mIds.size() == 0
                || mCurrentIdIndex == mIds.size() - 1 || mCurrentIdIndex == -1) {
            mNextBtn.setEnabled(false);
        } else {
            mNextBtn.setEnabled(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu pMenu, MenuInflater pInflater) {
        // The share intent is built from whatever is displayed at the moment the menu is created.
        pInflater.inflate(R.menu.note_editor_view_mode_fragment_options_menu, pMenu);
        ShareActionProvider shareActionProvider = (ShareActionProvider)
                pMenu.findItem(R.id.selectmode_option_share).getActionProvider();
        shareActionProvider.setShareIntent(makeShareIntent());
        super.onCreateOptionsMenu(pMenu, pInflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu pMenu) {
        if (pMenu != null) {
            MenuItem itemEdit = pMenu.findItem(R.id.menu_notes_editor_activity_edit_mode_doodle);
            // The doodle edit item is hidden and disabled while an HTML body is displayed.
            if (mBodyWebView != null && mBodyWebView.getVisibility() == View.VISIBLE) {
                itemEdit.setEnabled(false);
                itemEdit.setVisible(false);
            } else {
                itemEdit.setEnabled(true);
                itemEdit.setVisible(true);
            }
        }
        super.onPrepareOptionsMenu(pMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem) {
        switch (pItem.getItemId()) {
            // Asks for confirmation first. On confirm, only mNoteID is deleted through
            // NoteDeleteMaster, and the activity finishes if it is still attached.
            case R.id.menu_notes_editor_activity_view_mode_delete : {
                    Resources resource = getActivity().getResources();
                    String alertBody = resource.getQuantityString(R.plurals.notes_strings_list_dlg_content_delete_txt, 1);
                    TextView tvBody = (TextView) LayoutInflater.from(getActivity()).inflate(
                            R.layout.alert_dialog_body, null);
                    tvBody.setText(alertBody);
                    CharSequence delChar = resource
                            .getString(R.string.notes_strings_dlg_delete_txt);
                    CharSequence cancelChar = resource
                            .getString(android.R.string.cancel);
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            getActivity());
                    builder.setView(tvBody);
                    builder.setCancelable(true);
                    builder.setNegativeButton(cancelChar, null);
                    builder.setPositiveButton(delChar,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface pDialog,
                                        int pWhich) {
                                    NoteDeleteMaster ndm = NoteDeleteMaster.build(
                                            getActivity(),
                                            NoteDeleteMaster.LOGICALLY);
                                    HashSet<Long> noteIds = new HashSet<Long>();
                                    noteIds.add(mNoteID);
                                    if (ndm != null) {
                                        ndm.deleteNotes(noteIds);
                                    }
                                    Activity activity = getActivity();
                                    if (activity != null) {
                                        activity.finish();
                                    }
                                }
                            });
                    mConfirmDialog = builder.show();
                }
                break;
            // Finishes this screen and opens the notes list with FLAG_ACTIVITY_CLEAR_TOP.
            case android.R.id.home: {
                    getActivity().finish();
                    Intent intent = new Intent(getActivity(), NotesListActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                break;
            default :
                break;

        }
        // Handled items also fall through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(pItem);
    }

    /**
     * Combines the voice URI, the doodle URI and the title and body text into one intent through
     * Utils.createSharedIntent. For an HTML note it takes the raw stored fields; otherwise it
     * takes what the plain views show. Title and body are separated by a newline only when both
     * are present.
     */
    private Intent makeShareIntent() {
        boolean isEvernote = false;
        if (mBodyWebView != null && mBodyWebView.getVisibility() == View.VISIBLE) {
            isEvernote = true;
        }

        ArrayList<Uri> voices = new ArrayList<Uri>();
        if (mVoiceUri != null) {
            voices.add(mVoiceUri);
        }
        ArrayList<Uri> doodles = new ArrayList<Uri>();
        if (isEvernote) {
            if (!TextUtils.isEmpty(mEvernoteImage)) {
                doodles.add(Uri.parse(mEvernoteImage));
            }
        } else {
           if (mDoodle != null) {
               String doodle = (String) mDoodle.getTag();
               if (!TextUtils.isEmpty(doodle)) {
                   doodles.add(Uri.parse(doodle));
               }
           }
        }
        StringBuffer sb = new StringBuffer();
        if (isEvernote) {
            if (!TextUtils.isEmpty(mEvernoteTitle)) {
                sb.append(mEvernoteTitle);
            }
        } else {
            if (mTitle != null && mTitle.getText() != null) {
                sb.append(mTitle.getText());
            }
        }

        if (isEvernote) {
            if (!TextUtils.isEmpty(mEvernoteBody)) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(mEvernoteBody);
            }
        } else {
            if (mBody != null) {
                String bodyText = mBody.getNoteText();
                // to avoid the last line break, we should remove it
                if (bodyText != null && bodyText.length() > 1) {
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    sb.append(bodyText.substring(0, bodyText.length() - 1));
                }
            }
        }
        return Utils.createSharedIntent(voices, doodles, sb.toString());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the voice player, unregisters the media receiver and destroys the WebView,
        // undoing what onCreate and binding set up.
        mViewModeActions.clearMedia();
        mVoiceUri = null;
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
        }
        if (mBodyWebView != null) {
            mBodyWebView.destroy();
            mBodyWebView = null;
        }
    }

    /**
     * Pre button is pressed.
     */
    public void pressPreBtn() {
        // Loads the note before the current one, then refreshes the button states from the new
        // index.
        retrievingData(GET_DATA_PREVIOUS);
        updatePreAndNextButtonState();
    }

    /**
     * Next button is pressed.
     */
    public void pressNextBtn() {
        // Loads the note after the current one, then refreshes the button states from the new
        // index.
        retrievingData(GET_DATA_NEXT);
        updatePreAndNextButtonState();
    }

    @Override
    public void onStart() {
        // These lifecycle overrides only call the superclass; the fragment keeps no state that
        // changes between start, resume, pause and stop.
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
