/*
 * The editable form of LinedTextView: the same ruled lines and setters, over an editable text
 * buffer with the framework's edit-text style and cursor movement, as an EditText has. It serves
 * as the editor's title and as the body inside TextWithCheckList, whose animators drive its
 * paddingLeft and doubleVerticalLineLeftMargin properties.
 */
package com.sonyericsson.notes.components;

import android.content.Context;
import android.text.Editable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.util.AttributeSet;

/**
 * Define an EditText has horizontal lines and double vertical lines.
 */
public class LinedEditText extends LinedTextView {

    public LinedEditText(Context context) {
        this(context, null);
    }

    public LinedEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public LinedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean getDefaultEditable() {
        return true;
    }

    @Override
    protected MovementMethod getDefaultMovementMethod() {
        return ArrowKeyMovementMethod.getInstance();
    }

    @Override
    public Editable getText() {
        return (Editable) super.getText();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, BufferType.EDITABLE);
    }
}
