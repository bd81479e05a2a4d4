/*
 * Draws ruled-paper lines behind a TextView's text: a horizontal rule under every text line down
 * to the view's bottom, and optionally a pair of vertical lines at a set x position. Stroke width,
 * whether the vertical pair shows, and its spacing come from the LinedTextWidget style attributes,
 * and SavedState keeps them across a save and restore. The vertical pair's margin and the right
 * padding are read from resources only when Utils.shouldMirror reports a mirrored layout. onDraw
 * paints both kinds of line before the text itself.
 */
package com.sonyericsson.notes.components;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.sonyericsson.notes.R;
import com.sonyericsson.notes.Utils;

/**
 * Define a TextView has horizontal lines and double vertical lines.
 */
public class LinedTextView extends TextView {
    /**
     * The default horizontal line color.
     */
    public static final int DEFAULT_LINE_COLOR = 0x70000000;
    /**
     * The vertical distance of the start Y coordinate of the horizontal line and its base line.
     */
    public static final int LINE_Y_OFFSET = 1;

    private static final String TAG = LinedTextView.class.getSimpleName();
    private static final boolean DEBUG = false;
    /* Reusable rectangle for line and drawing bounds. */
    private Rect mRect;
    /* The paint to draw the lines. */
    private Paint mPaint;
    /* Used for identify whether it is Bidi Layout or not */
    private boolean mIsBidi = false;
    // Pixel offset from left margin for first vertical line is show when in RTL
    private int mDoubleVerticalLineLeftMargin;
    // Pixel width of the lines
    private int mTextHorizontalStrokeWidth;
    // Pixel right padding used in Bidi layout
    private int mRightPadding4Bidi;
    // Helper variable which indicates if the verical lines should appear
    private boolean mIsDoubleVerticalLineShow;
    // Pixel gap between vertical line 1 and 2
    private int mDoubleVerticalLineSpacing;

    public LinedTextView(Context context) {
        this(context, null);
    }

    public LinedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LinedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attributes are read by position: index 0 is the stroke width (default 1 px), 1 the
        // vertical-line flag (default false), 2 the line spacing (default 2 px). The array must be
        // recycled once read.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LinedTextWidget, defStyle, 0);
        mTextHorizontalStrokeWidth = typedArray.getDimensionPixelSize(
                R.styleable.LinedTextWidget_textStrokeWidth, 1);
        mIsDoubleVerticalLineShow = typedArray.getBoolean(
                R.styleable.LinedTextWidget_showDoubleVerticalLine, false);
        mDoubleVerticalLineSpacing = typedArray.getDimensionPixelSize(
                R.styleable.LinedTextWidget_doubleVerticalLineSpacing, 2);
        typedArray.recycle();

        mRect = new Rect();
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        // One paint serves both the horizontal and the vertical lines, so they share the stroke
        // width and the semi-transparent black color.
        mPaint.setStrokeWidth(mTextHorizontalStrokeWidth);
        mPaint.setColor(DEFAULT_LINE_COLOR);

