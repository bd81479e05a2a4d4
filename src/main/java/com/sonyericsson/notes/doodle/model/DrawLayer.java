/*
 * Keeps one drawing layer as an ordered list of recorded strokes plus a table that pairs each
 * stroke with the Paint it is drawn with. addNewPath fills both collections together and
 * clearPaths empties both, so the list and the table always hold the same strokes. setScale
 * rescales every stroke in place through LogPointPath.setScale. Width, height and visibility are
 * plain values that nothing else in the class reads.
 */
package com.sonyericsson.notes.doodle.model;

import android.graphics.Paint;
import android.graphics.Path;

import com.sonyericsson.notes.doodle.view.LogPointPath;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class DrawLayer {
    private int mHeight;

    private int mWidth;

    private boolean mIsVisible = true;

    private List<LogPointPath> mPaths;

    /**
     * Gives each stroke in mPaths its Paint; keys are the stroke objects themselves.
     */
    private Hashtable<LogPointPath, Paint> mPathTable;

    public DrawLayer() {
        mIsVisible = true;
        mPaths = new ArrayList<LogPointPath>();
        mPathTable = new Hashtable<LogPointPath, Paint>();
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        this.mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        this.mHeight = height;
    }

    /**
     * add new path
     */
    public void addNewPath(LogPointPath path, Paint paint) {
        mPaths.add(path);
        mPathTable.put(path, paint);
    }

    /**
     * @return the paths
     */
    public List<LogPointPath> getPaths() {
        return mPaths;
    }

    /**
     * Returns null for a path never passed to addNewPath, or after clearPaths.
     */
    public Paint getPaint(Path path) {
        return mPathTable.get(path);
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    public void setVisibility(boolean pIsVisible) {
        this.mIsVisible = pIsVisible;
    }

    /**
     * Scaling compounds because each stroke multiplies its stored coordinates: setScale(2) twice
     * leaves a point at x=10 at x=40. Width and height are not changed.
     */
    public void setScale(float scale) {
        for (LogPointPath path : mPaths) {
            path.setScale(scale);
        }
    }

    /**
     * clear all items in the list
     */
    public void clearPaths() {
        mPathTable.clear();
        mPaths.clear();
    }
}
