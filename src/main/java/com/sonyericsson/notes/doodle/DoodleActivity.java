/*
 * Runs a doodle screen by hosting one DoodleViewFragment and passing it the intent's data URI and
 * caller id. Its Cancel and Save buttons reach the fragment only through the ContentSaveable
 * interface. A successful save comes back through onContentSaved, which returns the saved URI as
 * the activity result and closes the screen. As the fragment's NoteContentSaveResultListener, the
 * activity also tells it how large a canvas bitmap to make.
 */
package com.sonyericsson.notes.doodle;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.sonyericsson.notes.ContentSaveable;
import com.sonyericsson.notes.NoteContentSaveResultListener;
import com.sonyericsson.notes.NotesNotificationManager;
import com.sonyericsson.notes.R;
import com.sonyericsson.notes.Utils;

public class DoodleActivity extends Activity implements NoteContentSaveResultListener {

    public static final String FLAG_CALLER_ID = "flag_caller_id";

    public static final int CALLER_NOTES = 0;

    public static final int CALLER_MESSAGE = 1;

    /**
     * Lets onCreate find the fragment again after a recreation instead of adding a second copy.
     */
    private static final String DOODLE_FRAGMENT_TAG = "DOODLE_FRAGMENT_IN_ACTIVITY";

    private Fragment mDoodleFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.doodle_fragment_activity);

        // A null bundle means first creation, so the fragment is built and set up here. After
        // recreation the framework restores the fragment, and only the reference is looked up
        // again.
        if (savedInstanceState == null) {
            mDoodleFragment = new DoodleViewFragment();
            ((DoodleViewFragment) mDoodleFragment).setPaintBackgroundRes(R.drawable.notes_new_background_1);
            // Initialization uri and callerId
            Intent intent = getIntent();
            Uri data = intent.getData();
            if (data != null) {
                ((ContentSaveable) mDoodleFragment).setUri(data);
            }
            // When the extra is missing, the screen behaves as if opened from notes.
            int callerId = intent.getIntExtra(FLAG_CALLER_ID, CALLER_NOTES);
            ((DoodleViewFragment) mDoodleFragment).setCallerId(callerId);
            Utils.addFragment(this, mDoodleFragment, DOODLE_FRAGMENT_TAG,
                    R.id.notes_activity_notes_fragment, true, false);
        } else {
            // The restored fragment keeps the URI, caller id and background it was given at first
            // creation, so they are not passed again.
            mDoodleFragment = Utils.getFragmentByTag(DoodleActivity.this, DOODLE_FRAGMENT_TAG);
        }

        getActionBar().setTitle(R.string.notes_strings_actionbar_doodle_txt);

        Button cancelBtn = (Button)findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ContentSaveable)mDoodleFragment).cancel();
                // Finishes without calling setResult, so the caller gets the default cancelled
                // result.
                finish();
            }
        });

        Button saveBtn = (Button)findViewById(R.id.save);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On a dirty doodle the activity stays open here and finishes later in
                // onContentSaved. A clean doodle closes at once with no result. Passing null to
                // save keeps the file name taken from the intent URI.
                if (((ContentSaveable)mDoodleFragment).isDirty()) {
                    ((ContentSaveable)mDoodleFragment).save(null);
                } else {
                    finish();
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        // Home closes the screen but is still passed to super, and super's answer is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The result is set before super runs, so it is already in place if super's back
            // handling closes the activity.
            setResult(Activity.RESULT_OK);
        }
        super.onKeyUp(keyCode, event);
        // Returns false whatever super returns.
        return false;
    }

    @Override
    public void onContentSaved(int type, int result, Uri uri) {
        // Only this type and result pair counts as success. Any other callback leaves the screen
        // open and sets no result.
        if (type == 0 && result == 0) {
            Intent data = new Intent();
            data.setData(uri);
            setResult(Activity.RESULT_OK, data);
            NotesNotificationManager.showToast(getApplicationContext(),
                    NotesNotificationManager.NOTIF_DOODLE_INFO_SAVED);
            finish();
        }
    }

    @Override
    public int[] getDoodleBitmapSize() {
        // If the button bar is missing, or has not been laid out yet, its height counts as 0.
        LinearLayout bottomButtons = (LinearLayout)findViewById(R.id.note_editor_activity_bottom_buttons);
        int height = 0;
        int width = 0;
        int bottomBtnsHeight = 0;
        if (bottomButtons != null) {
            bottomBtnsHeight = bottomButtons.getHeight();
        }
        Resources res = getResources();
        if (res != null) {
            DisplayMetrics m = res.getDisplayMetrics();
            height = m.heightPixels;
            width = m.widthPixels;
        }
        LinearLayout notesFragment = (LinearLayout)findViewById(R.id.notes_activity_notes_fragment);
        int[] windowOffset = new int[2];
        if (notesFragment != null) {
            notesFragment.getLocationOnScreen(windowOffset);
        }
        // The canvas fills the screen below the fragment container's top edge and above the button
        // bar. For example, a 1080x1920 display with the container at y=210 and a 96-pixel bar
        // gives {1080, 1614}.
        height = height - windowOffset[1] - bottomBtnsHeight;
        return new int[] {
                width, height
        };
    }
}
