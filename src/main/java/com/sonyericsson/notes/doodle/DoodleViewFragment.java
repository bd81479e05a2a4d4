/*
 * Hosts an editable doodle canvas and forwards the ContentSaveable calls (isDirty, save, cancel,
 * setUri) to a PaintFragmentController. The fragment is retained across configuration changes, and
 * it builds its view and controller only once. Later onCreateView calls therefore reuse the same
 * drawing and only rebind the host activity as the save-result listener. The setters setUri,
 * setCallerId and setPaintBackgroundRes must be called before the first onCreateView, because
 * loadData and changeMode read them only once, when the controller is created. The caller id picks
 * the brush transparency mask, and it changes how dirtiness and saving behave for the message
 * caller.
 */
package com.sonyericsson.notes.doodle;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import com.sonyericsson.notes.ContentSaveable;
import com.sonyericsson.notes.NoteContentSaveResultListener;
import com.sonyericsson.notes.R;
import com.sonyericsson.notes.doodle.controller.PaintFragmentController;
import com.sonyericsson.notes.doodle.view.PaintView;

public class DoodleViewFragment extends Fragment implements ContentSaveable {

    private static final String TAG = DoodleViewFragment.class.getSimpleName();

    private static final boolean DEBUG = false;

    private PaintFragmentController mDoodleFragmentController;

    private View mView;

    /**
     * -1 means no background resource, and loadData then leaves the PaintView's background alone.
     */
    private int mBackgroundRes = -1;

    /**
     * Kept so that a visibility set before the controller exists is still applied when changeMode
     * binds the top buttons.
     */
    private boolean mIsTopButtonsVisible = true;

    private int mCallerId = DoodleActivity.CALLER_NOTES;

    /**
     * Its path is both the file loaded into the canvas and the default save target. Whether it is
     * null also decides isEmptyDoodle.
     */
    private Uri mUri = null;

    private NoteContentSaveResultListener mListener;

    public void setCallerId(int id) {
        mCallerId = id;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Retaining the instance keeps mView and the controller across activity recreation. That
        // is why onCreateView checks both for null before creating them.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView == null) {
            mView = inflater.inflate(R.layout.doodle_paint_view_no_save_cancel, container, false);
        }

        // The listener is fetched again on every view creation, so a recreated activity replaces
        // the old one. If the activity does not implement the interface, mListener keeps its
        // previous value.
        if (getActivity() instanceof NoteContentSaveResultListener) {
            mListener = (NoteContentSaveResultListener)getActivity();
        }

