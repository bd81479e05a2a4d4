/*
 * Shows a note's body in a lined text editor beside a column of checkboxes, with one checkbox for
 * each newline-separated line of text and each box's state kept in a NoteMetaInfo.
 * setNoteTextAndMetaInfo loads the text and meta info and rebuilds the column. While editing,
 * TextChangeObserver adds or removes boxes as newlines are typed or deleted, and onCheckedChanged
 * writes each toggle back into the meta info and passes it on to registered listeners. After every
 * measure, a message to UiHandler gives each box a bottom margin equal to the extra rows its line
 * wraps onto, so every box stays level with its line. In read-only mode the text carries one extra
 * trailing newline, which line counting and state saving subtract again, and the child views are
 * only looked up in onFinishInflate.
 */
package com.sonyericsson.notes.components;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.sonyericsson.notes.NoteMetaInfo;
import com.sonyericsson.notes.R;
import com.sonyericsson.notes.Utils;
import com.sonyericsson.notes.components.NotesURLSpan.OnLinkClickedListener;

import java.util.ArrayList;

/**
 * View for showing note text body and note check list.
 */
public final class TextWithCheckList extends ScrollView
        implements NoteCheckableEditorInterface,
        OnCheckedChangeListener, OnLinkClickedListener {
    private static final String TAG = TextWithCheckList.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Same value as the platform's wrap-content layout size; used as the width of every checkbox.
     */
    private static final int WRAP_CONTENT = LinearLayout.LayoutParams.WRAP_CONTENT;

    // Handler to be used in order to make layout request to have effect
    private UiHandler mHandler = new UiHandler();

    /**
     * Child i of this column belongs to text line i; the handler, the text observer and
     * onCheckedChanged all depend on that index match.
     */
    private LinearLayout mCheckBoxListLayout = null;

    /**
     * Looked up in init, so it is null until inflation has finished.
     */
    private LinedEditText mBody = null;

    /**
     * Takes effect only after addTextChangeListener; while it is detached, editing the text
     * changes neither the boxes nor the meta info.
     */
    private TextChangeObserver mTextChangeObserver = new TextChangeObserver();

    /**
     * Holds the column's on/off flag and one check status per line; setNoteTextAndMetaInfo
     * replaces the whole object, so callers should not keep an old reference.
     */
    private NoteMetaInfo mNoteMetaInfo = new NoteMetaInfo();

    /**
     * Height of one text row, captured in init after size and spacing are applied; every checkbox
     * is this tall and every wrap margin is a multiple of it.
     */
    private int mBodyLineHeight;

    /**
     * Created on the first add, so null simply means no listeners yet.
     */
    private ArrayList<OnCheckedChangeListener> mOnCheckedChangeListenerList;

    /**
     * When false, the body gets a trailing newline appended, the last line is left out of all line
     * counts, and links are routed through NotesURLSpan.
     */
    private boolean mIsEditable;

    private int mBodyLineSpacing;

    private int mBodyTextSize;

    private int mCheckboxImageResId;

    /**
     * Applied only to checkboxes created afterwards; boxes that already exist keep their setting.
     */
    private boolean mIsCheckListClickable;

    /**
     * Chooses between the mirrored and the normal animators and padding dimensions in
     * showCheckbox.
     */
    private boolean mIsBidi = false;

    /**
     * Only onLinkClicked sets this to true; the caller clears it again through setIsLinkClicked.
     */
    private boolean mIsLinkClicked = false;
    private int mCheckListLeftPadding;
    /**
     * Subtracted from the body's top padding so the column starts a little above the first text
     * row.
     */
    private int mCheckListTopPaddingOffset;
    /**
     * Copied from mIsEditable in init; it gates both the animated show/hide and the
     * LayoutTransition on the column.
     */
    private boolean mIsCheckboxShowAnimationOn;

    /**
     * ctor.
     * @param context
     * @param attrs
     * @param defStyle
     */
    public TextWithCheckList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Each attribute is read by index with a fallback: with no attributes, the spacing is
        // 10px, the text size 20px, the left padding 10px and the top offset 3px. The array is
        // recycled once all values are copied out.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.TextWithCheckList, defStyle, 0);
        mIsEditable = typedArray.getBoolean(R.styleable.TextWithCheckList_textWidgetEditable,
                true);
        mIsCheckListClickable = typedArray.getBoolean(
                R.styleable.TextWithCheckList_checkListClickable,
                true);
        mBodyLineSpacing = typedArray.getDimensionPixelSize(
                R.styleable.TextWithCheckList_textLineSpacing, 10);
        mBodyTextSize = typedArray.getDimensionPixelSize(R.styleable.TextWithCheckList_textSize,
                20);
        mCheckboxImageResId = typedArray.getResourceId(
                R.styleable.TextWithCheckList_checkboxImage,
                R.drawable.note_checkable_editor_checkbox);
        mCheckListLeftPadding = typedArray.getDimensionPixelSize(
                R.styleable.TextWithCheckList_checkListLeftPadding, 10);
        mCheckListTopPaddingOffset = typedArray.getDimensionPixelSize(
                R.styleable.TextWithCheckList_checkListTopPaddingOffset, 3);
        typedArray.recycle();

        // Decides, once at construction, whether showCheckbox uses the mirrored resources.
        mIsBidi = Utils.shouldMirror(context);
    }

    /**
     * ctor.
     * @param context
     * @param attrs
     */
    public TextWithCheckList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * ctor.
     * @param context
     */
    public TextWithCheckList(Context context) {
        this(context, null);
    }

    /**
     * Animates checkbox insertion and removal only when asked to and when the view is editable; a
     * new LayoutTransition is made each time it is enabled, and passing false removes it.
     */
    private void enableCheckBoxListLayoutAnimation(boolean enable) {
        if (enable && mIsCheckboxShowAnimationOn) {
            LayoutTransition lt = new LayoutTransition();
            mCheckBoxListLayout.setLayoutTransition(lt);
        } else {
            mCheckBoxListLayout.setLayoutTransition(null);
        }
    }

    @Override
    public void onFinishInflate() {

        super.onFinishInflate();
        // Both child views exist only once inflation has finished, which is why setup runs here
        // and not in the constructor.
        init();
    }

    /**
     * Needs mBody, so call it only after inflation; pair it with removeTextChangeListener so the
     * observer is not registered more than once.
     */
    public void addTextChangeListener() {
        mBody.addTextChangedListener(mTextChangeObserver);
    }

    public void removeTextChangeListener() {
        mBody.removeTextChangedListener(mTextChangeObserver);
    }

    private void init() {
        setScrollContainer(true);
        // Lets a short note still stretch the content to the full height of the scroll view.
        setFillViewport(true);
        mIsCheckboxShowAnimationOn = mIsEditable;
        mBody = (LinedEditText)findViewById(R.id.text_with_check_list_edit_text);
        mBody.setIsVerticalLineShow(true);
        mBody.setDoubleVerticalLineSpacing(
                getContext().getResources().getDimensionPixelOffset(
                        R.dimen.note_editor_double_vertical_line_spacing));
        // The spacing is added in pixels with a multiplier of 1, so each row grows by exactly
        // mBodyLineSpacing.
        mBody.setLineSpacing(mBodyLineSpacing, 1.0f);
        // The size already comes in pixels from getDimensionPixelSize, so the PX unit stops it
        // from being scaled a second time.
        mBody.setTextSize(TypedValue.COMPLEX_UNIT_PX, mBodyTextSize);
        // With this mask, setText turns matching text into URLSpans, which setBodyTextSneakingly
        // then swaps out in read-only mode.
        mBody.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS |
                Linkify.WEB_URLS | Linkify.MAP_ADDRESSES);
        mBody.setBackgroundResource(R.drawable.transparent);
        mBody.setGravity(Gravity.TOP);
        mCheckBoxListLayout = (LinearLayout)findViewById(
                R.id.text_with_check_chk_list);
        // Touches that land on the column itself rather than on a checkbox are consumed here.
        mCheckBoxListLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Read only after line spacing and text size are set, so the value already includes both.
        mBodyLineHeight = mBody.getLineHeight();

        int paddingTop = mBody.getPaddingTop();
        // For example, a body top padding of 16 with the default offset of 3 gives the column a
        // top padding of 13.
        mCheckBoxListLayout.setPadding(mCheckListLeftPadding, paddingTop - mCheckListTopPaddingOffset, 0, 0);
        boolean chkVisible = mNoteMetaInfo.isCheckBoxOn();
        // Brings the column's visibility in line with the meta info without animating.
        showCheckbox(chkVisible, false);
        // An empty body counts as one line, so one unchecked box and one matching status are added
        // to keep both counts at 1.
        addCheckbox(false, 0);
        mNoteMetaInfo.appendCheckStatus(false);
    }

    /**
     * Sets the checked state before attaching the listener, so building boxes never fires
     * onCheckedChanged. A negative pos appends the box; a pos from 0 up to the child count inserts
     * it there; a larger pos drops it silently. The meta info is left to the caller.
     */
    private void addCheckbox(boolean checked, int pos) {
        CheckBox cbox = new CheckBox(getContext());
        cbox.setChecked(checked);
        cbox.setOnCheckedChangeListener(this);
        cbox.setButtonDrawable(mCheckboxImageResId);
        cbox.setClickable(mIsCheckListClickable);
        if (pos < 0) {
            mCheckBoxListLayout.addView(cbox,
                    WRAP_CONTENT, mBodyLineHeight);
        } else {
            final int len = mCheckBoxListLayout.getChildCount();
            if (pos <= len) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        WRAP_CONTENT, mBodyLineHeight);
                mCheckBoxListLayout.addView(cbox, pos, lp);
            }

        }
    }

    /**
     * Hides cursor and also clears the focus from EditText.
     */
    public void hideCursor() {
        mBody.setCursorVisible(false);
        mBody.clearFocus();
    }

    /**
     * Sets text focusable
     * @param focusable set true when want to give focus to text and false to remove focus.
     */
    public void setTextFocusable(boolean focusable) {
        mBody.setFocusable(focusable);
    }

    /**
     * An index outside the current children is ignored; the matching meta-info status is left to
     * the caller.
     */
    private void delCheckbox(int pos) {

        final int len = mCheckBoxListLayout.getChildCount();
        if (pos < len && pos >= 0) {
            mCheckBoxListLayout.removeViewAt(pos);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Every measure schedules a pass that recomputes the wrap margins once the text layout
        // reflects the new size.
        requestReLayout();
    }


    private void requestReLayout() {
        // Removing any pending message first collapses a burst of measures into a single queued
        // pass.
        mHandler.removeMessages(UiHandler.RE_LAYOUT);
        mHandler.sendEmptyMessage(UiHandler.RE_LAYOUT);

    }

    /**
     * Update all widgets in TextWithCheckList above
     *
     * @param theNoteText
     *            the whole body of the note text
     */
    @Override
    public void setNoteTextAndMetaInfo(
            String theNoteText, String metaInfoStr) {
        // A null or empty text becomes "", and an empty meta string gives a default NoteMetaInfo.
        // The steps run in order: set the text, drop the old boxes, let validateChks pad or trim
        // the statuses to the line count, then build one box per status. For example, "a\nb" with
        // one stored status gains a second, unchecked status and ends up with two boxes.
        String text;
        if (TextUtils.isEmpty(theNoteText)) {
            text = "";
        } else {
            text = theNoteText;
        }
        mNoteMetaInfo = TextUtils.isEmpty(metaInfoStr) ? new NoteMetaInfo()
                : new NoteMetaInfo(metaInfoStr);
        setBodyTextSneakingly(text);
        // This removal variant does not request a layout for each removed box; the rebuild follows
        // straight after.
        mCheckBoxListLayout.removeAllViewsInLayout();
        validateChks();

        final int chkCnt = mNoteMetaInfo
                .getCheckStatusCount();
        for (int i = 0; i < chkCnt; i++) {
            addCheckbox(mNoteMetaInfo.
                    getCheckStatus(i), i);
        }
        boolean isCheckBoxShow = mNoteMetaInfo.isCheckBoxOn();
        showCheckbox(isCheckBoxShow, false);
        // The LayoutTransition is turned on only after the rebuild, so adding the boxes above is
        // not animated.
        enableCheckBoxListLayoutAnimation(isCheckBoxShow);
    }

    /**
     *  iterate check box and note text's lines to make sure they are in
     *  sync.
     */
    private void validateChks() {
        // Splitting with limit -1 keeps trailing empty strings, so "a\n" counts as two lines. In
        // read-only mode one line is taken off for the appended newline. Empty text shrinks more
        // than one status down to a single unchecked one and leaves zero statuses at zero. For
        // example, editable "x\ny\n" has 3 lines, so one stored status gains two unchecked ones.
        String text = mBody.getText().toString();
        if (TextUtils.isEmpty(text)) {
            if (mNoteMetaInfo.getCheckStatusCount() > 1) {
                mNoteMetaInfo.clearCheckStatus();
                mNoteMetaInfo.appendCheckStatus(false);
            }
        } else {
            String[] lines = text.split("\n", -1);
            final int chkCnt = mNoteMetaInfo.getCheckStatusCount();

            int lineLen = lines.length;
            if (!mIsEditable) {
                --lineLen;
            }
            if (lineLen != chkCnt) {
                if (chkCnt < lineLen) {

                    for (int i = chkCnt; i < lineLen; i++) {
                        mNoteMetaInfo.appendCheckStatus(false);
                    }
                } else {
                    for (int i = chkCnt - 1; i >= lineLen; i--) {
                        mNoteMetaInfo.deleteCheckStatus(i);
                    }
                }
            }

        }
    }

    public void setOnTextTouchListener(OnTouchListener onTouchListener) {
        // Before inflation mBody is null and the listener is dropped without notice.
        if (null != mBody) {
            mBody.setOnTouchListener(onTouchListener);
        }
    }

    public void setOnTextClickListener(OnClickListener onClickListener) {
        if (null != mBody) {
            mBody.setOnClickListener(onClickListener);
        }
    }

    private void setBodyTextSneakingly(CharSequence text) {
        if (mIsEditable) {
            mBody.setText(text);
        } else {
            // This extra newline is what validateChks, the re-layout handler and
            // onSaveInstanceState subtract again.
            text = (text + "\n");
            mBody.setText(text);
            mBody.setMovementMethod(LinkMovementMethod.getInstance());

            // begin to replace all URLSpan to be NoteURLSpan
            int start = 0;
            int end = text.length();
            // The spans are read from the text that setText just produced, where auto-linking has
            // already placed them.
            Spannable sp = mBody.getText();
            URLSpan[] urls = sp.getSpans(start, end, URLSpan.class);

            // A fresh copy with all spans cleared, so that only the NotesURLSpans added below
            // remain, each covering the same range as the URLSpan it replaces.
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            style.clearSpans();
            for (URLSpan url : urls) {
                NotesURLSpan myURLSpan = new NotesURLSpan(url.getURL(), this);
                style.setSpan(myURLSpan, sp.getSpanStart(url),
                        sp.getSpanEnd(url),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            // end to replace all URLSpan to be NoteURLSpan
            // With auto-linking on, setText would link the text again and swap these spans back
            // to plain URLSpans, so it is off for this one call.
            int autoLinkMask = mBody.getAutoLinkMask();
            mBody.setAutoLinkMask(0);
            mBody.setText(style);
            mBody.setAutoLinkMask(autoLinkMask);
        }
        // Resets the scroll so the new text is shown from its start.
        mBody.setScrollX(0);
        mBody.setScrollY(0);
    }

    /**
     * get plain text, including '\n'
     * @return
     */
    @Override
    public String getNoteText() {
        // In read-only mode the result includes the appended trailing newline.
        return mBody.getText().toString();
    }

    @Override
    public NoteMetaInfo getNoteMetaInfo() {
        // Pads or trims the statuses to the current line count before returning, and returns the
        // live object.
        validateChks();
        return mNoteMetaInfo;
    }

    /**
     * URL in TextWithCheckList is clicked?
     * @return true if a URL is clicked
     */
    public boolean isLinkClicked() {
        return mIsLinkClicked;
    }

    /**
     * Indicate if a URL is clicked in TextWithCheckList
     * @param isLinkClicked
     */
    public void setIsLinkClicked(boolean isLinkClicked) {
        this.mIsLinkClicked = isLinkClicked;
    }

    /**
     * Does nothing when the requested state already matches the column's visibility, which is
     * compared against the view and not against the meta info. The meta info is updated at once,
     * even when animating. The change is animated only when the view is editable and animation is
     * asked for; otherwise visibility, body padding and the double-line margin change immediately.
     */
    public void showCheckbox(final boolean show, boolean usingAnimation) {
        if (show != isCheckboxShow()) {
            mNoteMetaInfo.enableCheckBox(show);
            final LinearLayout checkList = mCheckBoxListLayout;
            final LinedEditText bodyText = mBody;
            if (mIsCheckboxShowAnimationOn && usingAnimation) {
                AnimatorSet animSet = new AnimatorSet();
                animSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        checkList.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        checkList.setVisibility(show ? View.VISIBLE : View.GONE);
                        enableCheckBoxListLayoutAnimation(show);
                    }
                });

                // One animator for the column and one for the body, chosen by show/hide and by the
                // mirroring flag, then played together.
                AnimatorSet checkListAni;
                AnimatorSet bodyTextAni;
                if (show) {
                    if (mIsBidi) {
                        checkListAni = (AnimatorSet) AnimatorInflater.loadAnimator(
                                getContext(), R.animator.check_list_check_box_show_bidi);
                        bodyTextAni = (AnimatorSet) AnimatorInflater.loadAnimator(
                                getContext(), R.animator.check_list_body_expand_bidi);
                    } else {
                        checkListAni = (AnimatorSet) AnimatorInflater.loadAnimator(
                                getContext(), R.animator.check_list_check_box_show);
                        bodyTextAni = (AnimatorSet) AnimatorInflater.loadAnimator(
                                getContext(), R.animator.check_list_body_expand);
                    }
                } else {
                    if (mIsBidi) {
                         checkListAni = (AnimatorSet) AnimatorInflater.loadAnimator(
                                 getContext(), R.animator.check_list_check_box_hide_bidi);
                         bodyTextAni = (AnimatorSet) AnimatorInflater.loadAnimator(
                                 getContext(), R.animator.check_list_body_shrink_bidi);
                     } else {
                         checkListAni = (AnimatorSet) AnimatorInflater.loadAnimator(
                                 getContext(), R.animator.check_list_check_box_hide);
                         bodyTextAni = (AnimatorSet) AnimatorInflater.loadAnimator(
                                 getContext(), R.animator.check_list_body_shrink);
                     }
                }

                // Animators loaded from resources have no target until one is set here.
                checkListAni.setTarget(checkList);
                bodyTextAni.setTarget(bodyText);

                animSet.playTogether(checkListAni, bodyTextAni);
                animSet.start();
            } else {
                // Without animation, the body's left padding and double-line margin come from
                // dimensions picked by both the show state and the mirroring flag.
                checkList.setVisibility(show ? View.VISIBLE : View.GONE);
                Resources res = getContext().getResources();
                if (show) {
                    if (mIsBidi) {
                        bodyText.setDoubleVerticalLineLeftMargin(
                          res.getDimensionPixelOffset(
                            R.dimen.note_editor_double_vertical_line_left_margin_when_show_checkbox_bidi));
                        bodyText.setPaddingLeft(res.getDimensionPixelOffset(
                          R.dimen.text_with_check_list_text_left_padding_when_cbox_show_bidi));
                    } else {
                       bodyText.setDoubleVerticalLineLeftMargin(
                               res.getDimensionPixelOffset(
                                       R.dimen.note_editor_double_vertical_line_left_margin_when_show_checkbox));
                     bodyText.setPaddingLeft(res.getDimensionPixelOffset(
                             R.dimen.text_with_check_list_text_left_padding_when_cbox_show));
                    }
                } else {
                    if (mIsBidi) {
                        bodyText.setDoubleVerticalLineLeftMargin(res.getDimensionPixelOffset(
                               R.dimen.note_editor_double_vertical_line_left_margin_when_hide_checkbox_bidi));
                        bodyText.setPaddingLeft(
                               res.getDimensionPixelOffset(R.dimen.text_with_check_list_text_left_padding_when_cbox_hide_bidi));

                    } else {
                        bodyText.setDoubleVerticalLineLeftMargin(
                                res.getDimensionPixelOffset(
                                        R.dimen.note_editor_double_vertical_line_left_margin_when_hide_checkbox));
                        bodyText.setPaddingLeft(
                                res.getDimensionPixelOffset(R.dimen.text_with_check_list_text_left_padding_when_cbox_hide));
                    }
                }
            }
        }
    }

    public boolean isCheckboxShow() {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
        return mCheckBoxListLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public void setNoteTextColor(int color) {
        mBody.setTextColor(color);
    }

    @Override
    public boolean requestTextFocus() {
        // Always returns true whether or not focus was actually taken; the keyboard is requested
        // with the implicit flag.
        mBody.requestFocus();
        InputMethodManager m = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        m.showSoftInput(mBody, InputMethodManager.SHOW_IMPLICIT);
        return true;
    }

    // listeners to check list
    public void removeOnCheckedChangeListener(
            android.widget.CompoundButton.OnCheckedChangeListener listener) {
        // A null listener, a listener never added, or a list not yet created are all ignored.
        if (mOnCheckedChangeListenerList != null
                && listener != null) {
            mOnCheckedChangeListenerList.remove(listener);
        }
    }

    public void addOnCheckedChangeListener(
            android.widget.CompoundButton.OnCheckedChangeListener listener) {
        // The list is created even when the listener is null, and a null listener is never stored.
        if (mOnCheckedChangeListenerList == null) {
            mOnCheckedChangeListenerList = new ArrayList<OnCheckedChangeListener>();
        }
        if (listener != null) {
            mOnCheckedChangeListenerList.add(listener);
        }
    }

    @Override
    public void onCheckedChanged(
            CompoundButton buttonView, boolean isChecked) {

        // Finds the box's index by a linear scan of the column; that index is the line number used
        // for the status. A button not in the column leaves cboxPos at the count and is ignored.
        // For example, toggling the third box sets status 2, and listeners are called only after
        // that.
        final LinearLayout cboxList = mCheckBoxListLayout;
        final int cboxTotalCount = cboxList.getChildCount();
        int cboxPos = 0;

        while (cboxPos < cboxTotalCount
                && cboxList.getChildAt(cboxPos) != buttonView) {
            ++cboxPos;
        }
        if (cboxTotalCount != cboxPos) {
            mNoteMetaInfo.setCheckStatus(cboxPos, isChecked);
            if (mOnCheckedChangeListenerList != null) {
                for (OnCheckedChangeListener listener : mOnCheckedChangeListenerList) {
                    listener.onCheckedChanged(buttonView, isChecked);
                }
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {

        // Saves the configuration fields, the text and the meta info as a string. In read-only
        // mode the appended newline is stripped, so the restore through setNoteTextAndMetaInfo,
        // which appends it again, does not double it. For example, "ab\n" is saved as "ab", and a
        // lone "\n" as "".
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.mIsEditable = mIsEditable;
        ss.mBodyLineSpacing = mBodyLineSpacing;
        ss.mBodyTextSize = mBodyTextSize;
        ss.mCheckboxImageResId = mCheckboxImageResId;
        ss.mIsCheckListClickable = mIsCheckListClickable;
        final String bodyText = mBody.getText().toString();
        if (bodyText == null) {
            ss.mBodyText = "";
        } else {
            if (mIsEditable) {
                ss.mBodyText = bodyText;
            } else {
                if (bodyText.length() > 1) {
                    // strip last "\n"
                    ss.mBodyText = bodyText
                            .substring(0, bodyText.length() - 1);
                } else {
                    ss.mBodyText = "";
                }
            }
        }
        // The meta info travels as its string form, which setNoteTextAndMetaInfo parses back
        // through the NoteMetaInfo string constructor.
        ss.mNoteMetaInfo = mNoteMetaInfo.toString();
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State that is not a SavedState is handed to the superclass unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());
            mIsEditable = ss.mIsEditable;
            mBodyLineSpacing = ss.mBodyLineSpacing;
            mBodyTextSize = ss.mBodyTextSize;
            mCheckboxImageResId = ss.mCheckboxImageResId;
            mIsCheckListClickable = ss.mIsCheckListClickable;
            // Rebuilds the text, the statuses and the boxes from the saved strings, using the
            // restored flags.
            setNoteTextAndMetaInfo(ss.mBodyText, ss.mNoteMetaInfo);
        }
    }

    /**
     * beforeTextChanged records the old text, the start and the number of removed characters;
     * onTextChanged supplies the inserted text. Together they drive the box updates for each edit.
     */
    private class TextChangeObserver implements TextWatcher {

        int mStart;

        int mCount;

        String mOrigString;

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                int count, int after) {
            // Copied to a String because the editable changes before onTextChanged runs.
            mOrigString = s.toString();
            mStart = start;
            mCount = count;
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                int before, int count) {

            // The characters just inserted, which occupy count positions from start.
            String addString = s.subSequence(start,
                    start + count).toString();
            updateCheckboxAccordingToTextChanging(mOrigString, mStart, mCount,
                    addString);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        /**
         * checkboxBegin, the number of newlines before start, is the line where the edit begins.
         * Each removed newline merges the following line into it, so the box at checkboxBegin+1 is
         * removed once per newline; each inserted newline adds an unchecked box at that same
         * index. The box of the edited line keeps its state. For example, in "a\nb\nc", deleting
         * "\nb\n" (start 1, count 3) removes two boxes at index 1 and leaves one.
         */
        private void updateCheckboxAccordingToTextChanging(CharSequence origString,
                int start, int count, String newString) {
            int checkboxBegin = 0;
            for (int i = 0; i < start; ++i) {
                if (origString.charAt(i) == '\n') {
                    ++checkboxBegin;
                }
            }
            int countCheckboxWillRemoving = 0;
            for (int i = start, end = start + count; i < end; ++i) {
                if (origString.charAt(i) == '\n') {
                    ++countCheckboxWillRemoving;
                }
            }
            for (int i = 0; i < countCheckboxWillRemoving; ++i) {
                delCheckbox(checkboxBegin + 1);
                mNoteMetaInfo.deleteCheckStatus(checkboxBegin + 1);
            }
            int countCheckboxWillAdd = 0;
            for (int i = 0; i < newString.length(); ++i) {
                if (newString.charAt(i) == '\n') {
                    ++countCheckboxWillAdd;
                }
            }
            for (int i = 0; i < countCheckboxWillAdd; ++i) {
                addCheckbox(false, checkboxBegin + 1);
                mNoteMetaInfo.insertCheckStatus(checkboxBegin + 1, false);
            }
            // make relayout request
            mBody.requestLayout();

        }
    }

    /**
     * Built with the no-argument Handler constructor, so its messages run on the thread that
     * created the view.
     */
    private class UiHandler extends Handler {
        /**
         * do relayout the check box list after text layout being done The
         * mCheckBoxListLayout will add words wrap after words wrap be done in
         * text because of heights all check box in mCheckBoxListLayout is
         * fixed.
         */
        public static final int RE_LAYOUT = 7001;
        /**
         * Flips on every message, so the pass runs only on every other one.
         */
        private boolean mNeedReLayout = false;

        @Override
        public void handleMessage(Message msg) {
            // The pass ends with requestLayout, which measures again and posts another message;
            // that next message only flips the flag back, which breaks the cycle after one extra
            // round.
            mNeedReLayout = !mNeedReLayout;
            if (mNeedReLayout) {
                messageSwitch:
                switch (msg.what) {
                    case RE_LAYOUT:
                        String text = mBody.getText().toString();
                        // Splits the lines the same way validateChks does, keeping trailing empty
                        // strings.
                        String[] lines = text.split("\n", -1);
                        // This is null before the text is first laid out, and then nothing
                        // happens, not even requestLayout.
                        Layout editTextLayout = mBody.getLayout();
                        if (null != editTextLayout) {
                            TextPaint editTextPaint = mBody.getPaint();
                            int editTextWidth = editTextLayout.getWidth();
                            Layout.Alignment editTextAlignment = editTextLayout
                                    .getAlignment();
                            float spacingMult = editTextLayout
                                    .getSpacingMultiplier();
                            float spacingAdd = editTextLayout
                                    .getSpacingAdd();

                            Layout checkStaticLayout = null;
                            if (null != editTextLayout) {
                                int paddingBottom;
                                int lineCnt = lines.length;
                                if (!mIsEditable) {
                                    --lineCnt;
                                }
                                // Each logical line is laid out alone with the editor's paint,
                                // width, alignment and spacing, which gives the number of rows it
                                // wraps onto.
                                for (int i = 0; i < lineCnt; ++i) {
                                    // Since the whole edit text is one text,
                                    // if we want to know the line number
                                    // this text takes, we can only do this
                                    // by
                                    // separate the whole edit text into lines
                                    // of each '\n'. Then won't matter what
                                    // a word is divided into another line,
                                    // we only want to knownumber of lines
                                    // of this text takes.
                                    checkStaticLayout = new StaticLayout(
                                            lines[i], editTextPaint,
                                            editTextWidth, editTextAlignment,
                                            spacingMult, spacingAdd, true);

                                    paddingBottom = 0;
                                    CheckBox cbox = (CheckBox) mCheckBoxListLayout
                                            .getChildAt(i);
                                    // Fewer boxes than lines means the labeled break leaves the
                                    // whole switch and skips requestLayout for this pass.
                                    if (null == cbox) {
                                        // check boxes are changing; skip this relayout
                                        break messageSwitch;
                                    }
                                    // For example, a line that wraps onto 3 rows with a row height
                                    // of 40 gives its box a bottom margin of 80.
                                    if (checkStaticLayout.getLineCount() > 1) {
                                        paddingBottom = mBodyLineHeight
                                                * (checkStaticLayout
                                                        .getLineCount() - 1);
                                    }

                                    android.widget.LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cbox
                                            .getLayoutParams();
                                    lp.bottomMargin = paddingBottom;
                                    cbox.setLayoutParams(lp);
                                }

                            }
                            requestLayout();
                        }
                        break;
                    default:
                        break;
                    }
                }
        }
    }

    /**
     * Carries the configuration flags, the text and the meta-info string across a state save;
     * writeToParcel and the Parcel constructor must keep the same field order.
     */
    static class SavedState extends BaseSavedState {
        boolean mIsEditable;

        int mBodyLineSpacing;

        int mBodyTextSize;

        int mCheckboxImageResId;

        boolean mIsCheckListClickable;

        String mBodyText;

        String mNoteMetaInfo;

        /**
         * ctor.
         * @param in
         */
        public SavedState(Parcelable in) {
            super(in);
        }

        /**
         * ctor.
         * @param in
         */
        public SavedState(Parcel in) {
            super(in);
            // Booleans are stored as 1 or 0; this one is read as equal to 1 and the clickable flag
            // as not equal to 0.
            mIsEditable = in.readInt() == 1;
            mBodyLineSpacing = in.readInt();
            mBodyTextSize = in.readInt();
            mCheckboxImageResId = in.readInt();

            mIsCheckListClickable = in.readInt() != 0;
            mBodyText = in.readString();
            mNoteMetaInfo = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(mIsEditable ? 1 : 0);
            dest.writeInt(mBodyLineSpacing);
            dest.writeInt(mBodyTextSize);
            dest.writeInt(mCheckboxImageResId);
            dest.writeInt(mIsCheckListClickable ? 1 : 0);
            dest.writeString(mBodyText);
            dest.writeString(mNoteMetaInfo);
        }

        /**
         * The platform uses this creator to rebuild the state from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {

                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }

                };
    }

    @Override
    public void onLinkClicked(Uri uri) {
        // Called by the NotesURLSpans installed in read-only mode; it only records that a link was
        // clicked, and the uri is not used here.
        mIsLinkClicked = true;
    }
}
