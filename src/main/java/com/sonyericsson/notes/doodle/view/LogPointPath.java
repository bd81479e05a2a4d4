/*
 * Extends Path so that it also records each moveTo, lineTo, quadTo and addRect call as a
 * MyPathItem holding that call's arguments. setScale multiplies the recorded coordinates, clears
 * the path and then replays the items through the same overridden methods, which records them
 * again. Only these four calls are recorded, so only they survive a rebuild. mScale holds the
 * factor given to the latest setScale call and returns to 1 on reset.
 */
package com.sonyericsson.notes.doodle.view;

import android.graphics.Path;

import java.util.ArrayList;

public class LogPointPath extends Path {
    private ArrayList<MyPathItem> mPathItemList;

    private float mScale = 1.0f;

    public LogPointPath() {
        super();
        mPathItemList = new ArrayList<MyPathItem>();
    }

    /**
     * The new list is shallow, so the copy and the source share the MyPathItem objects, and
     * scaling one also changes the stored coordinates of the other.
     */
    public LogPointPath(LogPointPath src) {
        super(src);
        mScale = src.mScale;
        mPathItemList = new ArrayList<MyPathItem>(src.mPathItemList);
    }

    public ArrayList<MyPathItem> getPointList() {
        return mPathItemList;
    }

    /**
     * Clears the recording as well, so the path and its item list stay in step.
     */
    @Override
    public void reset() {
        super.reset();
        mPathItemList.clear();
        mScale = 1.0f;
    }

    @Override
    public void moveTo(float x, float y) {
        super.moveTo(x, y);
        MyPathItem pathItem = new MyPathItem();
        pathItem.mMode = MyPathItem.MODE_MOVE_TO;
        pathItem.mX = x;
        pathItem.mY = y;
        mPathItemList.add(pathItem);
    }

    @Override
    public void lineTo(float x, float y) {
        super.lineTo(x, y);
        MyPathItem pathItem = new MyPathItem();
        pathItem.mMode = MyPathItem.MODE_LINE_TO;
        pathItem.mX = x;
        pathItem.mY = y;
        mPathItemList.add(pathItem);
    }

    @Override
    public void quadTo(float x1, float y1, float x2, float y2) {
        super.quadTo(x1, y1, x2, y2);
        MyPathItem pathItem = new MyPathItem();
        pathItem.mMode = MyPathItem.MODE_QUAD_TO;
        pathItem.mX1 = x1;
        pathItem.mY1 = y1;
        pathItem.mX2 = x2;
        pathItem.mY2 = y2;
        mPathItemList.add(pathItem);
    }

    @Override
    public void addRect(float left, float top, float right, float bottom, Direction dir) {
        super.addRect(left, top, right, bottom, dir);
        MyPathItem pathItem = new MyPathItem();
        pathItem.mMode = MyPathItem.MODE_ADD_RECT;
        pathItem.mLeft = left;
        pathItem.mTop = top;
        pathItem.mRight = right;
        pathItem.mBottom = bottom;
        pathItem.mDir = dir;
        mPathItemList.add(pathItem);
    }

    /**
     * Multiplies each item's coordinates by scale, so the factor applies to the current values and
     * not to the first ones. For example, a lineTo at (10, 5) becomes (20, 10) after setScale(2),
     * and (40, 20) after a second setScale(2).
     */
    public void setScale(float scale) {
        // The items are copied to a separate list first, because reset() below empties
        // mPathItemList and the replay calls refill it.
        ArrayList<MyPathItem> tempPointList = new ArrayList<MyPathItem>();
        MyPathItem pathItem;
        for (MyPathItem pathItemIt : mPathItemList) {
            pathItemIt.setScale(scale);
            tempPointList.add(pathItemIt);
        }

        // recreate path
        reset();
        // Set after reset(), since reset() puts mScale back to 1.
        mScale = scale;
        int size = tempPointList.size();
        for (int i = 0; i < size; i++) {
            pathItem = tempPointList.get(i);
            switch (pathItem.mMode) {
                case MyPathItem.MODE_MOVE_TO:
                    this.moveTo(pathItem.mX, pathItem.mY);
                    break;
                case MyPathItem.MODE_LINE_TO:
                    this.lineTo(pathItem.mX, pathItem.mY);
                    break;
                case MyPathItem.MODE_QUAD_TO:
                    this.quadTo(pathItem.mX1, pathItem.mY1, pathItem.mX2, pathItem.mY2);
                    break;
                case MyPathItem.MODE_ADD_RECT:
                    this.addRect(pathItem.mLeft, pathItem.mTop, pathItem.mRight, pathItem.mBottom,
                            pathItem.mDir);
                    break;

                // An item with mode -1 is skipped here and is lost from the rebuilt path.
                default:
                    break;
            }
        }
    }

    /**
     * Holds the arguments of one recorded call, with mMode choosing which fields apply; the fields
     * a mode does not use stay 0.
     */
    public static class MyPathItem {
        public static final int MODE_MOVE_TO = 0;

        public static final int MODE_QUAD_TO = 1;

        public static final int MODE_LINE_TO = 2;

        public static final int MODE_ADD_RECT = 3;

        public int mMode = -1;

        public float mX = 0;

        public float mY;

        public float mX1 = 0;

        public float mY1;

        public float mX2 = 0;

        public float mY2;

        public float mLeft = 0;

        public float mTop;

        public float mRight = 0;

        public float mBottom;

        public Direction mDir = null;

        /**
         * A factor of 0 leaves the coordinates unchanged, although LogPointPath.setScale still
         * stores 0 as mScale. mDir is never scaled.
         */
        public void setScale(float scale) {
            if (scale != 0) {
                this.mX *= scale;
                this.mY *= scale;
                this.mX1 *= scale;
                this.mY1 *= scale;
                this.mX2 *= scale;
                this.mY2 *= scale;
                this.mLeft *= scale;
                this.mTop *= scale;
                this.mRight *= scale;
                this.mBottom *= scale;
            }
        }
    }
}
