/*
 * Feeds a list of image URIs to an adapter view, showing each as a square ImageView 40
 * density-independent pixels on a side. Each URI's string form is resolved as a resource name, and
 * that resource's drawable becomes the view's background.
 */
package com.sonyericsson.notes.doodle.view;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

public class NoteBackgroundsAdapter extends ArrayAdapter<Uri> {
    private Context mContext;

    private List<Uri> mPicResIds;

    float mScale = 1.0f;

    public NoteBackgroundsAdapter(Context context, int resource, int textViewResourceId,
            List<Uri> images) {
        super(context, resource, textViewResourceId, images);
        mContext = context;
        mPicResIds = images;
        // Scales 40 to pixels with rounding: at density 1.5, 40 * 1.5 + 0.5 = 60.5, which
        // truncates to 60.
        mScale = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused view keeps the size it was given here; only its background changes.
        if (convertView == null) {
            convertView = new ImageView(mContext);

            AbsListView.LayoutParams lp = new AbsListView.LayoutParams((int) (40 * mScale + 0.5f),
                    (int) (40 * mScale + 0.5f));
            convertView.setLayoutParams(lp);
        }
        ((ImageView) convertView).setBackgroundDrawable(mContext.getResources().getDrawable(
                mContext.getResources().getIdentifier(mPicResIds.get(position).toString(), null,
                        null)));
        return convertView;
    }
}
