/*
 * Renders one note cell for a grid: the note text in a TextView and, optionally, a column of up to
 * seven checkbox images beside it. init inflates the layout and works out how wide one text line
 * may be. showCheckboxs switches checklist mode on and must run with true before updateCheckbox
 * has any effect, because that call builds the image array. In checklist mode updateText and
 * updateCheckbox both stop at LINE_COUNT_MAX rows, so each text line sits next to its checkbox.
 */
package com.sonyericsson.notes.components;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sonyericsson.notes.NoteMetaInfo;
import com.sonyericsson.notes.R;

public class GridItem extends FrameLayout{
    private static final String TAG = GridItem.class.getSimpleName();
    private static final boolean DEBUG = false;
    public static final int LINE_COUNT_MAX = 7;
    /**
     * Set only by showCheckboxs; chooses between the seven-row checklist rendering and plain text.
     */
    private boolean mShowChks;
    /**
     * Pixel width one text line may take before it is ellipsized: the item width dimension minus
     * the offset dimension, set in init.
     */
    private float mAvailWidth = 0;
    LinearLayout mChkList;
    /**
     * Null until showCheckboxs(true) runs; after that it holds exactly LINE_COUNT_MAX views, index
     * i for checklist row i.
     */
    ImageView[] mCheckboxImages;
    TextView mText;
    NoteMetaInfo mNoteMetaInfo;

    public GridItem(Context context) {
        super(context);
        init();
    }

    public GridItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GridItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        // Inflated without a parent and then added to fill this frame, so the findViewById lookups
        // below search the new child tree.
        View view = inflate(getContext(), R.layout.grid_item_view, null);
        addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mChkList = (LinearLayout) findViewById(R.id.grid_item_chklist);
        mText = (TextView) findViewById(R.id.textwithoutChk);
        mText.setText("");
        Resources res = getResources();
        mAvailWidth = res.getDimension(R.dimen.note_list_grid_view_fragment_grid_item_width)
                - res.getDimension(R.dimen.note_list_grid_view_fragment_grid_item_offeset);
    }

    public void showCheckboxs(boolean show) {
        mShowChks = show;
        if (mShowChks) {
            mChkList.setVisibility(VISIBLE);

            mCheckboxImages = new ImageView[LINE_COUNT_MAX];
            mCheckboxImages[0] = (ImageView) findViewById(R.id.grid_item_checkbox_imageview1);
            mCheckboxImages[1] = (ImageView) findViewById(R.id.grid_item_checkbox_imageview2);
            mCheckboxImages[2] = (ImageView) findViewById(R.id.grid_item_checkbox_imageview3);
            mCheckboxImages[3] = (ImageView) findViewById(R.id.grid_item_checkbox_imageview4);
            mCheckboxImages[4] = (ImageView) findViewById(R.id.grid_item_checkbox_imageview5);
            mCheckboxImages[5] = (ImageView) findViewById(R.id.grid_item_checkbox_imageview6);
            mCheckboxImages[6] = (ImageView) findViewById(R.id.grid_item_checkbox_imageview7);
        } else {
            mChkList.setVisibility(View.GONE);
        }
    }
    public void updateCheckbox(NoteMetaInfo nmInfo) {
        mNoteMetaInfo = nmInfo;
        if (mNoteMetaInfo != null && mShowChks) {
            // Rows past seven are not shown: 10 statuses give 7 images, while 3 statuses fill rows
            // 0 to 2 and hide rows 3 to 6 in the loop below.
            int checkStatusCount = Math.min(mNoteMetaInfo.getCheckStatusCount(), LINE_COUNT_MAX);
            int i;
            for (i = 0; i < checkStatusCount; i++) {
                int checkImageRes = mNoteMetaInfo.getCheckStatus(i) ?
                        R.drawable.notes_grid_view_checklist_checked :
                                R.drawable.notes_grid_view_checklist_unchecked;
                mCheckboxImages[i].setScaleType(ImageView.ScaleType.CENTER);
                mCheckboxImages[i].setImageResource(checkImageRes);
                mCheckboxImages[i].setVisibility(VISIBLE);
            }
            for (i = checkStatusCount; i < LINE_COUNT_MAX; i++) {
                // INVISIBLE rather than GONE keeps each unused row's space, so the rows that
                // remain stay in their places.
                mCheckboxImages[i].setVisibility(INVISIBLE);
            }
        }
    }
    public void updateText(String data) {
        if(data == null) {
            mText.setText("");
        } else if (mShowChks) {
            // split drops trailing empty strings, so "a\n\nb\n" gives three lines: "a", "" and
            // "b".
            String [] lines = data.split("\n");
            if (lines != null) {
                final int lineCnt = Math.min(lines.length, LINE_COUNT_MAX);
                TextPaint textPaint = new TextPaint();

                textPaint.setTextSize(getResources().getDimension(
                        R.dimen.note_list_grid_view_fragment_grid_item_font_size));

                StringBuffer sb = new StringBuffer();

                int i = 0;
                // Each non-empty line is cut with an ellipsis to mAvailWidth at the item font
                // size, so a long line cannot wrap and push later lines out of step with their
                // checkboxes.
                for (i = 0; i < lineCnt; i++) {
                    String line = lines[i];
                    if (line != null && line.length() > 0) {
                        sb.append(TextUtils.ellipsize(line, textPaint,
                                mAvailWidth, TextUtils.TruncateAt.END));
                    } else {
                        sb.append("");
                    }
                    sb.append("\n");
                }
                // Pads the result to seven newline-terminated rows; the example above becomes
                // "a\n\nb\n" followed by four more newlines.
                for (i = lineCnt; i < LINE_COUNT_MAX; i++) {
                    sb.append("\n");
                }
                mText.setText(sb);
            }
        } else {
            // Without checkboxes the text is shown as given, with no line cap and no ellipsizing.
            mText.setText(data);
        }
    }
    public void setTextColor(int textColor) {
        mText.setTextColor(textColor);
    }
}
