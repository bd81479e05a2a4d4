/*
 * Eagerly created singleton whose public fields hold the parts of a content query: uri,
 * projection, selection, arguments and sort order. Any caller can read or overwrite them.
 */
package com.sonyericsson.notes;

import android.net.Uri;

/**
 * store last query statment.
 */
public class LastQueryStatment {

    private static LastQueryStatment mInstance = new LastQueryStatment();

    private LastQueryStatment() {
    }

    public static LastQueryStatment getInstance() {
        return mInstance;
    }

    public Uri mUri;
    public String[] mProjections;
    public String mWhere;
    public String[] mWhereArgs;
    public String mOrderBy;
}
