/*
 * Lets the user draw freehand strokes by touch onto an offscreen ARGB bitmap, and records each
 * finished stroke with its own paint in a DrawLayer so strokes can be undone and redone by
 * replaying them. Touch events pass through touch_start, touch_move and touch_up, which build a
 * smoothed temporary path, commit it to the bitmap and the layer, and notify an optional listener.
 * mLastShowPathIndex is the shared cursor: paths at or below it are visible, and paths above it
 * are redo history that is discarded when a new stroke or clear is added. The bitmap is created in
 * onMeasure or setBitmap and its canvas in onSizeChanged. reDraw rebuilds the bitmap from a saved
 * picture plus the visible strokes, and the result can be exported as PNG or JPEG.
 */
package com.sonyericsson.notes.doodle.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sonyericsson.notes.doodle.model.DrawLayer;
import com.sonyericsson.notes.doodle.utils.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class PaintView extends View {
    private static final String TAG = PaintView.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Minimum movement in pixels along either axis before touch_move adds a curve segment; smaller
     * moves leave mX/mY unchanged.
     */
    private static final float TOUCH_TOLERANCE = 4;
    public static final String PREF_KEY_BRUSH_COLOR = "brush_color";
    public static final String PREF_KEY_BRUSH_WIDTH = "brush_width";
    /**
     * When true, saveImageToFile draws mBackgroundDrawable under the strokes and writes JPEG;
     * otherwise it writes the bare bitmap as PNG.
     */
    private boolean mIsSaveBackground = false;
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private LogPointPath mTmpPath;
    private Paint mBitmapPaint;
    private Paint mPaint;
    private Paint mEraserPaint;
    /**
     * Last accepted touch point, used as the quad control point and as the end point of the final
     * lineTo.
     */
    private float mX, mY;
    public static final int STATE_DRAW_START = 0;
    public static final int STATE_DRAW_MOVE = 1;
    public static final int STATE_DRAW_END = 2;
    public static final int STATE_CLEAR_ALL = 3;
    public static final int STATE_COMMIT_IMAGE_TEXT = 4;

    private boolean mIsRubberMode = false;

    /**
     * Index of the last visible path in the layer's list, or -1 when none is shown. For example,
     * with 3 paths and index 0, one path is drawn and two can be redone.
     */
    private int mLastShowPathIndex = -1;
    private int mBackgroundResId = -1;
    private Drawable mBackgroundDrawable;
    private int mTransparentColor = android.R.color.transparent;
    private Drawable mSavedBitmapDrawable;
    SharedPreferences mBrushPref;
    /**
     * Size of the drawing surface, taken from the view on the first measure or from an existing
     * bitmap; when nonzero it is preferred over getWidth/getHeight.
     */
    private int mKeepedViewDrawableWidth;
    private int mKeepedViewDrawableHeight;
    private DrawLayer mCurrentLayer;
    private OnDrawStateChangedListener mDrawStateChangeListener;
    private Paint mBackupPaint;
    private float mScale = 1.0F;

    public void setIsSaveBackground(boolean isSaveBackground) {
        this.mIsSaveBackground = isSaveBackground;
    }

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PaintView(Context c) {
        super(c);
        init(c);
    }

    @Override
    public boolean isDirty() {
        return undoable();
    }

    /**
     * True only when the newest visible path was stored with mEraserPaint itself, as clearView
     * does. touch_up stores copies of mPaint, so rubber strokes never match this identity test.
     */
    public boolean isLastActionClearAll() {
        boolean result = false;
        if (mLastShowPathIndex >= 0) {
            List<LogPointPath> paths = mCurrentLayer.getPaths();
            LogPointPath curPath = paths.get(mLastShowPathIndex);
            if (curPath != null) {
                Paint curPaint = mCurrentLayer.getPaint(curPath);
                if (curPaint != null && (curPaint == mEraserPaint)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Drops every path and the saved picture, then rebuilds the bitmap so it is fully cleared.
     */
    public void resetPaths() {
        if (mCurrentLayer != null) {
            mCurrentLayer.clearPaths();
        }
        mSavedBitmapDrawable = null;
        reDraw();
    }

    /**
     * Plain holder for the view's state. getSaveData fills it with references to the live objects,
     * so the layer and paints are shared with the view, not copied.
     */
    public static class DoodleSaveData {
        public DrawLayer mCurrentLayer;
        public int mLastShowPathIndex = -1;
        public boolean mIsRubberMode = false;
        public boolean mIsSupportAutoScale = false;
        public boolean mIsKeepViewDrawableSize = false;
        public Paint mPaint;
        public Drawable mSavedBitmapDrawable;
        public float mSavedBitmapWHRatio;
        public Paint mBackupPaint;
        public float mScale;
        public boolean mIsSaveBackground = false;
        public int mKeepedViewDrawableWidth;
        public int mKeepedViewDrawableHeight;
        public boolean mIsRotating = false;
    }

    public DoodleSaveData getSaveData() {
        DoodleSaveData saveData = new DoodleSaveData();
        saveData.mCurrentLayer = mCurrentLayer;
        saveData.mLastShowPathIndex = mLastShowPathIndex;
        saveData.mIsRubberMode = mIsRubberMode;
        saveData.mPaint = mPaint;
        saveData.mSavedBitmapDrawable = mSavedBitmapDrawable;
        saveData.mBackupPaint = mBackupPaint;
        saveData.mScale = mScale;
        saveData.mIsSaveBackground = mIsSaveBackground;
        saveData.mKeepedViewDrawableWidth = mKeepedViewDrawableWidth;
        saveData.mKeepedViewDrawableHeight = mKeepedViewDrawableHeight;

        return saveData;
    }

    /**
     * Only assigns fields; the bitmap is not rebuilt until reDraw runs through a later call such
     * as undo, redo or setSavedBitmap.
     */
    public void restoreSaveData(DoodleSaveData saveData) {
        mCurrentLayer = saveData.mCurrentLayer;
        mLastShowPathIndex = saveData.mLastShowPathIndex;
        mIsRubberMode = saveData.mIsRubberMode;
        mPaint = saveData.mPaint;
        mSavedBitmapDrawable = saveData.mSavedBitmapDrawable;
        mBackupPaint = saveData.mBackupPaint;
        mScale = saveData.mScale;
        mIsSaveBackground = saveData.mIsSaveBackground;
        mKeepedViewDrawableWidth = saveData.mKeepedViewDrawableWidth;
        mKeepedViewDrawableHeight = saveData.mKeepedViewDrawableHeight;
    }

    public DrawLayer getCurrentLayer() {
        return mCurrentLayer;
    }

    public void setCurrentLayer(DrawLayer currentLayer) {
        mCurrentLayer = currentLayer;
    }

    public void setOnDrawStateChangedListener(OnDrawStateChangedListener onDrawStateChangedListener) {
        mDrawStateChangeListener = onDrawStateChangedListener;
    }

    private void init(Context c) {
        mCurrentLayer = new DrawLayer();
        mTmpPath = new LogPointPath();
        // Brush colour and width are kept in these preferences, so a new view starts with the last
        // chosen brush. Only this app can read or write them.
        mBrushPref = c.getSharedPreferences("brush_pref",
                Context.MODE_PRIVATE);
        if (mPaint == null) {
            mPaint = new Paint();
            // This colour is overwritten two lines below by the stored colour (default
            // 0xFF375B97); the stored width defaults to 12.
            mPaint.setColor(0xFF000000 | 0x00FF00);
            mPaint.setAntiAlias(true);
            mPaint.setDither(true);
            mPaint.setColor(mBrushPref.getInt(PREF_KEY_BRUSH_COLOR, 0xFF375B97));
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeWidth(mBrushPref.getFloat(PREF_KEY_BRUSH_WIDTH, 12));

        }
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        mEraserPaint = new Paint();
        // CLEAR mode makes anything drawn with this paint reset pixels to transparent. It is used
        // for whole-bitmap wipes and is stored as the paint of clear-all entries.
        mEraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /**
     * Creates the backing bitmap only when both sizes are positive and none exists yet. It must
     * run before the first measure for this size to win, because onMeasure creates a view-sized
     * bitmap when none exists. Nulling mCanvas lets onSizeChanged wrap the bitmap in a fresh
     * canvas.
     */
    public void setBitmap(int[] bitmapWH) {
        if (bitmapWH[0] > 0 && bitmapWH[1] > 0 && mBitmap == null) {
            mBitmap = Bitmap.createBitmap(bitmapWH[0], bitmapWH[1], Bitmap.Config.ARGB_8888);
        }
        mCanvas = null;
    }

    /**
     * Always reports the spec sizes. The first nonzero measure creates a bitmap matching the view;
     * later measures keep the existing bitmap's size, so resizing the view does not change the
     * drawing surface.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (viewWidth != 0 && viewHeight != 0) {
            if (mBitmap == null) {
                mKeepedViewDrawableWidth = viewWidth;
                mKeepedViewDrawableHeight = viewHeight;
                mBitmap = Bitmap.createBitmap(mKeepedViewDrawableWidth, mKeepedViewDrawableHeight,
                        Bitmap.Config.ARGB_8888);
            } else {
                mKeepedViewDrawableWidth = mBitmap.getWidth();
                mKeepedViewDrawableHeight = mBitmap.getHeight();
            }
        }
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Runs only while the layer has no size yet, so this setup happens once per layer.
        if (mCurrentLayer.getHeight() == 0 || mCurrentLayer.getWidth() == 0) {
            if (mKeepedViewDrawableWidth != 0 && mKeepedViewDrawableHeight != 0) {
                mCurrentLayer.setWidth(mKeepedViewDrawableWidth);
                mCurrentLayer.setHeight(mKeepedViewDrawableHeight);
                if (mBackgroundResId != -1) {
                    mBackgroundDrawable = getResources().getDrawable(mBackgroundResId);
                    mBackgroundDrawable.setBounds(0, 0, mKeepedViewDrawableWidth,
                            mKeepedViewDrawableHeight);
                }

                // Wraps the bitmap and wipes it to transparent with an eraser-filled rectangle
                // covering the whole bitmap.
                if (mCanvas == null) {
                    mCanvas = new Canvas(mBitmap);
                    LogPointPath path = new LogPointPath();
                    path.addRect(0, 0, mBitmap.getWidth(), mBitmap.getHeight(), Path.Direction.CCW);
                    mCanvas.drawPath(path, mEraserPaint);
                }
                reDraw();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is shown until onSizeChanged has created the canvas.
        if (mCanvas != null) {
            if (mBackgroundDrawable != null) {
                mBackgroundDrawable.draw(canvas);
            } else {
                canvas.drawColor(getResources().getColor(mTransparentColor));
            }
            if (mBitmap != null) {
                canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
            }
            // In rubber mode the stroke is already applied to the bitmap by touch_move, so the
            // CLEAR path is not overlaid here.
            if (!mIsRubberMode) {
                canvas.drawPath(mTmpPath, mPaint);
            }
        }
    }

    private void touch_start(float x, float y) {
        mTmpPath.reset();
        mTmpPath.moveTo(x, y);
        mX = x;
        mY = y;
        if (mDrawStateChangeListener != null) {
            mDrawStateChangeListener.onDrawStateChanged(mCurrentLayer, STATE_DRAW_START);
        }
    }

    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        // For example, a move from (10,10) to (12,15) has dy 5 ≥ 4, so a quad controlled by
        // (10,10) ending at the midpoint (11,12.5) is added, and (12,15) becomes the last point.
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            mTmpPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
        }
        // While erasing, each move draws the whole growing path with CLEAR into the bitmap, so the
        // erased area appears at once.
        if (mIsRubberMode && mCanvas != null) {
            mCanvas.drawPath(mTmpPath, mPaint);
        }
        if (mDrawStateChangeListener != null) {
            mDrawStateChangeListener.onDrawStateChanged(mCurrentLayer, STATE_DRAW_MOVE);
        }
    }

    private void touch_up() {
        // Closes the gap left by the midpoint curves by ending exactly at the last accepted point.
        mTmpPath.lineTo(mX, mY);
        // The stroke and its paint are copied, so resetting mTmpPath or changing the brush later
        // does not alter the recorded stroke.
        LogPointPath addPath = new LogPointPath(mTmpPath);
        Paint addPaint = new Paint(mPaint);
        if (mCanvas != null) {
            mCanvas.drawPath(mTmpPath, mPaint);
        }
        List<LogPointPath> paths = mCurrentLayer.getPaths();
        int pathSize = paths.size();
        // Discards redo history. For example, with 5 paths and index 2, paths 4 and 3 are removed
        // and the new stroke becomes index 3.
        if (pathSize - 1 > mLastShowPathIndex) {
            for (int i = pathSize - 1; i > mLastShowPathIndex; i--) {
                paths.remove(i);
            }
        }
        mCurrentLayer.addNewPath(addPath, addPaint);
        mLastShowPathIndex++;
        mTmpPath.reset();
        if (mDrawStateChangeListener != null) {
            mDrawStateChangeListener.onDrawStateChanged(mCurrentLayer, STATE_DRAW_END);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                // Repaints only a box of ±50 px around the touch point; moves use ±200 px, and
                // touch_up invalidates the whole view.
                invalidate((int) x - 50, (int) y - 50, (int) x + 50, (int) y + 50);
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                invalidate((int) x - 200, (int) y - 200, (int) x + 200, (int) y + 200);
                break;
            case MotionEvent.ACTION_UP:
            // A cancelled gesture is committed like a normal lift.
            case MotionEvent.ACTION_CANCEL:
                touch_up();
                invalidate();
                break;

        }
        // Consumes every event so that the following move and up events are delivered to this
        // view.
        return true;
    }

    public void redo() {
        if (redoable()) {
            mLastShowPathIndex += 1;
            reDraw();
        }
    }

    public void undo() {
        if (undoable()) {
            mLastShowPathIndex -= 1;
            reDraw();
        }
    }

    public boolean undoable() {
        return mLastShowPathIndex >= 0;
    }

    public boolean redoable() {
        // True while at least one recorded path lies beyond the cursor.
        return mCurrentLayer.getPaths().size() - 1 > mLastShowPathIndex;
    }

    /**
     * Wipes the whole bitmap with drawPaint(CLEAR), draws the saved picture centred, then replays
     * the visible paths in order with their stored paints, so eraser strokes and clear-all entries
     * take effect in sequence. It invalidates even when there is no canvas.
     */
    private void reDraw() {
        if (mCanvas != null) {
            mCanvas.drawPaint(mEraserPaint);
            if (mSavedBitmapDrawable != null) {
                Bitmap bitmap = ((BitmapDrawable)mSavedBitmapDrawable).getBitmap();
                int viewWidth;
                int viewHeight;
                if (mKeepedViewDrawableWidth != 0 && mKeepedViewDrawableHeight != 0) {
                    viewWidth = mKeepedViewDrawableWidth;
                    viewHeight = mKeepedViewDrawableHeight;
                } else {
                    viewWidth = getWidth();
                    viewHeight = getHeight();
                }
                int bitmapWidth = bitmap.getWidth();
                int bitmapHeight = bitmap.getHeight();

                ImageUtils.ImageSize imageSize = ImageUtils.getShowSize(viewWidth, viewHeight,
                        bitmapWidth, bitmapHeight);

                int showWidth = imageSize.width;
                int showHeight = imageSize.height;

                // Centres the picture in the drawing area; for example, an 800x600 area with a
                // 600x600 show size gives x=100 and y=0.
                int x = (viewWidth - showWidth) / 2;
                int y = (viewHeight - showHeight) / 2;
                mSavedBitmapDrawable.setBounds(x, y, x + showWidth, y + showHeight);
                mSavedBitmapDrawable.draw(mCanvas);
            }
            if (mCurrentLayer.isVisible()) {
                List<LogPointPath> paths = mCurrentLayer.getPaths();
                for (LogPointPath path : paths) {
                    // Stops at the first path past the cursor; indexOf returns the first equal
                    // element in the list.
                    if (paths.indexOf(path) > mLastShowPathIndex) {
                        break;
                    }
                    mCanvas.drawPath(path, mCurrentLayer.getPaint(path));
                }
            }
        }
        invalidate();
    }

    public void setBackgroundImgRes(int resId) {
        mBackgroundResId = resId;
    }

    public void setPaintColor(int color) {
        mPaint.setColor(color);
        // commit writes the preference synchronously on each change.
        mBrushPref.edit().putInt(PREF_KEY_BRUSH_COLOR, color).commit();
    }

    public void setPaintWidth(int width) {
        mPaint.setStrokeWidth(width);
        mBrushPref.edit().putFloat(PREF_KEY_BRUSH_WIDTH, width).commit();
    }

    /**
     * Wipes the bitmap and records the wipe as an undoable eraser rectangle, discarding redo
     * history as touch_up does. Undoing it brings the earlier strokes back through replay.
     */
    public void clearView() {
        if (mCanvas != null) {
            LogPointPath path = new LogPointPath();
            path.addRect(0, 0, mBitmap.getWidth(), mBitmap.getHeight(), Path.Direction.CCW);
            mCanvas.drawPath(path, mEraserPaint);
            List<LogPointPath> paths = mCurrentLayer.getPaths();
            int pathSize = paths.size();
            if (pathSize - 1 > mLastShowPathIndex) {
                for (int i = pathSize - 1; i > mLastShowPathIndex; i--) {
                    paths.remove(i);
                }
            }
            // Stores mEraserPaint itself, the identity that isLastActionClearAll checks.
            mCurrentLayer.addNewPath(path, mEraserPaint);
            mLastShowPathIndex++;
            reDraw();
        }
    }

    /**
     * Detaches and recycles the bitmap. Afterwards onDraw shows nothing until a canvas exists
     * again.
     */
    public void cleanup() {
        if (mCanvas != null) {
            mCanvas.setBitmap(null);
        }
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        mCanvas = null;
    }

    public void setSavedBitmap(Drawable savedPic) {
        mSavedBitmapDrawable = savedPic;
        reDraw();
    }

    public Paint getPaint() {
        return mPaint;
    }

    /**
     * Entering rubber mode saves a copy of the brush and switches mPaint to CLEAR. Leaving
     * restores that copy, so any colour or width set on mPaint while erasing is dropped from the
     * paint, though the preferences keep it.
     */
    public void setRubberMode(boolean rubberMode) {
        mIsRubberMode = rubberMode;
        if (mIsRubberMode) {
            mBackupPaint = new Paint(mPaint);
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            mPaint.setAntiAlias(true);
        } else if (mBackupPaint != null) {
            mPaint = mBackupPaint;
        }
    }

    public boolean saveImageToFile(String fullFileName) {
        boolean result = false;
        if (fullFileName != null) {
            OutputStream outStream = null;
            File file = new File(fullFileName);
            try {
                outStream = new FileOutputStream(file);
                // JPEG has no alpha channel, so the strokes are drawn over the background on a new
                // bitmap. This path requires mBackgroundDrawable, which onSizeChanged sets only
                // when a background resource was given.
                if (mIsSaveBackground) {
                    Bitmap saveBitmap;
                    Canvas saveCanvas;
                    int viewWidth;
                    int viewHeight;
                    if (mKeepedViewDrawableWidth != 0 && mKeepedViewDrawableHeight != 0) {
                        viewWidth = mKeepedViewDrawableWidth;
                        viewHeight = mKeepedViewDrawableHeight;
                    } else {
                        viewWidth = getWidth();
                        viewHeight = getHeight();
                    }

                    saveBitmap = Bitmap
                            .createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
                    saveCanvas = new Canvas(saveBitmap);
                    mBackgroundDrawable.draw(saveCanvas);
                    saveCanvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
                    saveBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                } else {
                    // PNG keeps the transparency of empty and erased areas.
                    mBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                }
                result = true;
            } catch (Exception e) {
                result = false;
            } finally {
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        // nothing to do
                    }
                }
            }
        }
        return result;
    }

    /**
     * Encodes the current bitmap as PNG in memory; the bitmap must exist, so this cannot be used
     * after cleanup.
     */
    public byte[] getImageRawBytes() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        mBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    public boolean isRubberMode() {
        return mIsRubberMode;
    }

    /**
     * Receives the drawn layer and a STATE_ constant; the touch handlers send only DRAW_START,
     * DRAW_MOVE and DRAW_END.
     */
    public interface OnDrawStateChangedListener {
        void onDrawStateChanged(DrawLayer currentLayer, int state);
    }
}
