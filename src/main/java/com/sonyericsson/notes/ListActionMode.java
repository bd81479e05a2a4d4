/*
 * Runs the notes list's multi-select action mode. It tracks selected note ids in a map from id to
 * share data (voice uri, doodle uri, joined text). Toggling an item, or marking or unmarking all
 * through a dropdown under the selection count, updates that map. Each change rebuilds the share
 * intent and refreshes the count, the dropdown label and the visibility of menu items. The
 * listener is told which ids to check or clear. mAllIds, set from outside, holds every id the list
 * can show and decides whether the dropdown offers mark all or unmark all. Ending the mode clears
 * the selection.
 */
package com.sonyericsson.notes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ListActionMode implements ActionMode.Callback {
    private static final String TAG = ListActionMode.class.getSimpleName();
    private static final boolean DEBUG = false;

    private OnCheckedStatusUpdateListener mCheckedStatusUpdateListener;
    private ActionMode mActionMode;

    /**
     * True between start() and the end of the action mode. It gates invalidation of the action
     * mode when titles refresh.
     */
    public boolean alive;
    private AbsListView mListView;

    private String mSelectStr;
    private TextView mSelectNum;
    private ListDropdown mListDropDown;
    private View mSelectContainer;

    private ShareActionProvider mShareActionProvider;

    /**
     * Every id the list can show. Comparing its size with the selection count decides the dropdown
     * label, and it is the id set queried by mark all.
     */
    private HashSet<Long> mAllIds = new HashSet<Long>();
    private String mMarkAll = "";
    private String mUnMarkAll = "";
    /**
     * True when the dropdown currently offers mark all, false when it offers unmark all. It is
     * recomputed on every title refresh.
     */
    private boolean mIsMarkAll = false;

    /**
     * Keys are the selected note ids. Values hold the share data loaded for each note. The key set
     * is the selection itself.
     */
    private HashMap<Long, ShareObject> mShares = new HashMap<Long, ShareObject>();

    private int mMarkPopupWidth = 0;

    public ListActionMode(OnCheckedStatusUpdateListener l,
            AbsListView list) {
        mCheckedStatusUpdateListener = l;
        mListView = list;
        Resources res = mListView.getResources();
        mSelectStr = res.getString(R.string.notes_strings_select_items_txt);
        mMarkAll = res.getString(R.string.notes_strings_share_mark_all_title);
        mUnMarkAll = res.getString(R.string.notes_strings_share_unmark_all_title);
        mMarkPopupWidth = res.getDimensionPixelSize(R.dimen.mark_popup_width);
    }

    public HashSet<Long> getSelected() {
        // Returns a copy of the key set, so callers cannot change the selection through it.
        return new HashSet<Long>(mShares.keySet());
    }

    public void setAllIds(HashSet<Long> all) {
        mAllIds.clear();
        mAllIds.addAll(all);
        // if all has been changed and the action is running.
        if (alive) {
            updateTitlesInActionBar();
        }
    }

    public void start() {
        mActionMode = mListView.startActionMode(this);
        // The title shows the current selection count, which is usually 0 when the mode starts.
        String formatedString = mListView.getResources().getString(
                R.string.notes_strings_select_items_txt);
        mActionMode.setTitle(String.format(formatedString, mShares.size()));
        alive = true;
    }

    @Override
    public boolean onCreateActionMode(final ActionMode mode, Menu menu) {

        mode.getMenuInflater().inflate(R.menu.selectmode_options_menu, menu);

        mSelectContainer = (ViewGroup) LayoutInflater.from(mListView.getContext())
                .inflate(R.layout.action_bar_custom_select, null);

        mode.setCustomView(mSelectContainer);

        mSelectNum = (TextView) mSelectContainer.findViewById(R.id.select_item_num);
        mSelectNum.setText(String.format(mSelectStr, 0));

        // Dismisses the popup left over from an earlier action mode before anchoring a new one to
        // the new custom view.
        if (mListDropDown != null) {
            mListDropDown.dismiss();
        }
        mListDropDown = new ListDropdown(mListView.getContext());

        // Must run after mSelectNum and mListDropDown exist, because it writes to both.
        updateTitlesInActionBar();

        mSelectNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListDropDown != null) {
                    mListDropDown.show();
                }
            }
        });

        // implement share action
        mShareActionProvider = (ShareActionProvider)menu.findItem(
                R.id.selectmode_option_share).getActionProvider();
        ShareActionProvider.OnShareTargetSelectedListener listener =
                new ShareActionProvider.OnShareTargetSelectedListener(){

            @Override
            public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                // Choosing a share target ends the action mode, and that clears the selection
                // through onDestroyActionMode.
                mode.finish();
                return false;
            }};
        // No items are selected yet, so there is nothing to share until makeSharedIntent supplies
        // an intent.
        mShareActionProvider.setShareIntent(null);
        mShareActionProvider.setOnShareTargetSelectedListener(listener);

        mActionMode = mode;
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        MenuItem shareMenuItem = menu.findItem(R.id.selectmode_option_share);
        MenuItem deleteMenuItem = menu.findItem(R.id.selectmode_option_delete);

        // Runs again whenever updateTitlesInActionBar invalidates the mode. With nothing selected,
        // share and delete are hidden.
        int size = mShares.size();
        if (size == 0) {
            shareMenuItem.setVisible(false);
            deleteMenuItem.setVisible(false);
        } else {
            shareMenuItem.setVisible(true);
            deleteMenuItem.setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.selectmode_option_delete:
                doDelete();
                break;

            default:
                break;
        }
        return result;
    }

    /**
     * Acts on the label the dropdown currently shows, as set by updateTitlesInActionBar.
     */
    private void doMark() {
        if (mIsMarkAll) {
            markAll();
        } else {
            unMarkAll();
        }
    }

    /**
     * Collects every non-empty voice and doodle uri across the selected notes. It joins their
     * non-empty text with newlines, for example bodies "a" and "b" give "a\nb". The result feeds
     * one combined share intent, or null when nothing is selected.
     */
    private void makeSharedIntent() {

        ArrayList<Uri> voices = new ArrayList<Uri>();
        ArrayList<Uri> images = new ArrayList<Uri>();
        StringBuffer sb = new StringBuffer();
        if (mShares.size() == 0) {
            mShareActionProvider.setShareIntent(null);
        } else {
            final Collection<ShareObject> shareObjects = mShares.values();
            for (ShareObject share : shareObjects) {

                Uri uri = share.image;
                if (!Uri.EMPTY.equals(uri)) {
                    images.add(uri);
                }
                uri = share.voice;
                if (!Uri.EMPTY.equals(uri)) {
                    voices.add(uri);
                }
                if (share.body.length() > 0) {
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    sb.append(share.body);
                }
            }

            mShareActionProvider.setShareIntent(
                    Utils.createSharedIntent(voices, images, sb.toString()));
        }
    }

    // load share data for the given note, or for all notes when id is null.
    private void updateSharedIntent(Long id) {

        StringBuffer where = new StringBuffer();
        // A null or negative id falls through to the all-ids branch.
        if (id != null && id >= 0) {
            where.append(BaseColumns._ID).append(" = ").append(id);
        } else {
            where.append(BaseColumns._ID).append(" IN (");
            for (long selectedId : mAllIds) {
                where.append(selectedId).append(",");
            }
            // Drops the trailing comma left by the loop. For ids 4 and 7, "_id IN (4,7," becomes
            // "_id IN (4,7)".
            String withoutLastComma = where.substring(0, where.length() - 1);
            where.setLength(0);
            where.append(withoutLastComma).append(")");
        }
        Cursor cursor = mListView.getContext().getContentResolver().query(NoteProvider.CONTENT_URI,
                NotesListActivity.PROJECTION, where.toString(), null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // column indexes follow NotesListActivity.PROJECTION
                ShareObject share = new ShareObject();
                int noteId = cursor.getInt(NotesListActivity.PROJECTION_ID);
                String voicePath = cursor.getString(NotesListActivity.PROJECTION_VOICE_PATH);
                if (!TextUtils.isEmpty(voicePath)) {
                    Uri voiceUri = Uri.parse(voicePath);
                    if (voiceUri != null && !voiceUri.equals(Uri.EMPTY)) {
                        share.voice = voiceUri;
                    }
                }
                String title = cursor.getString(NotesListActivity.PROJECTION_TITLE);
                if (!TextUtils.isEmpty(title)) {
                    // The share text is the trimmed title, followed by a newline and the trimmed
                    // body when both are present.
                    share.body.append(title.trim());
                }
                String body = cursor.getString(NotesListActivity.PROJECTION_BODY);
                if (!TextUtils.isEmpty(body) && !TextUtils.isEmpty(body)) {
                    if (share.body.length() > 0) {
                        share.body.append("\n");
                    }
                    share.body.append(body.trim());
                }
                String doodlePath = cursor.getString(NotesListActivity.PROJECTION_DOODLE_PATH);
                if (!TextUtils.isEmpty(doodlePath)) {
                    Uri doodleUri = Uri.parse(doodlePath);
                    if (doodleUri != null && !doodleUri.equals(Uri.EMPTY)) {
                        share.image = doodleUri;
                    }
                }
                // Overwrites any existing entry for the same id, so marking all again does not
                // duplicate notes.
                mShares.put((long)noteId, share);
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

    }

    /**
     * Share payload for one note. Uri.EMPTY marks a missing voice or doodle, and makeSharedIntent
     * skips those.
     */
    private static final class ShareObject {
        Uri voice = Uri.EMPTY;
        Uri image = Uri.EMPTY;
        final StringBuffer body = new StringBuffer();
    }

    private void doDelete() {
        // This is a live view of mShares. It is copied before deletion so that the later clearing
        // in unMarkAll does not change the set being deleted.
        final Set<Long> ids = mShares.keySet();
        if (ids != null && ids.size() > 0){
            // confirm delete
            final Resources res = mListView.getContext().getResources();
            // The quantity string picks singular or plural wording from the number of selected
            // notes.
            String label = res.getQuantityString(
                    R.plurals.notes_strings_list_dlg_content_delete_txt, ids.size());

            final TextView body = (TextView)LayoutInflater
                    .from(mListView.getContext())
                    .inflate(R.layout.alert_dialog_body, null);

            body.setText(label);

            String okChar = res.getString(R.string.notes_strings_dlg_delete_txt);
            String cancelChar = res.getString(android.R.string.cancel);
            AlertDialog.Builder builder = new AlertDialog.Builder(mListView.getContext());

            builder.setView(body);
            builder.setCancelable(true);
            builder.setNegativeButton(cancelChar, null);

            builder.setPositiveButton(okChar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The deletion and the finishing of the action mode happen only if build
                    // returns a non-null instance. Otherwise the dialog closes and the selection
                    // stays as it is.
                    NoteDeleteMaster deleteMaster = NoteDeleteMaster.build(mListView.getContext(), NoteDeleteMaster.LOGICALLY);
                    if (deleteMaster != null) {
                        deleteMaster.deleteNotes(new HashSet<Long>(ids));
                        mActionMode.finish();
                    }
                }
            }).show();
        }
    }

    private void finishMe() {
        // Cleared before unMarkAll so that the final title refresh does not invalidate an action
        // mode that is ending.
        alive = false;
        unMarkAll();
    }

    private void unMarkAll() {
        final int size = mShares.size();
        // The ids are copied into an array before clear(), because clearing empties the key set.
        // An empty selection still sends a zero-length array to the listener.
        long[] selects = new long [size];
        // prepare all valid ids.
        if (size > 0){
            int index = 0;
            final Set<Long> ids = mShares.keySet();
            for (long id : ids) {
                selects[index++] = id;
            }
            mShares.clear();
        }
        // notify the actual listener.
        mCheckedStatusUpdateListener.clearSelected(selects);

        makeSharedIntent();
        updateTitlesInActionBar();
    }

    /**
     * Loads share data for every id in mAllIds into mShares, then tells the listener to check all
     * of them.
     */
    private void markAll() {

        // prepare share data.
        updateSharedIntent(null);

        // After the query this includes ids that were already selected, so the listener may
        // receive ids that were already checked.
        final Set<Long> ids = mShares.keySet();

        final int size = ids.size();
        if (size > 0){
            long[] selects = new long [size];
            int index = 0;
            for (long id : ids) {
                selects[index++] = id;
            }
            //notify
            mCheckedStatusUpdateListener.markSelected(selects);
        }

        makeSharedIntent();
        updateTitlesInActionBar();
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        finishMe();
    }

    /**
     * Toggles one id. A selected id is removed. An unselected id is loaded from the provider and
     * added. Returns true only when the id became selected.
     */
    public boolean updateItemCheckedStatus(long id) {
        boolean result = false;
        if (mShares.containsKey(id)) {
            mShares.remove(id);

            makeSharedIntent();
        } else {
            updateSharedIntent(id);

            makeSharedIntent();
            result = true;
        }
        updateTitlesInActionBar();
        return result;
    }

    private class ListDropdown
            extends ListPopupWindow {

        public ListDropdown(Context context) {
            super(context);
            setAnchorView(mSelectContainer);
            setModal(true);
            setPromptPosition(ListPopupWindow.POSITION_PROMPT_ABOVE);
            setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    doMark();
                    dismiss();
                }
            });
        }

        @Override
        public void show() {
            int anchorViewWidth = mSelectContainer.getWidth();
            // The popup is at least as wide as the anchor. For example, a 200px minimum and a
            // 320px-wide anchor give 320px.
            setWidth(Math.max(mMarkPopupWidth, anchorViewWidth));
            setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
            super.show();
            // Set after super.show(), when the popup's list view exists.
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
    }

    /**
     * Refreshes the count text and the single dropdown entry, then re-prepares the menu.
     */
    private void updateTitlesInActionBar() {

        int size = mShares.size();
        mSelectNum.setText(String.format(mSelectStr, size));
        // For example, with 3 of 5 notes selected the dropdown offers mark all. With 5 of 5
        // selected it offers unmark all.
        mIsMarkAll = !(size == mAllIds.size());

        String[] list = { mIsMarkAll ? mMarkAll : mUnMarkAll };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mListView.getContext(),
                android.R.layout.simple_list_item_1, list);
        mListDropDown.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        if (mActionMode != null && alive) {
            mActionMode.invalidate();
        }
    }

    /**
     * Lets the list view check or uncheck the rows whose ids the action mode marked or cleared in
     * bulk.
     */
    public interface OnCheckedStatusUpdateListener {
        void clearSelected(long[] releasedIds);

        void markSelected(long[] selectedIds);
    }
}
