/*
 * Drives the doodle screen's toolbar and ties it to a PaintView. Wiring happens through the
 * setters for the paint view, buttons, top layout and property grid, and all of them must be set
 * before any button is clicked, because the update methods use them without null checks. Clicks
 * set one shared button-state field, and updateButtonsState then redraws every toolbar button from
 * that single value. Saving and loading run on GlobalThreadPool workers, which hand their results
 * back through a Handler built in the constructor. That handler then updates the view, calls the
 * save listener and sends the media scan broadcast.
 */
package com.sonyericsson.notes.doodle.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import com.sonyericsson.notes.AppFolderUtils;
import com.sonyericsson.notes.GlobalThreadPool;
import com.sonyericsson.notes.NoteContentSaveResultListener;
import com.sonyericsson.notes.NotesNotificationManager;
import com.sonyericsson.notes.R;
import com.sonyericsson.notes.Utils;
import com.sonyericsson.notes.doodle.model.DrawLayer;
import com.sonyericsson.notes.doodle.view.PaintView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Paint fragment Controller
 */
public class PaintFragmentController implements PaintView.OnDrawStateChangedListener {

    /**
     * Handler message type, save file
     */
    public static final int MSG_SAVE_FILE = 0;

    private static final String TAG = PaintFragmentController.class.getSimpleName();

    private static final boolean DEBUG = false;

    /**
     * Handler message type, set the saved picture
     */
    private static final int MSG_SET_SAVEDPIC = 1;

    /**
     * Forces the alpha channel of a color to 255.
     */
    private static final int PAINT_RESET_MASK = 0xff000000;

    /**
     * Doodle mode: paint
     */
    public static final int MODE_PAINT = 0;

    /**
     * Doodle mode: HW
     */
    public static final int MODE_HW = 1;

    /**
     * Normal state, default is brush
     */
    private static final int BUTTON_STATE_PAINT = 0;

    /**
     * The brush width and color selection view is shown
     */
    private static final int BUTTON_STATE_BRUSH_PROPERTY = 1;

    /**
     * Rubber mode
     */
    private static final int BUTTON_STATE_RUBBER = 2;

    /**
     * Clear state
     */
    private static final int BUTTON_STATE_CLEAR = 3;

    /**
     * The last state of Paint.
     */
    private int mLastState = -1;

    /**
     * Drawing target for every toolbar action. The undo/redo, rubber and save paths use it without
     * null checks, so setPaintView must run before those buttons are used.
     */
    private PaintView mPaintView = null;

    /**
     * The transparent mask of brush's default color. All colors should apply this mask.
     */
    private int mPaintTransparentMask = 0xffffffff;

    private Button mClearBtn = null;

    private Button mRubberBtn = null;

    private Button mUndoBtn = null;

    private Button mRedoBtn = null;

    private Button mBrushBtn = null;

    private Button mBrushPropertyBtn = null;

    /**
     * Target path for save. It stays null until setSaveFileName or save gets a non-empty name, or
     * createSaveFile generates one.
     */
    private String mSaveFileName = null;

    /**
     * Only toggled by setTopButtonsLayoutVisible, which ignores the call while this is still null.
     */
    private RelativeLayout mTopButtonsLayout;

    /**
     * View state record of Currently
     */
    private int mCurrentButtonState = BUTTON_STATE_PAINT;

    /**
     * Default paint mode
     */
    private int mCurrentMode = MODE_HW;

    private NoteContentSaveResultListener mSaveResultListener = null;

    /**
     * Grid view for choosing the brush width and color.
     */
    private TableLayout mGridView;

    /**
     * Bound to the looper of the thread that runs the constructor, so results posted from pool
     * threads are handled on that thread.
     */
    private Handler mHandler = null;

    private View mMainView;

