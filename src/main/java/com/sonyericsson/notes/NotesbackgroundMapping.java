/*
 * Maps note background drawable ids. A preview id maps to the full background image, a preview id
 * maps to the grid-view image, and a background id maps to its list text color. Each method is a
 * pure switch over R.drawable ids and falls back to the first variant for any id it does not know.
 */
package com.sonyericsson.notes;

import android.content.Context;

public class NotesbackgroundMapping {

  /**
   * Maps a background preview image to its full background image.
   * 
   * @return - int-value.
   */

    public static int getBackgroundImgRes(int preViewImgRes) {
        // This starting value is always overwritten, because the default case assigns the same id.
        int imgRes = R.drawable.notes_new_background_1;
        // Only previews 2 to 6 have cases. Preview 1, full-image ids and any unknown id all get
        // background 1.
        switch (preViewImgRes) {

            case R.drawable.notes_new_background_preview_2:
                imgRes = R.drawable.notes_new_background_2;
                break;
            case R.drawable.notes_new_background_preview_3:
                imgRes = R.drawable.notes_new_background_3;
                break;
            case R.drawable.notes_new_background_preview_4:
                imgRes = R.drawable.notes_new_background_4;
                break;
            case R.drawable.notes_new_background_preview_5:
                imgRes = R.drawable.notes_new_background_5;
                break;
            case R.drawable.notes_new_background_preview_6:
                imgRes = R.drawable.notes_new_background_6;
                break;
            // An id with no case, for example 0, yields background 1 rather than an error.
            default:
                imgRes = R.drawable.notes_new_background_1;
                break;
        }
        return imgRes;
    }

    /**
     * Maps a background preview image to its grid view background image.
     * 
     * @return - int-value
     */

    public static int getBackgroundGridPreviewImgRes(int preViewImgRes) {
        // Same case layout as getBackgroundImgRes, so a new background needs a case added in both
        // switches.
        int imgRes = R.drawable.notes_background_grid_view_1;
        switch (preViewImgRes) {

            case R.drawable.notes_new_background_preview_2:
                imgRes = R.drawable.notes_background_grid_view_2;
                break;
            case R.drawable.notes_new_background_preview_3:
                imgRes = R.drawable.notes_background_grid_view_3;
                break;
            case R.drawable.notes_new_background_preview_4:
                imgRes = R.drawable.notes_background_grid_view_4;
                break;
            case R.drawable.notes_new_background_preview_5:
                imgRes = R.drawable.notes_background_grid_view_5;
                break;
            case R.drawable.notes_new_background_preview_6:
                imgRes = R.drawable.notes_background_grid_view_6;
                break;
            default:
                imgRes = R.drawable.notes_background_grid_view_1;
                break;
        }
        return imgRes;
    }

    /**
     * Use this for updating text color to list view texts according background
     * image.
     * 
     * @return - int-value
     */
    public static int getTextColor(Context context, int backgroundImageResId) {

        int colorId;
        // Every branch, including default, chooses black, so the result is the same for any id.
        // Only ids 1 and 2 list both their preview and their full image. To use a different color,
        // change the matching case.
        switch (backgroundImageResId) {

            case R.drawable.notes_new_background_preview_1:
            case R.drawable.notes_new_background_1:
                colorId = android.R.color.black;
                break;
            case R.drawable.notes_new_background_preview_2:
            case R.drawable.notes_new_background_2:
                colorId = android.R.color.black;
                break;
            case R.drawable.notes_new_background_preview_3: 
                colorId = android.R.color.black;
                break;
            case R.drawable.notes_new_background_preview_4: 
                colorId = android.R.color.black;
                break;
            case R.drawable.notes_new_background_preview_5: 
                colorId = android.R.color.black;
                break;
            case R.drawable.notes_new_background_preview_6: 
                colorId = android.R.color.black;
                break;
            default:
                colorId = android.R.color.black;

        }
        // Turns the color resource id into an ARGB int through the context's resources, so callers
        // get a color value and not a resource id.
        return context.getResources().getColor(colorId);
    }
}
