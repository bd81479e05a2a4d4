/*
 * Tests whether a point lies inside an axis-aligned rectangle given by its corner, width and
 * height, with all four edges counted as inside.
 */
package com.sonyericsson.notes.doodle.utils;

import android.graphics.Point;

public class GraphicUtils {

    /**
     * A null point is outside. For x=0 and width=10, a point at x=10 passes because 10 > 10 is
     * false.
     */
    public static boolean isPointInRect(Point p, float x, float y, float width, float height) {
        if (p == null) {
            return false;
        }

        if (p.x < x) {
            return false;
        }

        if (p.x > (x + width)) {
            return false;
        }

        if (p.y < y) {
            return false;
        }

        if (p.y > (y + height)) {
            return false;
        }

        return true;
    }
}