    /**
     * Paint view controller's constructor, init handler.
     *
     * @param view the main view of the paint fragment.
     */
    public PaintFragmentController(View view) {
        // The constructor should run on a thread with a Looper, normally the UI thread, because
        // the no-argument Handler constructor binds to the current thread's looper.
        this.mMainView = view;
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Messages arrive from worker threads: MSG_SET_SAVEDPIC from readContentFromFile
                // and MSG_SAVE_FILE from the save runnable. Any other what value falls to default
                // and is ignored here.
                switch (msg.what) {
                    case MSG_SET_SAVEDPIC: {
                        setSavedPic((Drawable)msg.obj);
                        break;
                    }
                    case MSG_SAVE_FILE: {
                        SaveResultData saveResultData = (SaveResultData)msg.obj;
                        // The result flag is the return value of PaintView.saveImageToFile,
                        // captured on the pool thread.
                        if (saveResultData.result) {
                            Intent intent = new Intent();
                            Uri uri = Uri.fromFile(new File(saveResultData.fileName));
                            intent.setData(uri);
                            if (mMainView != null) {
                                if (mSaveResultListener != null) {
                                    // The listener is told only when the write succeeded and the
                                    // main view is still set. Both int arguments are always 0
                                    // here.
                                    mSaveResultListener.onContentSaved(0, 0, uri);
                                }
                                // Asks the media scanner to index the new file so other apps
                                // querying media storage can see it.
                                Intent refresh = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                refresh.setData(uri);
                                mMainView.getContext().sendBroadcast(refresh);
                            }
                        } else {
                            // save failed toast
                            NotesNotificationManager.showToast(
                                    mMainView.getContext(),
                                    NotesNotificationManager.NOTIF_DOODLE_ERR_SAVE_ERROR);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Set brush transparent.
     *
     * @param paintTransMark the brush's default color transparent mask.
     */
    public void setPaintTransparentMask(int paintTransMark) {
        // The stored mask also applies to later colour picks in the brush option listeners.
        this.mPaintTransparentMask = paintTransMark;
        if (null != mPaintView) {
            // OR with PAINT_RESET_MASK makes the current colour opaque, then AND applies the mask.
            // For example, colour 0x80FF0000 becomes 0xFFFF0000, and with mask 0x7FFFFFFF it ends
            // as 0x7FFF0000. With the default mask 0xffffffff the colour simply becomes fully
            // opaque.
            mPaintView.setPaintColor((mPaintView.getPaint().getColor() | PAINT_RESET_MASK)
                    & this.mPaintTransparentMask);
        }
    }

    /**
     * Set whether the top button layout is visible.
     *
     * @param visible if true, the top button layout is visible. Otherwise not.
     */
    public void setTopButtonsLayoutVisible(boolean visible) {
        if (null != mTopButtonsLayout) {
            // INVISIBLE rather than GONE keeps the layout's space, so the views around it do not
            // move.
            mTopButtonsLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Set the listener of whether the content is saved.
     *
     * @param pListener the content save result listener to be set.
     */
    public void setSaveResultListener(NoteContentSaveResultListener pListener) {
        this.mSaveResultListener = pListener;
    }

    /**
     * Set up click listeners for the brush width and color options.
     *
     */
    public void setupBrushOptionViewClickListener() {
        if (mMainView != null) {
            // Widths are given in dp and converted to pixels with the screen density.
            final float density = mMainView.getResources().getDisplayMetrics().density;

            mMainView.findViewById(R.id.paint_property_linesample1).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Adding 0.5 before the int cast rounds to the nearest pixel. At
                            // density 1.5 this gives (int)(6.0 + 0.5) = 6, and at density 2.0 it
                            // gives 8. Every pick also closes the property panel.
                            getPaintView().setPaintWidth((int)(density * 4 + 0.5f));
                            setBrushPropertyButtonState(false);
                        }
                    });
            mMainView.findViewById(R.id.paint_property_linesample2).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            getPaintView().setPaintWidth((int)(density * 8 + 0.5f));
                            setBrushPropertyButtonState(false);
                        }
                    });
            mMainView.findViewById(R.id.paint_property_linesample3).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getPaintView().setPaintWidth((int)(density * 12 + 0.5f));
                            setBrushPropertyButtonState(false);
                        }
                    });

            // The six colour swatches differ only in their resource colour. Each one masks its
            // colour and closes the panel.
            mMainView.findViewById(R.id.paint_property_brushsample1).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != mMainView) {
                                int color = mMainView.getContext()
                                        .getResources()
                                        .getColor(R.color.doodle_brush_color_1);
                                // Unlike setPaintTransparentMask, this only ANDs the mask, so the
                                // resource colour's own alpha is combined with the mask's alpha
                                // rather than reset to 255 first.
                                getPaintView().setPaintColor(color & mPaintTransparentMask);
                                setBrushPropertyButtonState(false);
                            }
                        }
                    });

            mMainView.findViewById(R.id.paint_property_brushsample2).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != mMainView) {
                                int color = mMainView.getContext()
                                        .getResources()
                                        .getColor(R.color.doodle_brush_color_2);
                                getPaintView().setPaintColor(color & mPaintTransparentMask);
                                setBrushPropertyButtonState(false);
                            }
                        }
                    });

            mMainView.findViewById(R.id.paint_property_brushsample3).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != mMainView) {
                                int color = mMainView.getContext()
                                        .getResources()
                                        .getColor(R.color.doodle_brush_color_3);
                                getPaintView().setPaintColor(color & mPaintTransparentMask);
                                setBrushPropertyButtonState(false);
                            }
                        }
                    });

            mMainView.findViewById(R.id.paint_property_brushsample4).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != mMainView) {
                                int color = mMainView.getContext()
                                        .getResources()
                                        .getColor(R.color.doodle_brush_color_4);
                                getPaintView().setPaintColor(color & mPaintTransparentMask);
                                setBrushPropertyButtonState(false);
                            }
                        }
                    });

            mMainView.findViewById(R.id.paint_property_brushsample5).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != mMainView) {
                                int color = mMainView.getContext()
                                        .getResources()
                                        .getColor(R.color.doodle_brush_color_5);
                                getPaintView().setPaintColor(color & mPaintTransparentMask);
                                setBrushPropertyButtonState(false);
                            }
                        }
                    });

            mMainView.findViewById(R.id.paint_property_brushsample6).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != mMainView) {
                                int color = mMainView.getContext()
                                        .getResources()
                                        .getColor(R.color.doodle_brush_color_6);
                                getPaintView().setPaintColor(color & mPaintTransparentMask);
                                setBrushPropertyButtonState(false);
                            }
                        }
                    });
        }
    }

    /**
     * Make some cleaning works.
     */
    public void cleanupPaintView() {
        // Skipped silently while no paint view is attached.
        if (null != mPaintView) {
            mPaintView.cleanup();
        }
    }

    /**
     * Set the file name to save to.
     *
     * @param pFileName the file name to save.
     */
    public void setSaveFileName(String pFileName) {
        this.mSaveFileName = pFileName;
    }

    /**
     * Set the current doodling mode.
     *
     * @param pMode the mode of doodle.
     */
    public void setCurrentMode(int pMode) {
        this.mCurrentMode = pMode;
    }

    /**
     * Get the current doodling mode.
     *
     * @return the current doodling mode.
     */
    public int getCurrentMode() {
        return this.mCurrentMode;
    }

    /**
     * Set the saved drawable.
     *
     * @param pDrawable
     *            the saved drawable to display.
     */
    public void setSavedPic(Drawable pDrawable) {
        // Called on the handler thread with the drawable decoded by readContentFromFile. Nothing
        // happens if the paint view is not set yet.
        if (null != mPaintView) {
            mPaintView.setSavedBitmap(pDrawable);
        }
    }

    /**
     * Set the clear button.
     *
     * @param pButton the clear button to be set.
     */
    public void setClearButton(Button pButton) {
        this.mClearBtn = pButton;
        this.mClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View ignored) {
                // Undo/redo availability is refreshed right after clearing so the buttons match
                // the paint view's history. The toolbar then returns to the brush state.
                clearPaintView();
                updateUndoRedoButtonState();
                mCurrentButtonState = BUTTON_STATE_PAINT;
                updateButtonsState();
            }
        });
    }

    /**
     * Change the paint color and width selection UI while click on paint button.
     * 1) first click it can only show whole UI, while without auto selecting color. 2) second click
     * can exit the UI state.
     *
     */
    public void showOrDismissWidthAndColorSelectionView() {
        // Acts as a toggle: a second press while the panel is open goes through
        // setBrushPropertyButtonState(false), which hides the grid and restores the brush state.
        if (mCurrentButtonState == BUTTON_STATE_BRUSH_PROPERTY) {
            setBrushPropertyButtonState(false);
        } else {
            // Listeners are registered again on every open. This needs mMainView to be set,
            // otherwise nothing is wired.
            setupBrushOptionViewClickListener();
            // The grid is hidden while the buttons are redrawn, then shown at the end.
            // updateBrushPropertyButtonState leaves the grid's visibility alone in this state, so
            // only the final call shows it.
            mGridView.setVisibility(View.INVISIBLE);
            mCurrentButtonState = BUTTON_STATE_BRUSH_PROPERTY;
            updateButtonsState();
            mGridView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reset all buttons to the default paint state.
     */
    public void setUpButtonsDefaultState() {
        mCurrentButtonState = BUTTON_STATE_PAINT;
        updateButtonsState();
    }

    /**
     * Each helper compares mCurrentButtonState with its own constant, so exactly one button shows
     * its pressed drawable. Because the grid and the paint view are touched too, all of them must
     * already be set.
     */
    private void updateButtonsState() {
        updatePaintButtonState();
        updateBrushPropertyButtonState();
        updateRubberButtonState();
        updateClearButtonState();
    }

    /**
     * True only selects the property state. False also hides the grid and falls back to the brush
     * state, which is what every dismiss path uses.
     */
    private void setBrushPropertyButtonState(boolean pIsClick) {
        if (pIsClick) {
            mCurrentButtonState = BUTTON_STATE_BRUSH_PROPERTY;
        } else {
            // The grid would also be hidden by updateBrushPropertyButtonState, but hiding it first
            // makes the dismiss independent of that helper.
            mGridView.setVisibility(View.INVISIBLE);
            mCurrentButtonState = BUTTON_STATE_PAINT;
        }

        updateButtonsState();
    }

    /**
     * Update the button's state.
     */
    private void updatePaintButtonState() {
        // The brush button looks pressed only in the brush state. In the rubber, property and
        // clear states it shows the normal drawable.
        if (mCurrentButtonState != BUTTON_STATE_PAINT) {
            mBrushBtn.setBackgroundResource(R.drawable.notes_doodle_pencil_normal);
        } else {
            mBrushBtn.setBackgroundResource(R.drawable.notes_doodle_pencil_pressed);
        }
    }

    /**
     * Update the brush property state.
     */
    private void updateBrushPropertyButtonState() {
        // Leaving the property state always hides the colour and width grid. Entering it only
        // changes the button background here.
        if (mCurrentButtonState != BUTTON_STATE_BRUSH_PROPERTY) {
            mGridView.setVisibility(View.INVISIBLE);
            mBrushPropertyBtn.setBackgroundResource(R.drawable.notes_doodle_palette_normal);
        } else {
            mBrushPropertyBtn.setBackgroundResource(R.drawable.notes_doodle_palette_pressed);
        }
    }

    /**
     * Update the rubber button state.
     */
    public void updateRubberButtonState() {
        if (mCurrentButtonState != BUTTON_STATE_RUBBER) {
            // Leaving the rubber state also turns off the paint view's rubber mode, so switching
            // to brush, property or clear ends erasing without a separate call.
            if (mPaintView.isRubberMode()) {
                mPaintView.setRubberMode(false);
            }
            mRubberBtn.setBackgroundResource(R.drawable.notes_doodle_rubber_normal);
        } else {
            mRubberBtn.setBackgroundResource(R.drawable.notes_doodle_rubber_pressed);
        }
    }

    private void updateClearButtonState() {
    }

    /**
     * Set the top buttons layout.
     *
     * @param pTopButtonsLayout the top buttons layout to be set.
     */
    public void setTopButtonsLayout(RelativeLayout pTopButtonsLayout) {
        this.mTopButtonsLayout = pTopButtonsLayout;
    }

    /**
     * Set the rubber button.
     *
     * @param pButton the rubber button to be set.
     */
    public void setRubberButton(Button pButton) {
        this.mRubberBtn = pButton;
        this.mRubberBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View ignored) {
                // The mode flag is set before the state change. The later updateRubberButtonState
                // sees BUTTON_STATE_RUBBER and does not reset it.
                if (!mPaintView.isRubberMode()) {
                    mPaintView.setRubberMode(true);
                }
                mCurrentButtonState = BUTTON_STATE_RUBBER;
                updateButtonsState();
            }
        });
    }

    /**
     * Set the brush button.
     *
     * @param pButton the brush button to be set.
     */
    public void setBrushButton(Button pButton) {
        this.mBrushBtn = pButton;
        this.mBrushBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View ignored) {
                mCurrentButtonState = BUTTON_STATE_PAINT;
                updateButtonsState();
            }
        });
    }

    /**
     * Set the brush property button button.
     *
     * @param pButton the brush property button button to be set.
     */
    public void setBrushPropertyButton(Button pButton) {
        this.mBrushPropertyBtn = pButton;
        this.mBrushPropertyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View ignored) {
                // Opens or closes the colour and width grid depending on the current state.
                showOrDismissWidthAndColorSelectionView();
            }
        });
    }

    /**
     * Set the paint property grid view.
     *
     * @param pGridView the paint property grid view to be set.
     */
    public void setPaintPropertyGridView(TableLayout pGridView) {
        // Must be set before any state change, since the update helpers and the dismiss path
        // change its visibility without a null check.
        this.mGridView = pGridView;
    }

    /**
     * Dismiss the brush property view if it is shown.
     */
    public void cancel() {
        // Does nothing in any other state, so it can be called at any time to close the panel.
        if (mCurrentButtonState == BUTTON_STATE_BRUSH_PROPERTY) {
            setBrushPropertyButtonState(false);
        }
    }

    /**
     * Set the undo button.
     *
     * @param pButton the undo button to be set.
     */
    public void setUndoButton(Button pButton) {
        this.mUndoBtn = pButton;
        // A null button is stored but gets no listener. updateUndoRedoButtonState, however, uses
        // both buttons without checks.
        if (mUndoBtn != null) {
            mUndoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View ignored) {
                    if (mCurrentButtonState == BUTTON_STATE_BRUSH_PROPERTY) {
                        setBrushPropertyButtonState(false);
                    }
                    mPaintView.undo();
                    updateUndoRedoButtonState();
                }
            });
            // Starts disabled. It is enabled only by updateUndoRedoButtonState once the paint view
            // reports history.
            mUndoBtn.setEnabled(false);
        }
    }

    /**
     * Set the redo button.
     *
     * @param pButton the redo button to be set.
     */
    public void setRedoButton(Button pButton) {
        this.mRedoBtn = pButton;
        if (mRedoBtn != null) {
            mRedoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View ignored) {
                    if (mCurrentButtonState == BUTTON_STATE_BRUSH_PROPERTY) {
                        setBrushPropertyButtonState(false);
                    }
                    mPaintView.redo();
                    updateUndoRedoButtonState();
                }
            });
            mRedoBtn.setEnabled(false);
            // Returning false leaves the touch unconsumed, so the click listener still fires. An
            // open panel is closed on every touch event, even before the click completes; any
            // other state, such as the rubber, is kept.
            mRedoBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View ignored, MotionEvent event) {
                    if (mCurrentButtonState == BUTTON_STATE_BRUSH_PROPERTY) {
                        setBrushPropertyButtonState(false);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Mirrors the paint view's redoable and undoable flags onto the two buttons. It needs the
     * paint view and both buttons to be set.
     */
    public void updateUndoRedoButtonState() {
        if (mPaintView.redoable() == false) {
            mRedoBtn.setEnabled(false);
        } else {
            mRedoBtn.setEnabled(true);
        }
        if (mPaintView.undoable() == false) {
            mUndoBtn.setEnabled(false);
        } else {
            mUndoBtn.setEnabled(true);
        }
    }

    /**
     * Save to a (specified or automatically generated) file.
     *
     * @param pFullFileName Should be a complete and valid file path including the extension. Be set
     *                      to null and the file will automatically be generated in the default
     *                      target path.
     */
    public void save(final String pFullFileName) {
        // The property panel is closed before saving, so the toolbar is back in the brush state
        // during the write.
        if (mCurrentButtonState == BUTTON_STATE_BRUSH_PROPERTY) {
            setBrushPropertyButtonState(false);
        }

        // Nothing is saved, and no listener or toast from this class fires, when storage is not
        // writable. What the utility shows when passed true is decided there.
        if (Utils.isSdCardOKForWrite(mMainView.getContext(), true)) {
            // An empty or null argument keeps the previously set name. If that is null too,
            // createSaveFile generates one.
            if (!TextUtils.isEmpty(pFullFileName)) {
                mSaveFileName = pFullFileName;
            }

            // File creation and folder setup run on the calling thread before the write is queued.
            // If creation fails, the toast is shown but the write is still attempted.
            createSaveFile(mSaveFileName);
            final String saveFileName = mSaveFileName;
            // The bitmap is written on a pool thread, and the result comes back to the handler
            // thread as MSG_SAVE_FILE.
            GlobalThreadPool.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    if (null != mPaintView) {
                        // The name is the one this save chose, whatever later saves set.
                        boolean pIsWriteSuccess = mPaintView.saveImageToFile(saveFileName);
                        if (null != mHandler) {
                            Message msg = mHandler.obtainMessage();
                            msg.what = MSG_SAVE_FILE;
                            msg.obj = new SaveResultData(pIsWriteSuccess, saveFileName);
                            // Removing earlier MSG_SAVE_FILE messages means only the newest
                            // pending result is handled when several saves finish close together.
                            mHandler.removeMessages(msg.what);
                            mHandler.sendMessage(msg);
                        }
                    }
                }
            });
        }
    }

    /**
     * Get the paint view that doodle really draw.
     *
     * @return the paint view that doodle really draw.
     */
    public PaintView getPaintView() {
        return this.mPaintView;
    }

    /**
     * Set doodle's draw-view.
     *
     * @param pPaintView the paint view for drawing in Doodle.
     */
    public void setPaintView(PaintView pPaintView) {
        // Passing null detaches the view without unregistering this controller as its listener.
        this.mPaintView = pPaintView;
        if (null != mPaintView) {
            // Applies the same opaque-then-mask rule as setPaintTransparentMask to the view's
            // starting colour.
            mPaintView.setPaintColor((mPaintView.getPaint().getColor() | PAINT_RESET_MASK)
                    & this.mPaintTransparentMask);
            // Registers for draw-state callbacks, which drive mLastState and the undo/redo
            // refresh.
            mPaintView.setOnDrawStateChangedListener(this);
        }
    }

    /**
     * Clear doodle's draw content.
     */
    public void clearPaintView() {
        // Requires a paint view. It does not refresh undo/redo itself; the clear button listener
        // does that afterwards.
        this.mPaintView.clearView();
    }

    /**
     * Check the last state of the mPaintView.
     * @return the last state, which is 3 if the last action cleared all content, otherwise
     *         mLastState.
     */
    public int getLastState() {
        // A clear-all reported by the paint view overrides whatever state was recorded last.
        // Otherwise the value from the latest onDrawStateChanged, or -1 if none came, is returned.
        if (null != mPaintView && mPaintView.isLastActionClearAll()) {
            mLastState = PaintView.STATE_CLEAR_ALL;
        }
        return mLastState;
    }

    /**
     * Set doodle's draw content from disk by input the content uri's string.
     *
     * @param activity the activity using doodle for drawing.
     * @param fileName file storage path for the content to be load.
     */
    public void loadSavedPic(Activity activity, final String fileName) {
        // A null activity or file name skips loading entirely. The activity is not otherwise used
        // here.
        if (null != activity && null != fileName) {
            // File checks and decoding run off the UI thread. The drawable reaches the paint view
            // later through the handler.
            GlobalThreadPool.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    readContentFromFile(fileName);
                }
            });
        }
    }

    /**
     * Read the picture from the given file and post it to the handler.
     * 
     * @param filePath The path of the file to read
     * @return true if read content successfully, or return false
     */
    private boolean readContentFromFile(String filePath) {
        // Stays false for a null path, a missing or unreadable file, or a file where available()
        // reports 0.
        boolean ret = false;

        if (null != filePath) {
            File f = new File(filePath);
            InputStream stream = null;

            try {
                stream = new FileInputStream(f);

                // Only load the picture if the file has content.
                if (stream.available() > 0) {
                    if (null != mHandler) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = MSG_SET_SAVEDPIC;
                        // Decoding happens on the worker thread, and the resulting drawable is
                        // passed as the message object.
                        msg.obj = BitmapDrawable.createFromPath(filePath);
                        // Dropping any queued MSG_SET_SAVEDPIC means only the latest loaded
                        // picture is applied.
                        mHandler.removeMessages(msg.what);
                        mHandler.sendMessage(msg);
                    }
                    // True means a message was queued, or only that the file had content if the
                    // handler is null.
                    ret = true;
                }
            } catch (FileNotFoundException e) {
                Log.w("SemcNotes", "FileNotFound", e);
            } catch (IOException e) {
                Log.w("SemcNotes", "IOException", e);
            } finally {
                // The stream is always closed, even after an exception. Close failures are only
                // logged.
                if (null != stream) {
                    try {
                        stream.close();
                        stream = null;
                    } catch (IOException e) {
                        Log.w("SemcNotes", "IOException", e);
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public void onDrawStateChanged(DrawLayer drawLayer, int state) {
        // Each recognised state is recorded in mLastState for getLastState. States other than 4, 2
        // and 0 change nothing.
        if (state == PaintView.STATE_COMMIT_IMAGE_TEXT) {
            mLastState = PaintView.STATE_COMMIT_IMAGE_TEXT;
            Message msg = mHandler.obtainMessage();
            msg.what = 4;
            msg.obj = drawLayer;
            mHandler.removeMessages(msg.what);
            mHandler.sendMessage(msg);
        } else if (state == PaintView.STATE_DRAW_END) {
            // Refreshes undo/redo enablement from the paint view's history.
            mLastState = PaintView.STATE_DRAW_END;
            updateUndoRedoButtonState();
        } else if (state == PaintView.STATE_DRAW_START) {
            // The colour and width panel is dismissed if it is open.
            mLastState = PaintView.STATE_DRAW_START;
            if (mCurrentButtonState == BUTTON_STATE_BRUSH_PROPERTY) {
                setBrushPropertyButtonState(false);
            }
        }
    }

    /**
     *  Create complete filename associated with the "Doodle"
     * @param saveFileName The filename to be created
     */
    private void createSaveFile(String saveFileName) {
        // Reassigning the parameter only affects this call. The generated name is also stored in
        // mSaveFileName so the later write and the result message use the same path.
        if (null == saveFileName) {
            // The name is the doodle folder path followed by the current millisecond count and
            // ".png", so saves made in different milliseconds get distinct files.
            saveFileName = AppFolderUtils.getDoodleFolder(true) + System.currentTimeMillis() + ".png";
            mSaveFileName = saveFileName;
        } else {
            // For a caller-supplied path, the app folders are created first so that createNewFile
            // can succeed under them.
            AppFolderUtils.makeAppNeededFolders();
        }

        // Create the file if it does not exist yet
        try {
            File saveToFile = new File(saveFileName);
            // An existing file is left as it is and will be overwritten by the image write.
            if (!saveToFile.exists()) {
                saveToFile.createNewFile();
            }
        } catch (IOException e) {
            // Shows the same toast the handler uses for a failed save.
            NotesNotificationManager.showToast(mMainView.getContext(),
                    NotesNotificationManager.NOTIF_DOODLE_ERR_SAVE_ERROR);
            Log.w("SemcNotes", "DOODLE_SAVE_ERROR", e);
        }
    }

    /**
     * Result of saving the doodle to a file
     */
    private static class SaveResultData {
        /**
         * Carries the write outcome and path from the pool thread to the handler in one message
         * object.
         */
        public boolean result = false;
        public String fileName = null;

        public SaveResultData(boolean pResult, String pFileName) {
            this.result = pResult;
            this.fileName = pFileName;
        }
    }
}
