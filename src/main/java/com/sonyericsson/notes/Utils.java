/*
 * Gathers static helpers shared by the notes screens: fragment transactions on an activity's
 * FragmentManager, cursor-line and date formatting, thumbnail decoding, external storage checks
 * and share-intent building. The media helpers form one path: addToMediaDB inserts or updates a
 * recorded audio row in the MediaStore, then looks up the app playlist through getPlaylistId,
 * creates it with createPlaylist when it is missing, and adds the row with addToPlaylist. The
 * playlist id and its date added are kept in default shared preferences, so getPlaylistId and
 * createPlaylist share that state. Deletion runs the other way: deleteResources and clearRes
 * remove the file first, and only after that does clearFromMediaStore drop its row.
 */
package com.sonyericsson.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Playlists;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Compilation of utility functions to be used throughout the application.
 */
public class Utils {
    /**
     * Compile-time constant that other classes can read; branches guarded by it never run while it
     * is false.
     */
    public static final boolean DEBUG = false;
    /** Set to true to get more logging output */
    private static final boolean LOCAL_DEBUG = false;
    /** LOGTAG for logs from this application */
    public static final String LOGTAG = "SemcNotes";
    /** TAG for this class */
    private static final String TAG = "Utils";
    /** KEY_PLAYLIST_ID for preference */
    private static final String KEY_PLAYLIST_ID = "playlist_id";
    /** KEY_PLAYLIST_ADDED_DATE for preference */
    private static final String KEY_PLAYLIST_ADDED_DATE = "playlist_added_date";

    /**
     * Created lazily by getMainThreadHandler and reused for every later call; it is bound to the
     * main looper, so work posted to it runs on the UI thread.
     */
    private static Handler sMainThreadHandler;
    /**
     * Single-column projection used by addToMediaDB to read only the row id when checking whether
     * an audio path is already in the MediaStore.
     */
    private static final String[] PROJECTION = new String[] {
        BaseColumns._ID
    };
    /**
     * Image type.
     */
    private static final int TYPE_IMAGE = 0;
    /**
     * Audio type.
     */
    private static final int TYPE_AUDIO = 1;
    /**
     * Unknown type.
     */
    private static final int TYPE_UNKNOWN = -1;

