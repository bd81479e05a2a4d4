/*
 * A URLSpan that first tells a listener which link was clicked, then opens it as URLSpan does.
 * TextWithCheckList puts these in place of the auto-linked spans of a read-only body, so that a
 * tap on a link can be told apart from a tap on the text.
 */
package com.sonyericsson.notes.components;

import android.net.Uri;
import android.text.style.URLSpan;
import android.view.View;

public class NotesURLSpan extends URLSpan {

    /**
     * Told of a link before it is opened.
     */
    public interface OnLinkClickedListener {
        void onLinkClicked(Uri uri);
    }

    private final OnLinkClickedListener mListener;

    public NotesURLSpan(String url, OnLinkClickedListener listener) {
        super(url);
        mListener = listener;
    }

    @Override
    public void onClick(View widget) {
        if (null != mListener) {
            mListener.onLinkClicked(Uri.parse(getURL()));
        }
        super.onClick(widget);
    }
}
