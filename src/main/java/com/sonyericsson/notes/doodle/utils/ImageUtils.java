/*
 * Works out the size at which a saved picture is drawn in a view: the largest size that keeps
 * the picture's aspect ratio and fits inside the view. The caller centres it.
 */
package com.sonyericsson.notes.doodle.utils;

public class ImageUtils {

    public static class ImageSize {
        public int width;
        public int height;
    }

    /**
     * For example, a 600x600 picture in an 800x600 view shows at 600x600, and a 1600x600 one at
     * 800x300.
     */
    public static ImageSize getShowSize(int viewWidth, int viewHeight, int bitmapWidth,
            int bitmapHeight) {
        ImageSize size = new ImageSize();
        // Compares viewWidth / bitmapWidth with viewHeight / bitmapHeight without rounding.
        if ((long) viewWidth * bitmapHeight <= (long) viewHeight * bitmapWidth) {
            size.width = viewWidth;
            size.height = (int) ((long) bitmapHeight * viewWidth / bitmapWidth);
        } else {
            size.height = viewHeight;
            size.width = (int) ((long) bitmapWidth * viewHeight / bitmapHeight);
        }
        return size;
    }
}