    /**
     * Replace a fragment by another one.
     * @param activity Hosting {@link Activity} for the fragment.
     * @param new_fragment Fragment which will replace the old one.
     * @param fragment_tag Tag to reference the fragment from the activity.
     * @param place_id Id of the container to place the new fragment
     */
    public static void replaceFragment(final Activity activity, final Fragment new_fragment,
            final String fragment_tag, final int place_id) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace removes every fragment currently added to the container place_id and adds
        // new_fragment there under fragment_tag; the transaction is not put on the back stack, so
        // Back does not restore the old fragment.
        transaction.replace(place_id, new_fragment, fragment_tag);
        // commit schedules the transaction to run later on the main thread rather than at once,
        // and it throws if called after the activity has saved its state.
        transaction.commit();
    }

    /**
     * Add a fragment.
     * @param activity Hosting {@link Activity} for the fragment.
     * @param newFragment Fragment which will be added.
     * @param fragmentTag Tag to reference the fragment from the activity.
     * @param placeId Id of the container to place the new fragment
     * @param replace if we replace a fragment dynamically, set this to true.
     * @param addToBackStack if it needs to be viewed from backstack, set this to true.
     */
    public static void addFragment(Activity activity, Fragment newFragment,
            String fragmentTag, int placeId, boolean replace, boolean addToBackStack) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // With replace set, an added fragment holding the same tag is removed in the same
        // transaction as the add, so the new fragment does not sit beside an older one with that
        // tag; a fragment found by tag but not added is left alone.
        if (replace) {
            Fragment oldFragment = fragmentManager.findFragmentByTag(fragmentTag);
            if (oldFragment != null && oldFragment.isAdded()) {
                transaction.remove(oldFragment);
            }
        }
        // add keeps any other fragments already in placeId, unlike replaceFragment.
        transaction.add(placeId, newFragment, fragmentTag);
        if (addToBackStack) {
            // Null back-stack name: popping this entry undoes the whole transaction, including the
            // removal above.
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Set a fragment to top of the container It's useful to update old fragment when it reloads
     * when keeps in the backstack.
     * @param activity Hosting {@link Activity} for the fragment.
     * @param fragment Fragment which will be setToTop.
     */
    public static void setToTopFragment(final Activity activity, final Fragment fragment) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Detaching and reattaching in one transaction keeps the fragment instance but destroys
        // and rebuilds its view hierarchy, so onCreateView runs again and the fragment redraws
        // from current data.
        transaction.detach(fragment);
        transaction.attach(fragment);
        transaction.commit();
    }

    /**
     * Remove the fragment which tagged by fragmentTag.
     * @param activity Hosting {@link Activity} for the fragment.
     * @param fragmentTag Tag to reference the fragment from the activity.
     */
    public static void removeFragment(final Activity activity, final String fragmentTag) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment oldFragment = fragmentManager.findFragmentByTag(fragmentTag);
        if (oldFragment != null && oldFragment.isAdded()) {
            transaction.remove(oldFragment);
        }
        // The commit runs even when no added fragment matches the tag, leaving an empty
        // transaction.
        transaction.commit();
    }

    /**
     * Get fragment by fragmentTag,
     * Get new fragments or from backstack fragments.
     * @param activity Hosting {@link Activity} for the fragment.
     * @param fragmentTag Tag to reference the fragment from the activity.
     * @return The fragment with the fragmentTag or null.
     */
    public static Fragment getFragmentByTag(final Activity activity, final String fragmentTag) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
        // A fragment the manager still knows by tag but that is not added, such as one removed
        // while held on the back stack, counts as absent and callers get null.
        if (fragment != null && fragment.isAdded()) {
            return fragment;
        }
        return null;
    }
    /**
     * Return the current cursor line number
     *
     * @param body
     *            TextView of the note
     * @return Line number of the cursor
     */
    public static int getCursorLineNumber(final EditText body) {
        String text = body.getText().toString();
        int pos = body.getSelectionStart();
        // Counts newlines before the selection start, so lines are 1-based: for text "ab\ncd" with
        // the cursor at index 4 one newline is found and 2 is returned. With no selection
        // getSelectionStart gives -1, the loop does not run and 1 is returned.
        int enterCounter = 1;
        for (int i = 0; i < pos; i++) {
            if ('\n' == text.charAt(i)) {
                enterCounter++;
            }
        }
        return enterCounter;
    }

    /**
     * Create a thumbnail drawable from image.
     *
     * @param context
     *            context
     * @param uri
     *            image uri
     * @param thumbnailSize
     *            requested thumbnail size.
     * @return thumbnail drawable.
     */
    @SuppressWarnings("deprecation")
    public static Drawable extractThumbnail(final Context context, final Uri uri,
            final int thumbnailSize) {
        Drawable thumbnail = null;
        if (thumbnail == null) {
            // Any failure here, such as an unreadable uri, a decode error or a zero thumbnailSize
            // causing integer division by zero, is caught below, logged, and leaves the result
            // null.
            try {
                InputStream input = context.getContentResolver().openInputStream(uri);

                // Only read the image bounds first to compute the sample size.
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(input, null, o);
                // The bounds pass consumes the stream, so it is closed here and the uri is
                // reopened for the real decode.
                input.close();

                // Ratio of the longer side to the requested size, truncated: a 600x400 image with
                // thumbnailSize 100 gives 6. An image smaller than thumbnailSize gives 0, which
                // leaves scale at 1.
                int initialSize = Math.max(o.outWidth, o.outHeight) / thumbnailSize;
                int scale;
                if (initialSize <= 8) {
                    // smallest power of two not below the initial size
                    scale = 1;
                    // Up to 8 the scale rounds up to a power of two: for 6 it steps 1, 2, 4, 8 and
                    // stops at 8.
                    while (scale < initialSize) {
                        scale <<= 1;
                    }
                } else {
                    // Above 8 the scale rounds up to a multiple of 8: 4000x3000 with size 100
                    // gives 40, and (40 + 7) / 8 * 8 = 40, while 41 would give 48.
                    scale = (initialSize + 7) / 8 * 8;
                }
                input = context.getContentResolver().openInputStream(uri);
                // The same Options object is reused with inJustDecodeBounds cleared so pixels are
                // actually decoded this time, subsampled by the computed factor.
                o.inSampleSize = scale;
                o.inJustDecodeBounds = false;
                Bitmap cropResultBmp = BitmapFactory.decodeStream(input, null, o);
                // This BitmapDrawable constructor takes no Resources and is deprecated, hence the
                // SuppressWarnings on the method.
                thumbnail = new BitmapDrawable(cropResultBmp);
                input.close();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }

        return thumbnail;
    }

    /**
     * Convert an order ID to an order string
     *
     * @param context
     *            Context of application
     * @param order_id
     *            ID of specific order
     * @return String of order
     */
    public static String mapNotesOrderToStringFromId(
            final Context context, int order_id) {
        String[] orderByMap = {
                "title COLLATE NOCASE ASC", "title COLLATE NOCASE DESC",
                "modified DESC", "modified ASC"
        };
        // Ids 0 to 3 map to title A-Z, title Z-A, newest modified first and oldest modified first.
        // Any other id, such as -1, falls back to the stored notes_list_sort_order preference,
        // which defaults to 0, title ascending.
        if (order_id < 0 || order_id >= orderByMap.length) {
            SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(context);
            order_id = pref.getInt(
                    "notes_list_sort_order", 0);
        }
        return orderByMap[order_id];
    }

    /**
     * Get the date in a human readable format.
     * @param timeMilli the time since 1970 in milliseconds
     * @param context used to get the date format
     */
    public static String getFormatedDateString(
            final Context context, final long timeMilli) {

        // The medium date pattern follows the user's locale settings read through the context, so
        // the same time can render differently per device.
        DateFormat format = android.text.format.DateFormat.getMediumDateFormat(context);
        return format.format(new Date(timeMilli));
    }

    /**
     * Checks if a date is today.
     * @param timeMilli time in milliseconds
     * @return true if today else false
     */
    public static boolean isToday(final long timeMilli) {
        return DateUtils.isToday(timeMilli);
    }
    /**
     * Check sd card status and write storage
     * @param context Context hosting the caller
     * @param isShowErrorToast is need to show error toast for user
     * @return true if can write photo to SD card
     */
    public static boolean isSdCardOKForWrite(final Context context,
            final boolean isShowErrorToast) {
        boolean isSdCardReady = false;
        StatFs fs;
        try {
            fs = new StatFs(Environment.getExternalStorageDirectory()
                    .getAbsolutePath());
        } catch (Exception e) {
            return false;
        }

        // Mount state is checked before free space; each failure passes its own code to
        // NotesNotificationManager.showToast, and only when isShowErrorToast is set.
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            if (isShowErrorToast) {
                NotesNotificationManager.showToast(context,
                        NotesNotificationManager.NOTIF_ERROR_SDCARD_MOUNTED);
            }
        } else if (fs.getAvailableBlocks() <= 1) {
            if (isShowErrorToast) {
                NotesNotificationManager.showToast(context,
                        NotesNotificationManager.NOTIF_ERROR_SDCARD_STORATE_FULL);
            }
        } else {
            isSdCardReady = true;
        }
        return isSdCardReady;
    }

    /**
     * Check if a file exist
     */
    public static boolean fileExist(final Uri fileUri) {
        boolean isExist = false;
        // Returns false whenever external storage is not mounted, even for a path elsewhere, and
        // for a null uri; only the path part of the uri is checked.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Check file existence
            if (fileUri != null) {
                File resourceFile = new File(fileUri.getPath());
                isExist = resourceFile.exists();
            }
        }
        return isExist;
    }

    /**
     * Get the main thread handler.
     *
     * @return the main thread handler.
     */
    public static Handler getMainThreadHandler() {

        if (sMainThreadHandler == null) {
            // The first call creates the handler from Looper.getMainLooper, so it can be made from
            // any thread.
            sMainThreadHandler = new Handler(Looper.getMainLooper());
        }
        return sMainThreadHandler;
    }

    /**
     * Hide the soft keyboard for a view.
     * @param context The context.
     * @param view The view to hide the soft keyboard for.
     */
    public static void hideSoftKeyboard(final Context context, final View view) {
        InputMethodManager m =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Flag 0 hides the keyboard unconditionally; the view only supplies the window token, so
        // any view in the same window works.
        m.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Check if current local is rtl.
     * @param context Context
     * @return whether the current local is a rtl local.
     */
    public static boolean shouldMirror(final Context context) {
        String locale = context.getResources().getConfiguration().locale.toString();
        // Matches the whole language_COUNTRY string, so only these four locales mirror; Arabic,
        // Hebrew or Persian with any other country, or with no country, returns false.
        if ("fa_IR".equals(locale)
                || "iw_IL".equals(locale)
                || "ar_EG".equals(locale)
                || "ar_IL".equals(locale)) {
            return true;
        }
        return false;
    }

    /**
     * Delete the resource from media database.
     *
     * @param context
     *            context
     * @param uri
     *            Uri of resource
     */
    public static void clearFromMediaStore(final Context context,
            final Uri uri) {
        // Null or empty inputs are ignored, so callers can pass uris without checking them.
        if (context == null || uri == null || Uri.EMPTY.equals(uri)) {
            return;
        }
        final String pathUriStr = uri.getPath();
        final ContentResolver cr = context.getContentResolver();
        // media type from the file extension
        final String extension = pathUriStr.substring(pathUriStr.lastIndexOf(".") + 1,
                pathUriStr.length()).toLowerCase();
        final int type;
        if ("png".equals(extension)) {
            type = TYPE_IMAGE;
        } else if ("amr".equals(extension)) {
            type = TYPE_AUDIO;
        } else {
            type = TYPE_UNKNOWN;
        }
        String where = "";
        String[] selectionArgs;
        Uri baseMediaStoreUri = null;
        // Only png files map to the images table and amr files to the audio table; any other type
        // leaves baseMediaStoreUri null, so nothing is deleted.
        switch (type) {
                case TYPE_IMAGE:
                    baseMediaStoreUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    where = MediaStore.MediaColumns.DATA + "=?";
                    break;
                case TYPE_AUDIO:
                    baseMediaStoreUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    where = MediaStore.MediaColumns.DATA + "=?";
                    break;
                default:
                    break;
        }
        // Rows are matched on their stored file path, which must equal the uri path exactly.
        selectionArgs = new String[] {pathUriStr};

        if (baseMediaStoreUri != null
                && !TextUtils.isEmpty(where)) {
            try {
                cr.delete(baseMediaStoreUri, where, selectionArgs);
            } catch (SQLException e) {
                // Ignored; the entry is left in the media store.
            }
        }
    }

    /**
     * Insert audio init to mediastore.
     * @param ctx Context
     * @param srcFile audio source file
     * @param mediaLen audio length
     */
    public static Uri addToMediaDB(final Context ctx, final File srcFile, final int mediaLen) {
        Resources res = ctx.getResources();
        ContentValues cv = new ContentValues();
        // One timestamp serves both the title, formatted with the audio_db_title_format pattern,
        // and DATE_ADDED, which is stored in seconds, hence the division by 1000.
        long current = System.currentTimeMillis();
        long modDate = srcFile.lastModified();
        Date date = new Date(current);
        SimpleDateFormat formatter = new SimpleDateFormat(
            ctx.getResources().getString(R.string.audio_db_title_format));
        String title = formatter.format(date);
        // mediaLen is taken as seconds; multiplying by 1000L in long arithmetic gives DURATION in
        // milliseconds, e.g. 12 becomes 12000.
        long sampleLengthMillis = mediaLen * 1000L;

        String voicePath = srcFile.getPath();
        // Lets label the recorded audio file as NON-MUSIC so that the file
        // won't be displayed automatically, except for in the playlist.
        cv.put("is_music", "0");
        cv.put(MediaStore.Audio.Media.TITLE, title);
        cv.put(MediaStore.Audio.Media.DATA, voicePath);
        cv.put(MediaStore.Audio.Media.DATE_ADDED, (int) (current / 1000));
        cv.put(MediaStore.Audio.Media.DATE_MODIFIED, (int) (modDate / 1000));
        cv.put(MediaStore.Audio.Media.DURATION, sampleLengthMillis);
        cv.put(MediaStore.Audio.Media.MIME_TYPE, "audio/amr");
        // Artist and album both carry the playlist name string.
        cv.put(MediaStore.Audio.Media.ARTIST, res.getString(R.string.audio_db_playlist_name));
        cv.put(MediaStore.Audio.Media.ALBUM, res.getString(R.string.audio_db_playlist_name));
        ContentResolver resolver = ctx.getContentResolver();
        Uri base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] qryVal = new String[] {
            voicePath
        };
        Uri result = null;

        // Looks up a row for the same file path, so re-saving a recording updates that row instead
        // of adding a duplicate.
        Cursor c = resolver.query(base, PROJECTION, MediaStore.Audio.Media.DATA + "=?", qryVal,
                null);
        if (c != null && c.getCount() > 0) {
            //Already added to Music database
            c.moveToFirst();
            // The row id is appended to the audio table uri, giving the same uri shape that insert
            // returns.
            int index = c.getInt(0);
            // update existing entry
            resolver.update(base, cv, MediaStore.Audio.Media.DATA + "=?", qryVal);
            result = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                Integer.toString(index));
        } else {
            result = resolver.insert(base, cv);
            // On insert failure the user sees a non-cancelable dialog and null is returned; the
            // cursor is closed first because the method exits early.
            if (result == null) {
                new AlertDialog.Builder(ctx)
                    .setTitle(R.string.notes_strings_launcher_app_name_txt)
                    .setMessage(R.string.notes_strings_record_unable_save_txt)
                    .setPositiveButton(R.string.notes_strings_btn_ok_txt, null)
                    .setCancelable(false).show();
                if (c != null) {
                    c.close();
                }
                return null;
            }
        }

        /**
         * Insert the Uri in playlist
         */
        int playlist_id = getPlaylistId(ctx, res);

        // -1 means no stored playlist, or one that no longer matches; createPlaylist saves the new
        // id to preferences, so getPlaylistId is called again below to pick it up.
        if (playlist_id == -1) {
            createPlaylist(ctx, res, resolver);
        }
        // The audio id is the last path segment of result, from either the update or the insert
        // branch.
        int id = Integer.valueOf(result.getLastPathSegment());
        playlist_id = getPlaylistId(ctx, res);
        // A playlist that could not be made or read back is left out.
        if (playlist_id != -1) {
            addToPlaylist(resolver, id, playlist_id);
        }
        if (c != null) {
            c.close();
        }
        // The scan broadcast carries the file uri of the recording.
        ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(srcFile)));
        return result;
    }

    /**
     * Getting the audio playlist ID
     * @param ctx Context
     * @param res Resources
     * @return return the audio playlist ID
     */
    private static int getPlaylistId(final Context ctx, final Resources res) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        long playlistId = sp.getLong(KEY_PLAYLIST_ID, -1);
        long playlistDateAdded = sp.getLong(KEY_PLAYLIST_ADDED_DATE, 0);

        int playlist_id = -1;
        // The playlist counts as valid only when both stored values are set and a playlist row
        // still has that id and that date added, so another playlist that now holds the same id is
        // not taken for this one.
        if (playlistId != -1 && playlistDateAdded != 0) {
            Uri uri = Playlists.getContentUri("external");
            String[] ids = new String[] {
                    Playlists._ID
            };
            String[] selectionArgs = new String[] {
                    String.valueOf(playlistId), String.valueOf(playlistDateAdded)
            };
            Cursor cur = query(ctx, uri, ids, Playlists._ID + "=? and " +
                    Playlists.DATE_ADDED + "=?", selectionArgs, null);
            if (cur != null) {
                cur.moveToFirst();
                // moveToFirst on an empty cursor leaves it after the last row, which this check
                // catches, keeping -1.
                if (!cur.isAfterLast()) {
                    playlist_id = cur.getInt(0);
                }
                cur.close();
            }
        }
        return playlist_id;
    }

    /**
     * Query the database
     * @param context The context
     * @param uri The Uri to query
     * @param projection The project of the Uri
     * @param selection The selection
     * @param selectionArgs The selection
     * @param sortOrder The sort order
     */
    private static Cursor query(final Context context, final Uri uri,
     final String[] projection, final String selection,
     final String[] selectionArgs, final String sortOrder) {
        Cursor cursor = null;
        // Returns null when there is no resolver or the provider rejects the query with
        // UnsupportedOperationException; callers check for null.
        try {
            ContentResolver resolver = context.getContentResolver();
            if (resolver == null) {
                return null;
            }
            cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (UnsupportedOperationException ex) {
            // Unsupported query; no cursor is returned.
        }
        return cursor;
    }

    /**
     * Creating audio playlist in the database
     * @param ctx The context
     * @param res The resource
     * @param resolver ContentResolver
     */
    private static Uri createPlaylist(final Context ctx, final Resources res,
        final ContentResolver resolver) {
        Uri uri = null;
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Audio.Playlists.NAME, res.getString(R.string.audio_db_playlist_name));
        uri = resolver.insert(MediaStore.Audio.Playlists.getContentUri("external"), cv);
        // On failure the dialog is shown and nothing is saved, so getPlaylistId keeps returning
        // -1.
        if (uri == null) {
            new AlertDialog.Builder(ctx)
                .setTitle(R.string.notes_strings_launcher_app_name_txt)
                .setMessage(R.string.notes_strings_record_unable_save_txt)
                .setPositiveButton(R.string.notes_strings_btn_ok_txt, null)
                .setCancelable(false)
                .show();
        } else {
            // The new playlist's own uri is queried to read back the id and date added the
            // provider assigned; both are stored together and later matched by getPlaylistId.
            Cursor cur = query(ctx, uri,
                new String[] {
                        Playlists._ID, Playlists.DATE_ADDED
                }, null,
                null, null);
            if (cur != null && cur.moveToFirst()) {
                long playlistId = cur.getLong(0);
                long playlistDateAdded = cur.getLong(1);
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the getPlaylistId call that follows in addToMediaDB already sees
                // the new values.
                sp.edit()
                    .putLong(KEY_PLAYLIST_ID, playlistId)
                    .putLong(KEY_PLAYLIST_ADDED_DATE, playlistDateAdded)
                    .apply();
            }
            if (cur != null) {
                cur.close();
            }
        }
        return uri;
    }

    /**
     * Add audio resource to a Playlist
     * @param resolver ContentResolver
     * @param id The unique id of the resource
     * @param playlistid The playlist that the resource is added to
     */
    public static void addToPlaylist(final ContentResolver resolver,
     final int id, final long playlistid) {
        String[] cols = new String[] {
            "count(*)"
        };
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistid);
        // The member count is read before the delete below, so it still includes any earlier entry
        // of this audio.
        Cursor cur = resolver.query(uri, cols, null, null, null);
        // remove any earlier entry of this audio
        resolver.delete(uri, MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?",
                new String[] {Integer.toString(id)});
        // If the count query returns no cursor, nothing is inserted, although the earlier entry
        // has already been deleted.
        if (cur != null) {
            cur.moveToFirst();
            int base = cur.getInt(0);
            cur.close();
            ContentValues values = new ContentValues();
            // PLAY_ORDER is that count plus the audio id: with 3 members and audio id 57 the order
            // is 60.
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + id);
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, id);
            resolver.insert(uri, values);
        }
    }

    /**
     * Cleaning the resource uri list
     * @param context
     * @param resourcesList
     */
    public static void deleteResources(Context context, ArrayList<String> resourcesList) {

        // Each entry may be a file uri or a bare path; empty entries are skipped.
        int arraySize = resourcesList.size();
        if (arraySize > 0) {
            for (int i = 0; i < arraySize; i++) {
                String tempUriStr = resourcesList.get(i);
                if (!TextUtils.isEmpty(tempUriStr)) {
                    Uri resourceUri = Uri.parse(resourcesList.get(i));
                    File resourceFile = null;
                    // A file scheme uri is turned into its path; any other string, including a
                    // content uri, is used directly as a file path.
                    if (resourceUri.getScheme() != null && resourceUri.getScheme().equals("file")) {
                        resourceFile = new File(resourceUri.getPath());
                    } else {
                        resourceFile = new File(tempUriStr);
                    }
                    if (resourceFile.exists()) {
                        // The media store row is cleared only when the file was actually deleted.
                        if (resourceFile.delete()) {
                            clearFromMediaStore(context, resourceUri);
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes the file behind uri and then its media store row, but only when fileExist passes,
     * which also requires mounted external storage.
     */
    public static void clearRes(Context context, Uri uri) {
        if (Utils.fileExist(uri)) {
            File resourceFile = new File(uri.getPath());
            if (resourceFile.delete()) {
                clearFromMediaStore(context, uri);
            }
        }
    }

    /**
     * Create intent for share with media. if both voices and doodles is > 0, mixed media will be
     * shared.
     */
    public static Intent createSharedIntent(
            final ArrayList<Uri> voices,
            final ArrayList<Uri> doodles,
            final String body) {
        Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The body text is attached in every case, even when streams are shared.
        intent.putExtra(Intent.EXTRA_TEXT, body);

        boolean hasVoice = voices != null && voices.size() > 0;
        boolean hasDoodle = doodles != null && doodles.size() > 0;
        if (hasVoice && hasDoodle) {
            // Mixed media: the doodles are appended to the caller's voices list itself, so that
            // list is changed after this call, and the wildcard type lets a target receive both
            // kinds.
            voices.addAll(doodles);
            // means that both voices and doodle numbers > 0
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, voices);
            intent.setType("*/*");
        } else if (hasVoice) {// only voices numbers > 0
            // One item uses ACTION_SEND with a single stream; several use ACTION_SEND_MULTIPLE
            // with the whole list.
            if (voices.size() == 1) {
                // share a single audio
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, voices.get(0));
            } else {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, voices);
            }
            intent.setType("audio/*");
        } else if (hasDoodle) {// only doodles numbers > 0
            if (doodles.size() == 1) {
                // share a single image
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, doodles.get(0));
            } else {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, doodles);
            }
            intent.setType("image/*");
        } else {// share plain text only
            // Null and empty lists both lead here, sharing only the body text.
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
        }
        return intent;
    }
}
