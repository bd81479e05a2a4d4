/*
 * Shows notes as a grid whose cells are filled from a cursor that the hosting activity hands in
 * through onCursorChanged, and each cursor change also rebuilds the set of all note ids that
 * ListActionMode needs. A tap opens the note in NoteEditorActivity. Once a long press has started
 * the action mode, a tap instead toggles that note's selection, which is painted as a highlight
 * background. The inner adapter loads doodle thumbnails through SuperImageCacheMachine, whose
 * results come back through a Handler and are matched to cells by Uri tag. Loading pauses while
 * the grid scrolls, and file content change events evict stale thumbnails.
 */
package com.sonyericsson.notes;

import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.sonyericsson.notes.components.GridItem;
import com.sonyericsson.notes.event.FileContentChangeEvent;
import com.sonyericsson.notes.event.GlobalEventCenter;
import com.sonyericsson.notes.event.NotesEventBase;
import com.sonyericsson.notes.event.OnContentChangedListener;
import com.sonyericsson.notes.imageCache.ImageUpdateCallBackData;
import com.sonyericsson.notes.imageCache.SuperImageCacheMachine;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashSet;

/**
 * Grid view may contain multiple {@link GridItem}s.
 */
public class NotesListGridViewFragment extends Fragment implements AdapterView.OnItemClickListener,
    NotesListActivity.OnCursorChangedListener, OnContentChangedListener,
    ListActionMode.OnCheckedStatusUpdateListener {

    private static final String TAG = NotesListGridViewFragment.class.getSimpleName();

    private static final boolean DEBUG = false;

    private SimpleCursorAdapterEx mAdapter;

    private GridView mGridView;

    private ListActionMode mActionMode;

    /**
     * Background painted on selected cells, while mNormalColor (transparent) goes on the rest;
     * both are read from resources in onCreateView.
     */
    private int mHighlightColor;

    private int mNormalColor;

    /**
     * Ids of the selected notes, taken from the action mode after each toggle; setValues reads it
     * so that recycled cells keep the right background.
     */
    private HashSet<Long> mSelIds = new HashSet<Long>();

    /**
     * Ids of every note in the current cursor, handed to the action mode so it knows the full set.
     */
    private HashSet<Long> mAllIds = new HashSet<Long>();

    /**
     * Updates all note items' Id according to the cursor's content.
     *
     * @param c Holding all the data items of note collection.
     */
    private void retrieveAllIds(Cursor c) {
        // Cleared first, so a null or empty cursor (a search with no match) leaves no ids that
        // are not shown.
        mAllIds.clear();
        if (c != null && c.moveToFirst()) {
            do {
                // Column 0 holds the note id, the same value setValues stores as the cell's view
                // id.
                mAllIds.add(c.getLong(NotesListActivity.PROJECTION_ID));
            } while(c.moveToNext());
        }
        // The action mode may not exist yet; enterSelectMode passes the ids when it creates
        // one.
        if (null != mActionMode) {
            mActionMode.setAllIds(mAllIds);
        }
    }

    /**
     * Starts the multi-select operation process.
     */
    public void enterSelectMode() {
        // The action mode is created once and reused; later calls only refresh its id set and
        // start it again.
        if (null == mActionMode) {
            mActionMode = new ListActionMode(this, mGridView);
        }

        mActionMode.setAllIds(mAllIds);
        mActionMode.start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View view = inflater.inflate(
                R.layout.note_list_grid_view_fragment, container, false);

        mGridView = (GridView)view
                .findViewById(R.id.note_list_grid_view_fragment_gridview);

        bindWidgetsActions();

        mHighlightColor =
                getResources().getColor(android.R.color.holo_blue_light);
        mNormalColor =
                getResources().getColor(android.R.color.transparent);

        mGridView.setOnItemClickListener(this);

        // The grid's own choice tracking stays off; selection lives in ListActionMode and mSelIds
        // and is shown by background color.
        mGridView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press starts the action mode if it isn't running, then toggles the
                // pressed note in the same gesture.
                if (null == mActionMode || !mActionMode.alive) {
                    enterSelectMode();
                }

                // The returned flag tells whether the note is now selected and picks the cell's
                // background.
                boolean suggestedShouldBeChecked = mActionMode.updateItemCheckedStatus(id);
                mSelIds = mActionMode.getSelected();
                view.setBackgroundColor(suggestedShouldBeChecked ? mHighlightColor : mNormalColor);
                // Returning true consumes the press so the click listener does not also fire.
                return true;
            }
        });
        return view;
    }

    private void bindWidgetsActions() {
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Uri noteUri = ContentUris.withAppendedId(NoteProvider.CONTENT_URI, id);
                Intent intent = new Intent(Intent.ACTION_VIEW, noteUri, getActivity(),
                        NoteEditorActivity.class);
                startActivity(intent);
            }

        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // The cursor starts null and arrives later via onCursorChanged. bindView does not use the
        // from/to mapping, but SimpleCursorAdapter still looks up the from column names when a
        // cursor is swapped in, so those columns must exist in it.
        mAdapter = new SimpleCursorAdapterEx(
                getActivity(),
                R.layout.note_list_grid_view_fragment_grid_item,
                null,
                new String[] {"meta_info",
                    "title",
                    "doodle_path",
                    "voice_path",
                    "background",
                    "modified"
                },
                new int[] {R.id.grid_item,
                     R.id.grid_item_title,
                     R.id.grid_item_doodle_thumbnail_image,
                     R.id.grid_item_voice_flag,
                     R.id.grid_item_main_layout,
                     R.id.grid_item_date
                     },
                0, mGridView);

        // Registers for file content change events; the listener is removed again in
        // onDestroyView.
        GlobalEventCenter.getInstance().registerEventListener(this);
        mGridView.setAdapter(mAdapter);
        // Thumbnail loading is paused while the grid moves, by touch scroll or fling, and resumed
        // once it settles at idle.
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    mAdapter.getImageCacheMachine().setPause(false);
                } else {
                    mAdapter.getImageCacheMachine().setPause(true);
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

            }
        });
    }

    @Override
    public void onDestroyView() {
        // The listener is removed before the cache shuts down, so no content event reaches a
        // stopped cache.
        GlobalEventCenter.getInstance().removeEventListener(this);
        mAdapter.cleanup();
        super.onDestroyView();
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
    public void onCursorChanged(Cursor cursor) {
        if (null != mAdapter) {
            // swapCursor does not close the previous cursor; ids are then rebuilt from the new
            // one.
            mAdapter.swapCursor(cursor);
            retrieveAllIds(cursor);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onContentChanged(Uri uri) {
        if (null != mAdapter) {
            // Evicts the cached thumbnail for the changed file, so the next bind of that cell
            // finds no cached image and queues a fresh load.
            mAdapter.getImageCacheMachine().clearImageCache(uri);
        }
    }

    @Override
    public boolean isWantedEventType(int type) {
        return type == FileContentChangeEvent.TYPE_CONTENT_CHANGED;
    }

    @Override
    public void handleEvent(NotesEventBase event) {
        // Only content change events that carry a Uri are acted on; anything else is ignored even
        // if delivered.
        if (null != event && event.getEventType() == FileContentChangeEvent.TYPE_CONTENT_CHANGED) {
            FileContentChangeEvent e = (FileContentChangeEvent)event;
            if (null != e.mUri) {
                onContentChanged(e.mUri);
            }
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
        // While the action mode is alive a tap toggles selection just like a long press; otherwise
        // it opens the note's editor with a content Uri built from the row id.
        if (null != mActionMode && mActionMode.alive) {
            boolean suggestedShouldBeChecked = mActionMode.updateItemCheckedStatus(id);
            view.setBackgroundColor(suggestedShouldBeChecked ? mHighlightColor : mNormalColor);
            mSelIds = mActionMode.getSelected();
        } else {
            // Example: row id 7 gives NoteProvider.CONTENT_URI with /7 appended.
            Uri noteUri = ContentUris.withAppendedId(NoteProvider.CONTENT_URI, id);
            Intent intent = new Intent(Intent.ACTION_VIEW, noteUri, getActivity(),
                    NoteEditorActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void clearSelected(long[] ids) {
        // Each cell's view id is its note id (set in setValues), so findViewById finds the cell
        // only if it is on screen; off-screen cells get the normal color when next bound, since
        // mSelIds is emptied below.
        for (Long id : ids) {
            View v = mGridView.findViewById((int)id.longValue());
            if (null != v) {
                v.setBackgroundColor(mNormalColor);
            }
        }
        mSelIds.clear();
    }

    @Override
    public void markSelected(long[] ids) {
        // The selection is replaced, not merged.
        mSelIds.clear();
        for (Long id : ids) {
            mSelIds.add(id);
        }

        // Only visible children exist as views; the rest pick up mSelIds in setValues when they
        // are bound.
        int total = mGridView.getChildCount();
        for (int i = 0; i < total; ++i) {
            View v = mGridView.getChildAt(i);
            // Example: a cell bound to note 42 has view id 42, looked up as 42L.
            if (mSelIds.contains(Integer.valueOf(v.getId()).longValue())) {
                v.setBackgroundColor(mHighlightColor);
            } else {
                v.setBackgroundColor(mNormalColor);
            }
        }
    }

    /**
     * Adapter that fills each cell itself in setValues and owns the thumbnail cache, which it
     * starts in the constructor and shuts down in cleanup.
     */
    private class SimpleCursorAdapterEx extends SimpleCursorAdapter {

        private SuperImageCacheMachine mSuperImageCacheMachine;
        private View mContainerView;
        /**
         * Created on the thread that builds the adapter, so decoded thumbnails are applied there.
         * The target ImageView is found by its Uri tag, so a cell rebound to another note since
         * the request no longer matches and the result is dropped.
         */
        private Handler mDoodleImageUpdatehandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                ImageUpdateCallBackData doodleImageUpdateCallBackData =
                        (ImageUpdateCallBackData) msg.obj;
                ImageView doodleImageView = (ImageView) mContainerView.
                        findViewWithTag(doodleImageUpdateCallBackData.mUri);
                if (null != doodleImageView) {
                    doodleImageView.setBackgroundDrawable(doodleImageUpdateCallBackData.mDrawable);
                }
            }
        };


        /**
         * container is the grid searched for tagged thumbnail views; startup runs only after the
         * callback handler is set.
         */
        public SimpleCursorAdapterEx(Context context, int layout, Cursor c, String[] from,
                int[] to, int flags, View container) {
            super(context, layout, c, from, to, flags);
            mSuperImageCacheMachine = new SuperImageCacheMachine(context);
            mSuperImageCacheMachine.setCallBackHandler(mDoodleImageUpdatehandler);
            mSuperImageCacheMachine.startup();
            mContainerView = container;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            setValues(view, cursor);
        }

        public void cleanup() {
            if (null != mSuperImageCacheMachine) {
                mSuperImageCacheMachine.shutdown();
            }

        }

        public SuperImageCacheMachine getImageCacheMachine() {
            return mSuperImageCacheMachine;
        }

        private void setValues(View view, Cursor cursor) {
            // Columns are read by fixed position, not by the names passed to the constructor: 0
            // id, 1 meta info, 2 summary, 3 body, 4 doodle path, 5 voice path, 6 background name,
            // 7 modified time.
            long id = cursor.getLong(NotesListActivity.PROJECTION_ID);
            String summary = cursor.getString(NotesListActivity.PROJECTION_TITLE);
            String body = cursor.getString(NotesListActivity.PROJECTION_BODY);
            String doodlePath = cursor.getString(NotesListActivity.PROJECTION_DOODLE_PATH);
            String voicePath = cursor.getString(NotesListActivity.PROJECTION_VOICE_PATH);
            String metaInfoData = cursor.getString(NotesListActivity.PROJECTION_META_INFO);
            NoteMetaInfo metaInfo = new NoteMetaInfo(metaInfoData);
            long modified = cursor.getLong(NotesListActivity.PROJECTION_MODIFIED_DATE);
            String backgroundPath = cursor.getString(NotesListActivity.PROJECTION_BACKGROUND);

            ImageView voiceImageView = (ImageView) view
                    .findViewById(R.id.grid_item_voice_flag);
            ImageView doodleImageView = (ImageView) view
                    .findViewById(R.id.grid_item_doodle_thumbnail_image);
            TextView viewSummary = (TextView) view
                    .findViewById(R.id.grid_item_title);
            GridItem gridItem = (GridItem) view.findViewById(R.id.grid_item);

            RelativeLayout mainLayout = (RelativeLayout) view.findViewById(R.id.grid_item_main_layout);

            TextView viewDate = (TextView) view.findViewById(R.id.grid_item_date);

            viewSummary.setText(summary);

            // A zero modified time writes no date; notes changed today show a fixed string instead
            // of a formatted date.
            if (modified != 0) {
                if (Utils.isToday(modified)) {
                    viewDate.setText(view.getResources()
                            .getString(R.string.notes_strings_view_note_date_today_txt));
                } else {
                    viewDate.setText(Utils.getFormatedDateString(view.getContext(), modified));
                }

            }

            // Doodle and voice files are checked only while external storage is mounted; otherwise
            // both indicators are hidden.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) {
                if (TextUtils.isEmpty(doodlePath)) {
                    doodleImageView.setVisibility(View.GONE);
                } else {
                    Uri tempUri = Uri.parse(doodlePath);
                    // getPath serves both file Uris and bare paths, since a string without a
                    // scheme parses to a Uri whose path is the whole string.
                    File tempFile = new File(tempUri.getPath());
                    if (tempFile.exists()) {
                        SoftReference<Drawable> doodleSoftDrawable = mSuperImageCacheMachine
                                .getCachedImage(tempUri);
                        // The previous tag is kept before retagging, so the placeholder is applied
                        // only when the cell now shows a different doodle.
                        Object lastUri = doodleImageView.getTag();
                        doodleImageView.setTag(tempUri);
                        if (null != doodleSoftDrawable
                                && null != doodleSoftDrawable.get()) {
                            doodleImageView.setBackgroundDrawable(doodleSoftDrawable.get());
                        } else {
                            // Rebinding the same Uri while its load is pending keeps the current
                            // image instead of flashing the transparent placeholder.
                            if (null == lastUri || !lastUri.equals(tempUri)) {
                                doodleImageView.setBackgroundResource(R.drawable.transparent);
                            }
                            // The file path is the task key, while the Uri is what the callback
                            // handler later matches against the tag.
                            String keyTag = tempUri.getPath();
                            mSuperImageCacheMachine.addTask(keyTag, tempUri);
                        }

                        doodleImageView.setVisibility(View.VISIBLE);
                    } else {
                        doodleImageView.setVisibility(View.GONE);
                    }
                }

                if (TextUtils.isEmpty(voicePath)) {
                    voiceImageView.setVisibility(View.INVISIBLE);
                } else {
                    Uri tempUri = Uri.parse(voicePath);
                    File tempFile = null;
                    if (null != tempUri.getScheme() &&
                            tempUri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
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

            // Checklist notes show checkbox state parsed from meta info; other notes hide the
            // checkboxes.
            if (metaInfo.isCheckBoxOn()) {
                gridItem.showCheckboxs(true);
                gridItem.updateCheckbox(metaInfo);
            } else {
                gridItem.showCheckboxs(false);
            }

            gridItem.updateText(body);

            // -1 stands for no stored background. getIdentifier needs a full package:type/name
            // string and returns 0 when it can't resolve one, and NotesbackgroundMapping maps
            // whichever value results to a grid preview image and a text color.
            int backgroundRes = -1;
            Context context = view.getContext();
            if (!TextUtils.isEmpty(backgroundPath)) {
                backgroundRes = view.getResources().getIdentifier(backgroundPath, null, null);
            }
            mainLayout.setBackgroundResource(NotesbackgroundMapping
                    .getBackgroundGridPreviewImgRes(backgroundRes));

            int txtColor = NotesbackgroundMapping.getTextColor(context, backgroundRes);
            viewSummary.setTextColor(txtColor);
            gridItem.setTextColor(txtColor);

            // The note id becomes the view id, which clearSelected and markSelected use to find
            // cells; ids must fit in an int for those lookups to match.
            view.setId((int) id);

            // Recycled cells are repainted from mSelIds, so highlights follow notes rather than
            // positions.
            view.setBackgroundColor(mSelIds.contains(Long.valueOf(id)) ? mHighlightColor
                    : mNormalColor);
        }
    }


}