        // Outside a mirrored layout the left margin and the bidi right padding stay 0 unless a
        // setter changes them.
        mIsBidi = Utils.shouldMirror(context);
        if(mIsBidi) {
            Resources resources = context.getResources();
            mDoubleVerticalLineLeftMargin =  resources.getDimensionPixelSize(R.dimen.note_list_grid_view_fragment_grid_item_body_vertical_line_margin_left_bidi);
            mRightPadding4Bidi = resources.getDimensionPixelSize(R.dimen.text_with_check_list_text_left_padding_bidi);
        }

    }

    /**
     * Indicates if the double vertical lines are shown.
     *
     * @return True if the vertical lines are shown, false otherwise.
     */
    public boolean isIsVerticalLineShow() {
        return mIsDoubleVerticalLineShow;
    }

    /**
     * Updates the vertical lines field.
     *
     * @param isVerticalLineShow The true if when this field is set, the vertical line will be shown.
     */
    public void setIsVerticalLineShow(boolean isVerticalLineShow) {
        this.mIsDoubleVerticalLineShow = isVerticalLineShow;
        // postInvalidate schedules a redraw and may be called from any thread; each setter here
        // uses it so the new value shows at the next draw.
        postInvalidate();
    }

    /**
     * Gets the double vertical left margin field.
     *
     * @return The left margin.
     */
    public int getDoubleVerticalLineLeftMargin() {
        return mDoubleVerticalLineLeftMargin;
    }

    /**
     * Updates the double vertical left margin field.
     *
     * @param doubleVerticalLineLeftMargin The new left margin value of the double vertical line.
     */
    public void setDoubleVerticalLineLeftMargin(int doubleVerticalLineLeftMargin) {
        this.mDoubleVerticalLineLeftMargin = doubleVerticalLineLeftMargin;
        postInvalidate();
    }

    /**
     * Gets the double vertical line space to its right neighbor.
     *
     * @return The distance which separates the lines.
     */
    public int getDoubleVerticalLineSpacing() {
        return mDoubleVerticalLineSpacing;
    }

    /**
     * Updates the double vertical line space to its right neighbor.
     *
     * @param doubleVerticalLineSpacing The new distance separating the lines.
     */
    public void setDoubleVerticalLineSpacing(int doubleVerticalLineSpacing) {
        this.mDoubleVerticalLineSpacing = doubleVerticalLineSpacing;
        postInvalidate();
    }

    public void setPaddingLeft(int paddingLeft) {
        int paddingTop = getPaddingTop();
        // Only the left padding is meant to change: top and bottom are kept, while the right
        // padding is replaced by the resource value when mirrored.
        int paddingRight = mIsBidi ? mRightPadding4Bidi : getPaddingRight();
        int paddingBottom = getPaddingBottom();
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Lines go first and super.onDraw runs after, so the text is painted on top of the rules.
        drawHorizontalLines(canvas);
        if (mIsDoubleVerticalLineShow) {
            drawVerticalDoubleLines(canvas);
        }
        super.onDraw(canvas);
    }

    /**
     * Draws the horizontal lines according to the padding and the line height information.
     * @param canvas The canvas on which the lines are drawn.
     */
    public void drawHorizontalLines(Canvas canvas) {
        Rect rect = mRect;
        Paint paint = mPaint;

        // getLineBounds fills mRect with the first line's bounds and returns its baseline;
        // widening the rect by the padding makes every rule reach across the padding too.
        int baseLine = getLineBounds(0, rect);
        rect.left -= getPaddingLeft();
        rect.right += getPaddingRight();

        int descent = (int) getPaint().getFontMetrics().descent;
        int lineHeight = getLineHeight();
        // Add initial offset to base line.
        baseLine += descent;
        int maxHeight = getHeight();
        int iterativeLine = baseLine;
        // Each rule sits LINE_Y_OFFSET below baseline plus descent. Example: baseline 30, descent
        // 8, line height 40 and view height 200 give rules at y 39, 79, 119, 159 and 199; the next
        // step, 238, is past 200 and ends the loop. The do-while always draws at least one rule,
        // even in a very short view.
        do {
            canvas.drawLine(rect.left, iterativeLine + LINE_Y_OFFSET,
                    rect.right, iterativeLine + LINE_Y_OFFSET, paint);
            iterativeLine += lineHeight;
        } while (iterativeLine <= maxHeight);
    }

    /**
     * Draws the double vertical lines with the current settings, measured from the left side.
     *
     * @param canvas The canvas on which the lines are drawn.
     */
    public void drawVerticalDoubleLines(Canvas canvas) {
        Rect rect = mRect;
        Paint paint = mPaint;

        // getDrawingRect includes the scroll offset, so the vertical lines cover the visible area
        // as the text scrolls; mRect is shared with drawHorizontalLines and is overwritten here.
        getDrawingRect(rect);
        int verticalLineX = mDoubleVerticalLineLeftMargin;
        canvas.drawLine(verticalLineX, rect.top, verticalLineX, rect.bottom, paint);
        // Example: margin 20 and spacing 2 put the lines at x 20 and x 22.
        int verticalLine2X = verticalLineX + mDoubleVerticalLineSpacing;
        canvas.drawLine(verticalLine2X, rect.top, verticalLine2X, rect.bottom, paint);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        // Only stroke width, vertical-line flag and spacing are saved; the left margin keeps
        // whatever the constructor or a setter gave it.
        SavedState ss = new SavedState(superState);
        ss.mTextHorizontalStrokeWidth = mTextHorizontalStrokeWidth;
        ss.mIsDoubleVerticalLineShow = mIsDoubleVerticalLineShow;
        ss.mDoubleVerticalLineSpacing = mDoubleVerticalLineSpacing;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state not made by this class's onSaveInstanceState goes straight to TextView
        // unchanged.
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        mTextHorizontalStrokeWidth =  ss.mTextHorizontalStrokeWidth;
        mIsDoubleVerticalLineShow = ss.mIsDoubleVerticalLineShow;
        mDoubleVerticalLineSpacing = ss.mDoubleVerticalLineSpacing;
    }

    static class SavedState extends View.BaseSavedState {
        private int mTextHorizontalStrokeWidth;
        private boolean mIsDoubleVerticalLineShow;
        private int mDoubleVerticalLineSpacing;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel in) {
            super(in);
            // Fields are read in the order writeToParcel writes them: width, flag as 0 or 1, then
            // spacing. Changing one order without the other corrupts the restored state.
            mTextHorizontalStrokeWidth =  in.readInt();
            mIsDoubleVerticalLineShow = (in.readInt() != 0);
            mDoubleVerticalLineSpacing = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(mTextHorizontalStrokeWidth);
            out.writeInt(mIsDoubleVerticalLineShow ? 1 : 0);
            out.writeInt(mDoubleVerticalLineSpacing);
        }

        /**
         * Parcelable requires this creator so the system can rebuild a SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
