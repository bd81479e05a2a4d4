/*
 * Shows notes as a list whose rows are filled from a cursor the hosting activity supplies through
 * onCursorChanged, which also rebuilds the set of all note ids handed to ListActionMode. A tap
 * opens the note in NoteEditorActivity unless the action mode is running, in which case it toggles
 * that note's selection. A long press starts the action mode and toggles the note in the same
 * gesture. Selection is shown with a per-row CheckBox, driven by mSelIds and the action mode's
 * alive flag whenever rows are bound. Doodle and voice files are only checked for existence, to
 * set indicator visibility.
 */
package com.sonyericsson.notes;

import android.app.ListFragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.HashSet;

/**
 * List view may contain multiple list items.
 */
public class NotesListListViewFragment extends ListFragment implements AdapterView.OnItemClickListener, NotesListActivity.OnCursorChangedListener, ListActionMode.OnCheckedStatusUpdateListener {

    private static final String TAG = NotesListListViewFragment.class.getSimpleName();

    private static final boolean DEBUG = false;

    private SimpleCursorAdapterEx mAdapter;

    private ListActionMode mActionMode;

    /**
     * Ids of the selected notes, taken from the action mode after each toggle; setValues reads it
     * so recycled rows show the right check state.
     */
    private HashSet<Long> mSelIds = new HashSet<Long>();

    private HashSet<Long> mAllIds = new HashSet<Long>();


    /**
     * Update all note items' Id according to the cursor's content.
     *
     * @param c contain all the data items of note collection.
     */
    private void retrieveAllIds(Cursor c) {
        // Cleared first, so a null or empty cursor (a search with no match) leaves no ids that
        // are not shown.
        mAllIds.clear();
        if (c != null && c.moveToFirst()) {
            do {
                // Column 0 is the note id, also used as the row's view id.
                mAllIds.add(c.getLong(NotesListActivity.PROJECTION_ID));
            } while(c.moveToNext());
        }

        if (null != mActionMode) {
            mActionMode.setAllIds(mAllIds);
        }
    }

    /**
     * Creates the action mode once and reuses it. Starting it clears mSelIds and rebinds all rows,
     * so every visible row shows an unchecked checkbox.
     */
    public void enterSelectMode() {
        if (null == mActionMode) {
            mActionMode = new ListActionMode(this, getListView());
        }

        mActionMode.setAllIds(mAllIds);
        mActionMode.start();
        mSelIds.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // getListView needs the fragment's content view, which exists by the time
        // onActivityCreated runs.
        ListView currentListView = getListView();


        // The cursor arrives later via onCursorChanged. bindView ignores the from/to mapping, but
        // the from column names must still be present in each swapped-in cursor.
        mAdapter = new SimpleCursorAdapterEx(
                getActivity(),
                R.layout.note_list_list_view_fragment_list_item,
                null,
                new String[] {
                    "title",
                    "doodle_path",
                    "voice_path",
                    "meta_info",
                    "modified"
                },
                new int[] {R.id.list_item_summary_text,
                    R.id.list_item_doodle_thumbnail_image,
                    R.id.list_item_voice_flag,
                    R.id.list_item_checkbox_img,
                    R.id.list_item_date
                    },
                0);
        setListAdapter(mAdapter);

        // Taps go to onItemClick, which either toggles selection or opens the editor.
        currentListView.setOnItemClickListener(this);

        // Choice mode stays off; selection lives in ListActionMode and mSelIds and is shown
        // through row checkboxes.
        currentListView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);

        currentListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // A long press starts the action mode if needed, then toggles the pressed note.
                if (null == mActionMode || !mActionMode.alive) {
                    enterSelectMode();
                }

                // The returned flag tells whether the note is now selected and sets the row's
                // checkbox.
                boolean suggestedShouldBeChecked = mActionMode.updateItemCheckedStatus(id);

