/*
 * Maps the int codes declared here to localized message strings and shows them as toasts. Callers
 * pass one of these codes, and optionally a duration, to showToast, which picks the string
 * resource in one switch. Several codes share the same message text. A code with no case shows
 * nothing.
 */
package com.sonyericsson.notes;

import android.content.Context;
import android.widget.Toast;

public class NotesNotificationManager {

    /**
     * The codes run from 0 to 20 with no gaps and are used only as switch keys below, so each
     * value must stay distinct or a case label will clash at compile time.
     */
    public static final int NOTIF_SDCARD_ERROR = 0;

    public static final int NOTIF_ERROR_SDCARD_MOUNTED = 1;

    public static final int NOTIF_ERROR_SDCARD_STORATE_FULL = 2;

    public static final int NOTIF_DOODLE_INFO_SAVED = 3;

    public static final int NOTIF_DOODLE_ERR_SAVE_ERROR = 4;

    public static final int NOTIF_VOICE_INFO_SAVED = 5;

    public static final int NOTIF_VOICE_ERR_MAX_LENGTH_REACHED = 6;

    public static final int NOTIF_SYNC_ERR_INVALID_PASS_OR_USERNAME = 7;

    public static final int NOTIF_SYNC_ERR_AUTHENTICATE_FAIL = 8;

    public static final int NOTIF_SYNC_INFO_ACCOUNTMANAGER_LOCAL_ACCOUNT = 9;

    public static final int NOTIF_SYNC_INFO_ACCOUNTMANAGER_SYNCING = 10;

    public static final int NOTIF_SYNC_INFO_ACCOUNTMANAGER_SYNC_COMPLETE = 11;

    public static final int NOTIF_SYNC_INFO_ACCOUNTMANAGER_SYNC_FAILED = 12;

    public static final int NOTIF_SYNC_INFO_ACCOUNTMANAGER_SYNC_START = 13;

    public static final int NOTIF_INFO_NOTE_SAVE_SUCCESSFUL = 14;

    public static final int NOTIF_SDCARD_ACCESS_ERROR = 15;

    public static final int NOTIF_INTERNAL_ERROR = 16;

    public static final int NOTIF_RECORDER_MAX_TIME = 17;

    public static final int NOTIF_STORAGE_IS_FULL = 18;

    public static final int NOTIF_EMPTY_NOTE = 19;

    public static final int NOTIF_UNCHANGED_NOTE = 20;


    /**
     * Passes 0 as the duration, which is Toast.LENGTH_SHORT, so the short-form call always gives a
     * short toast.
     */
    public static void showToast(Context context, int notif) {
        showToast(context, notif, Toast.LENGTH_SHORT);
    }