        // The controller is created, bound and loaded only once. A retained fragment skips this
        // block, so the current strokes survive.
        if (mDoodleFragmentController == null) {
            mDoodleFragmentController = new PaintFragmentController(mView);
            changeMode(mView, PaintFragmentController.MODE_PAINT);
            loadData();
        }
        // Runs on every view creation, pairing with onDestroyView, which clears the listener.
        mDoodleFragmentController.setSaveResultListener(mListener);
        return mView;
    }

    public void loadData() {
        if (mDoodleFragmentController != null) {
            String fileName = null;
            if (mUri != null) {
                fileName = mUri.getPath();
            }
            // A null name is passed too, which clears any earlier file name on the controller.
            mDoodleFragmentController.setSaveFileName(fileName);
            PaintView paintView = mDoodleFragmentController.getPaintView();
            if (paintView != null) {
                // The bitmap is sized from the host activity's measurement, and paths are reset
                // before the background and the saved picture are applied on top. This needs
                // mListener to be already set by onCreateView.
                paintView.setBitmap(mListener.getDoodleBitmapSize());
                paintView.resetPaths();
                if (mBackgroundRes != -1) {
                    paintView.setBackgroundImgRes(mBackgroundRes);
                }
            }
            // A picture is loaded only when the URI has a non-empty path. Otherwise the canvas
            // starts blank.
            if (!TextUtils.isEmpty(fileName)) {
                mDoodleFragmentController.loadSavedPic(getActivity(), fileName);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mDoodleFragmentController != null) {
            // Keeps save results from reaching the activity whose view is being torn down.
            mDoodleFragmentController.setSaveResultListener(null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDoodleFragmentController != null) {
            // Once the controller is nulled, isDirty, save, cancel and setTopButtonsVisible all do
            // nothing.
            mDoodleFragmentController.cleanupPaintView();
            mDoodleFragmentController = null;
        }
    }

    public void setPaintBackgroundRes(int res) {
        mBackgroundRes = res;
    }

    public void setTopButtonsVisible(boolean visible) {
        mIsTopButtonsVisible = visible;
        // Before the controller exists, only the stored flag changes, and changeMode applies it
        // later.
        if (mDoodleFragmentController != null) {
            mDoodleFragmentController.setTopButtonsLayoutVisible(visible);
        }
    }

    /**
     * Binds the controller to the paint components of the given view; mode 0 also sets the PaintView.
     */
    public void changeMode(View view, int mode) {
        if (mDoodleFragmentController != null) {
            if (mode == PaintFragmentController.MODE_PAINT) {
                mDoodleFragmentController.setCurrentMode(PaintFragmentController.MODE_PAINT);
                mDoodleFragmentController.setPaintView((PaintView)(view.findViewById(R.id.paintview)));
            }
            mDoodleFragmentController.setTopButtonsLayout(
                    (RelativeLayout)(view.findViewById(R.id.top_buttons)));
            mDoodleFragmentController.setTopButtonsLayoutVisible(mIsTopButtonsVisible);
            mDoodleFragmentController.setRubberButton((Button)(view
                    .findViewById(R.id.rubber)));
            mDoodleFragmentController.setClearButton((Button)(view
                    .findViewById(R.id.clear)));
            mDoodleFragmentController.setUndoButton((Button)(view
                    .findViewById(R.id.undo)));
            mDoodleFragmentController.setRedoButton((Button)(view
                    .findViewById(R.id.redo)));
            mDoodleFragmentController.setBrushButton((Button)(view
                    .findViewById(R.id.brush)));
            mDoodleFragmentController.setBrushPropertyButton((Button)(view
                    .findViewById(R.id.brush_property)));
            mDoodleFragmentController.setPaintPropertyGridView((TableLayout)(view
                    .findViewById(R.id.paint_property_gridview)));
            mDoodleFragmentController.setUpButtonsDefaultState();
            // Any caller id other than CALLER_NOTES gets the default mask.
            if (mCallerId == DoodleActivity.CALLER_NOTES) {
                mDoodleFragmentController.setPaintTransparentMask(getActivity().getResources()
                        .getColor(R.color.doodle_brush_note_transparent_color_mask));
            } else {
                mDoodleFragmentController.setPaintTransparentMask(getActivity().getResources()
                        .getColor(R.color.doodle_brush_default_transparent_color_mask));
            }
        }
    }

    @Override
    public boolean isDirty() {
        // Stays false while there is no controller.
        boolean retValue = false;
        if (mDoodleFragmentController != null) {
            retValue = mDoodleFragmentController.getPaintView().isDirty();
        }

        // When called from messaging, a doodle whose controller's last state is 3 is not reported dirty
        if (mCallerId == DoodleActivity.CALLER_MESSAGE && mDoodleFragmentController != null && mDoodleFragmentController.getLastState() == PaintView.STATE_CLEAR_ALL) {
            retValue = false;
        }

        return retValue;
    }

    @Override
    public boolean isEmptyDoodle() {
        // pv is true when the last action cleared everything. Otherwise the doodle counts as empty
        // only when no file was given and the current layer has zero paths. With a URI set and no
        // new strokes, it is not empty.
        PaintView pv = mDoodleFragmentController.getPaintView();
        // Last action was clear all
        return pv.isLastActionClearAll()
                // No paths on the current layer and no saved file given
                || (mUri == null && pv.getCurrentLayer().getPaths().size() == 0);
    }

    @Override
    public void save(Uri uri) {
        if (mDoodleFragmentController != null) {
            if (mCallerId == DoodleActivity.CALLER_MESSAGE) {
                // For the message caller, the background is saved along with the strokes.
                mDoodleFragmentController.getPaintView().setIsSaveBackground(true);
            }
            if (uri != null) {
                // A non-null URI replaces the file name set in loadData. A null URI keeps that
                // name.
                mDoodleFragmentController.setSaveFileName(uri.getPath());
            }
            // The result is reported asynchronously through the listener set in onCreateView, not
            // through a return value.
            mDoodleFragmentController.save(null);
        }
    }

    @Override
    public void cancel() {
        if (mDoodleFragmentController != null) {
            mDoodleFragmentController.cancel();
        }
    }

    @Override
    public void setUri(Uri uri) {
        mUri = uri;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