                CheckBox checkBox = (CheckBox) view
                        .findViewById(R.id.list_item_checkbox);
                if (null != checkBox && null != mAllIds) {
                    checkBox.setVisibility(View.VISIBLE);
                    checkBox.setChecked(suggestedShouldBeChecked);
                }
                mSelIds = mActionMode.getSelected();
                // Returning true consumes the press so no click follows.
                return true;
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Uri noteUri = ContentUris.withAppendedId(NoteProvider.CONTENT_URI, id);
        Intent intent = new Intent(Intent.ACTION_VIEW, noteUri, getActivity(),
                NoteEditorActivity.class);
        startActivity(intent);
    }

    private void setValues(View view, Cursor cursor) {
        // Columns are read by fixed position: 0 id, 1 meta info, 2 summary, 4 doodle path, 5 voice
        // path, 7 modified time.
        long id = cursor.getLong(NotesListActivity.PROJECTION_ID);
        String summary = cursor.getString(NotesListActivity.PROJECTION_TITLE);
        String doodlePath = cursor.getString(NotesListActivity.PROJECTION_DOODLE_PATH);
        String voicePath = cursor.getString(NotesListActivity.PROJECTION_VOICE_PATH);
        String metaInfoData = cursor.getString(NotesListActivity.PROJECTION_META_INFO);
        NoteMetaInfo metaInfo = new NoteMetaInfo(metaInfoData);
        long modified = cursor.getLong(NotesListActivity.PROJECTION_MODIFIED_DATE);

        ImageView voiceImageView = (ImageView) view
                .findViewById(R.id.list_item_voice_flag);
        ImageView doodleImageView = (ImageView) view
                .findViewById(R.id.list_item_doodle_thumbnail_image);
        ImageView metaImageView = (ImageView) view
                .findViewById(R.id.list_item_checkbox_img);
        TextView viewSummary = (TextView) view
                .findViewById(R.id.list_item_summary_text);

        viewSummary.setText(summary);

        TextView viewDate = (TextView) view
                .findViewById(R.id.list_item_date);
        // A zero modified time writes no date; notes changed today get a fixed string.
        if (modified != 0) {
            if (Utils.isToday(modified)) {
                viewDate.setText(view.getResources()
                        .getString(R.string.notes_strings_view_note_date_today_txt));
            } else {
                viewDate.setText(Utils.getFormatedDateString(view.getContext(), modified));
            }

        }

        // Indicators reflect files only while external storage is mounted; otherwise both are
        // hidden.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){

            if (TextUtils.isEmpty(doodlePath)) {
                doodleImageView.setVisibility(View.INVISIBLE);
            } else {
                Uri tempUri = Uri.parse(doodlePath);
                File tempFile = new File(tempUri.getPath());
                if (tempFile.exists()) {
                    doodleImageView.setVisibility(View.VISIBLE);
                } else {
                    doodleImageView.setVisibility(View.INVISIBLE);
                }
            }

            if (TextUtils.isEmpty(voicePath)) {
                voiceImageView.setVisibility(View.INVISIBLE);
            } else {
                Uri tempUri = Uri.parse(voicePath);
                File tempFile = null;
                if (null != tempUri.getScheme() && tempUri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
                    tempFile = new File(tempUri.getPath());
                } else {
                    tempFile = new File(voicePath);
                }

                if (tempFile.exists()) {
                    voiceImageView.setVisibility(View.VISIBLE);
                } else {
                    voiceImageView.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            doodleImageView.setVisibility(View.INVISIBLE);
            voiceImageView.setVisibility(View.INVISIBLE);
        }

        // The checklist marker shows when meta info says the checkbox mode is on.
        if (metaInfo.isCheckBoxOn()) {
            metaImageView.setVisibility(View.VISIBLE);
        } else {
            metaImageView.setVisibility(View.INVISIBLE);
        }

        // The note id becomes the view id so clearSelected and markSelected can match rows; ids
        // must fit in an int.
        view.setId((int) id);
        CheckBox checkBox =
                (CheckBox) view.findViewById(R.id.list_item_checkbox);
        if (null != checkBox && null != mAllIds) {
            // Selection checkboxes are visible only while the action mode is alive, checked from
            // mSelIds; otherwise they are unchecked and removed from layout.
            if (null != mActionMode && mActionMode.alive) {
                checkBox.setChecked(mSelIds.contains(id));
                checkBox.setVisibility(View.VISIBLE);
            } else {
                checkBox.setChecked(false);
                checkBox.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCursorChanged(Cursor cursor) {
        // swapCursor does not close the previous cursor; ids are then rebuilt from the new one.
        if (null != mAdapter) {
            mAdapter.swapCursor(cursor);
            retrieveAllIds(cursor);
        }
    }

    /**
     * Adapter whose bindView delegates to the fragment's setValues, so rows read fragment state
     * such as mSelIds and mActionMode.
     */
    private class SimpleCursorAdapterEx extends SimpleCursorAdapter {

        public SimpleCursorAdapterEx(Context context, int layout, Cursor c,
                String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            setValues(view, cursor);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // While the action mode is alive a tap toggles the note's selection; otherwise it opens
        // the editor for the row id.
        if (null != mActionMode && mActionMode.alive) {
            boolean suggestedShouldBeChecked = mActionMode.updateItemCheckedStatus(id);

            CheckBox checkBox = (CheckBox) view
                    .findViewById(R.id.list_item_checkbox);
            if (null != checkBox && null != mAllIds) {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setChecked(suggestedShouldBeChecked);
            }
            mSelIds = mActionMode.getSelected();
        } else {

            // Example: row id 7 opens NoteProvider.CONTENT_URI with /7 appended.
            Uri noteUri = ContentUris.withAppendedId(NoteProvider.CONTENT_URI, id);
            Intent intent = new Intent(Intent.ACTION_VIEW, noteUri, getActivity(),
                    NoteEditorActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void clearSelected(long[] ids) {
        // Reads mActionMode without a null check, so it must already exist. Once the mode has
        // ended, rebinding every row hides the checkboxes through setValues; while it is alive,
        // only the listed rows on screen are unchecked.
        if (!mActionMode.alive) {
            mAdapter.notifyDataSetChanged();
        } else {
            for (Long id : ids) {
                View v = getListView().findViewById((int)id.longValue());
                if (null != v) {
                    CheckBox checkBox = (CheckBox) v
                            .findViewById(R.id.list_item_checkbox);
                    if (null != checkBox && null != mAllIds) {
                        checkBox.setVisibility(View.VISIBLE);
                        checkBox.setChecked(false);
                    }
                }
            }
            // Off-screen rows read the emptied mSelIds when next bound.
            mSelIds.clear();
        }
    }

    @Override
    public void markSelected(long[] ids) {
        // The selection is replaced, not merged, and then applied to visible rows only.
        mSelIds.clear();
        for (Long id : ids) {
            mSelIds.add(id);
        }

        int total = getListView().getChildCount();
        for (int i = 0; i < total; ++i) {
            View v = getListView().getChildAt(i);
            if (null != v) {
                CheckBox checkBox = (CheckBox) v
                        .findViewById(R.id.list_item_checkbox);
                if (null != checkBox && null != mAllIds) {
                    checkBox.setVisibility(View.VISIBLE);
                    // Example: a row bound to note 42 has view id 42, checked as 42L against
                    // mSelIds.
                    checkBox.setChecked(mSelIds.contains(Integer.valueOf(v.getId()).longValue()));
                }
            }
        }
    }



}