    /**
     * Works out the message resource from notif and shows it at once, so there is nothing to
     * return. The duration goes straight to Toast.makeText, so it should be Toast.LENGTH_SHORT (0)
     * or Toast.LENGTH_LONG (1).
     */
    public static void showToast(Context context, int notif, int duration) {
        // Uses the application context so the toast does not hold a reference to a caller's
        // activity that may be finishing, and callers can pass any Context they have.
        context = context.getApplicationContext();
        switch (notif) {
            // NOTIF_SDCARD_ERROR and NOTIF_ERROR_SDCARD_MOUNTED show the same message, so changing
            // this string resource changes both toasts.
            case NOTIF_SDCARD_ERROR:
                Toast.makeText(context,
                        R.string.notes_strings_toast_connect_memory_txt,
                        duration)
                        .show();
                break;
            case NOTIF_ERROR_SDCARD_MOUNTED:
                Toast.makeText(context,
                        R.string.notes_strings_toast_connect_memory_txt,
                        duration)
                        .show();
                break;
            // Shares the memory-full message with NOTIF_STORAGE_IS_FULL below.
            case NOTIF_ERROR_SDCARD_STORATE_FULL:
                Toast.makeText(context,
                        R.string.notes_strings_toast_memory_full_txt,
                        duration)
                        .show();
                break;
            case NOTIF_DOODLE_INFO_SAVED:
                Toast.makeText(
                        context,
                        R.string.notes_strings_doodle_toast_save_success_txt,
                        duration)
                        .show();
                break;
            case NOTIF_DOODLE_ERR_SAVE_ERROR:
                Toast.makeText(context,
                        R.string.notes_strings_doodle_toast_save_failed_txt,
                        duration)
                        .show();
                break;
            case NOTIF_VOICE_INFO_SAVED:
                Toast.makeText(
                        context,
                        R.string.notes_strings_voice_toast_save_success_txt,
                        duration)
                        .show();
                break;
            // Shares the max-length message with NOTIF_RECORDER_MAX_TIME further down.
            case NOTIF_VOICE_ERR_MAX_LENGTH_REACHED:
                Toast.makeText(context,
                        R.string.notes_strings_toast_max_length_txt,
                        duration)
                        .show();
                break;
            case NOTIF_SYNC_ERR_INVALID_PASS_OR_USERNAME:
                Toast.makeText(context,
                        R.string.notes_strings_toast_account_info_invalid_txt,
                        duration)
                        .show();
                break;
            case NOTIF_SYNC_ERR_AUTHENTICATE_FAIL:
                Toast.makeText(context,
                        R.string.notes_strings_toast_account_authentication_failed_txt,
                        duration)
                        .show();
                break;
            case NOTIF_SYNC_INFO_ACCOUNTMANAGER_LOCAL_ACCOUNT:
                Toast.makeText(context,
                        R.string.notes_strings_account_toast_no_account_txt,
                        duration)
                        .show();
                break;
            case NOTIF_SYNC_INFO_ACCOUNTMANAGER_SYNCING:
                Toast.makeText(context,
                        R.string.notes_strings_account_toast_duplicated_sync_txt,
                        duration)
                        .show();
                break;
            case NOTIF_SYNC_INFO_ACCOUNTMANAGER_SYNC_COMPLETE:
                Toast.makeText(context,
                        R.string.notes_strings_account_toast_sync_complete_txt,
                        duration)
                        .show();
                break;
            case NOTIF_SYNC_INFO_ACCOUNTMANAGER_SYNC_FAILED:
                Toast.makeText(context,
                        R.string.notes_strings_toast_sync_failed_txt,
                        duration)
                        .show();
                break;
            // The sync-start notice reuses the option menu's sync label as its text instead of a
            // separate toast string.
            case NOTIF_SYNC_INFO_ACCOUNTMANAGER_SYNC_START:
                Toast.makeText(context,
                        R.string.notes_strings_option_menu_sync_txt,
                        duration)
                        .show();
                break;
            case NOTIF_INFO_NOTE_SAVE_SUCCESSFUL:
                Toast.makeText(context,
                        R.string.notes_strings_note_toast_save_success_txt,
                        duration)
                        .show();
                break;
            case NOTIF_SDCARD_ACCESS_ERROR:
                Toast.makeText(context,
                        R.string.notes_strings_toast_memory_no_access_txt,
                        duration)
                        .show();
                break;
            case NOTIF_INTERNAL_ERROR:
                Toast.makeText(context,
                        R.string.notes_strings_toast_hardware_err_txt,
                        duration)
                        .show();
                break;
            case NOTIF_RECORDER_MAX_TIME:
                Toast.makeText(context,
                        R.string.notes_strings_toast_max_length_txt,
                        duration)
                        .show();
                break;
            // Same resource as NOTIF_ERROR_SDCARD_STORATE_FULL, so both codes give the same toast.
            case NOTIF_STORAGE_IS_FULL:
                Toast.makeText(context,
                        R.string.notes_strings_toast_memory_full_txt,
                        duration)
                        .show();
                break;
            case NOTIF_EMPTY_NOTE:
                Toast.makeText(context,
                        R.string.notes_strings_toast_save_empty_note,
                        duration)
                        .show();
                break;
            case NOTIF_UNCHANGED_NOTE:
                Toast.makeText(context,
                        R.string.notes_strings_toast_save_unchanged_note,
                        duration)
                        .show();
                break;
            // An unknown code, for example 21 or -1, falls through here and shows no toast, with
            // no error or log.
            default:
                break;
        }
    }
}
