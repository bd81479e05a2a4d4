/*
 * The meta information that a note keeps in its meta_info column: whether the checklist is shown,
 * the checked state of each body line, and the path of an HTML body file for a note pulled from a
 * sync server. toString gives the stored form, a JSON object whose keys are always written in the
 * same order, and the String constructor reads that form back. Null, an empty string or text that
 * is not this form give the defaults: checklist off, no statuses and no HTML path.
 */
package com.sonyericsson.notes;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class NoteMetaInfo {

    private static final String KEY_CHECK_BOX_ON = "checkbox";

    private static final String KEY_CHECK_STATUS = "checks";

    private static final String KEY_HTML_BODY_PATHNAME = "html";

    private boolean mCheckBoxOn = false;

    /**
     * One entry per body line, true when that line's box is checked.
     */
    private ArrayList<Boolean> mCheckStatus = new ArrayList<Boolean>();

    /**
     * Null when the note has no HTML body; then the key is left out of the stored form.
     */
    private String mHtmlBodyPathname = null;

    public NoteMetaInfo() {
    }

    /**
     * Reads the form written by toString. The fields are set only once the whole string has been
     * read, so text it cannot read leaves every default in place.
     */
    public NoteMetaInfo(String metaInfoStr) {
        if (TextUtils.isEmpty(metaInfoStr)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(metaInfoStr);
            boolean checkBoxOn = json.optBoolean(KEY_CHECK_BOX_ON, false);
            ArrayList<Boolean> checkStatus = new ArrayList<Boolean>();
            JSONArray checks = json.optJSONArray(KEY_CHECK_STATUS);
            if (checks != null) {
                for (int i = 0; i < checks.length(); i++) {
                    checkStatus.add(checks.getBoolean(i));
                }
            }
            String htmlBodyPathname = json.has(KEY_HTML_BODY_PATHNAME)
                    ? json.getString(KEY_HTML_BODY_PATHNAME) : null;
            mCheckBoxOn = checkBoxOn;
            mCheckStatus = checkStatus;
            mHtmlBodyPathname = htmlBodyPathname;
        } catch (JSONException e) {
            // Not this class's form: the defaults stay.
        }
    }

    public String getHtmlBodyPathname() {
        return mHtmlBodyPathname;
    }

    public void setmHtmlBodyPathname(String htmlBodyPathname) {
        mHtmlBodyPathname = htmlBodyPathname;
    }

    public boolean isCheckBoxOn() {
        return mCheckBoxOn;
    }

    public void enableCheckBox(boolean on) {
        mCheckBoxOn = on;
    }

    public int getCheckStatusCount() {
        return mCheckStatus.size();
    }

    public boolean getCheckStatus(int index) {
        return mCheckStatus.get(index);
    }

    public void setCheckStatus(int index, boolean checked) {
        mCheckStatus.set(index, checked);
    }

    public void appendCheckStatus(boolean checked) {
        mCheckStatus.add(checked);
    }

    /**
     * An index equal to the count appends.
     */
    public void insertCheckStatus(int index, boolean checked) {
        mCheckStatus.add(index, checked);
    }

    public void deleteCheckStatus(int index) {
        mCheckStatus.remove(index);
    }

    public void clearCheckStatus() {
        mCheckStatus.clear();
    }

    /**
     * The stored form, e.g. {"checkbox":true,"checks":[true,false]} or, with an HTML body,
     * {"checkbox":false,"checks":[],"html":"\/sdcard\/a.html"}. The same state always gives the
     * same string, so callers can compare two forms to see a change.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_CHECK_BOX_ON, mCheckBoxOn);
            json.put(KEY_CHECK_STATUS, new JSONArray(mCheckStatus));
            if (mHtmlBodyPathname != null) {
                json.put(KEY_HTML_BODY_PATHNAME, mHtmlBodyPathname);
            }
        } catch (JSONException e) {
            // Only a null key throws, and the keys are constants.
        }
        return json.toString();
    }
}
