/*
 * The doodle layer of the note editor, run as a user does: the doodle item brings the drawing
 * layer up and back, touches draw on it, its tools change what is drawn, Save writes a PNG into
 * the app's doodle folder and stores its path, and the view state, a reopened doodle and the
 * list's grid cell show the picture. Pixels are real (native graphics).
 */
package com.sonyericsson.notes;

import static com.sonyericsson.notes.TestNotes.idle;
import static com.sonyericsson.notes.TestNotes.stored;
import static com.sonyericsson.notes.TestNotes.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.notes.doodle.utils.ImageUtils;
import com.sonyericsson.notes.doodle.view.PaintView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Each test starts with setUp's fresh state and builds its own activities through start, so no
 * screen or note carries over from one test to the next.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoteEditorDoodleTest {

    /**
     * Opaque ARGB colour of a stroke drawn before any colour is picked; tests compare it exactly,
     * sampling mid-line where the stroke is solid.
     */
    private static final int BRUSH = 0xFF375B97;

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestNotes.newProcess();
        // Saving and loading doodles go through the external storage folder, so it must read as
        // mounted before any activity starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Gives that directory 100 blocks, all free and available, so a free-space query on it
        // finds room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
    }

    @Test
    public void doodleDrawnInEditIsSavedAsPngAndShownInViewState() throws Exception {
        Uri note = TestNotes.insertNote(mContext, 1, "T", "B", null, 1000L);
        NoteEditorActivity a = start(Intent.ACTION_VIEW, note);
        // From view state the first click enters edit state and the second swaps to the doodle
        // layer.
        doodleItem(a);
        doodleItem(a);
        assertEquals(mContext.getString(R.string.notes_strings_actionbar_doodle_txt),
                a.getActionBar().getTitle());
        View undo = a.findViewById(R.id.undo);
        View redo = a.findViewById(R.id.redo);
        // With no strokes there is nothing to undo or redo; one stroke enables undo.
        assertFalse(undo.isEnabled());
        assertFalse(redo.isEnabled());
        PaintView paint = (PaintView) a.findViewById(R.id.paintview);
        stroke(paint, 20, 100, 200, 100);
        assertTrue(undo.isEnabled());

        a.findViewById(R.id.note_editor_activity_btn_save).performClick();
        // Save completes later, so the test polls until the bottom buttons are gone and the editor
        // is back in view state.
        waitFor(() -> a.findViewById(R.id.note_editor_activity_bottom_buttons)
                .getVisibility() == View.GONE);
        // doodle_path holds a file URI string, so its path names the PNG on disk.
        File png = new File(Uri.parse(stored(note, "doodle_path")).getPath());
        assertEquals(new File(AppFolderUtils.getDoodleFolder(false)), png.getParentFile());
        assertTrue(png.getName().endsWith(".png"));
        Bitmap saved = decode(png);
        // The stroke runs along y = 100 from x = 20 to 200, so (110, 100) is on it and (110, 200)
        // stays transparent (0).
        assertEquals(BRUSH, saved.getPixel(110, 100));
        assertEquals(0, saved.getPixel(110, 200));
        ImageView shown = (ImageView) a.findViewById(R.id.note_editor_view_mode_fragment_doodle);
        waitFor(() -> shown.getDrawable() != null);
        assertEquals(View.VISIBLE, shown.getVisibility());
        // A drawable as wide as the saved picture shows view state displays that file.
        assertEquals(saved.getWidth(), shown.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void toolsChangeWhatIsDrawnAndUndoRedoFollow() {
        NoteEditorActivity a = start(Intent.ACTION_INSERT, null);
        doodleItem(a);
        PaintView paint = (PaintView) a.findViewById(R.id.paintview);
        View palette = a.findViewById(R.id.paint_property_gridview);
        View undo = a.findViewById(R.id.undo);
        View redo = a.findViewById(R.id.redo);

        // The brush property button shows the palette; choosing a sample hides it again.
        a.findViewById(R.id.brush_property).performClick();
        assertEquals(View.VISIBLE, palette.getVisibility());
        a.findViewById(R.id.paint_property_linesample1).performClick();
        assertEquals(View.INVISIBLE, palette.getVisibility());
        float density = mContext.getResources().getDisplayMetrics().density;
        // The first line sample is 4 dp, rounded to whole pixels: at density 1.5 that is (int) (6
        // + 0.5) = 6.
        assertEquals((int) (density * 4 + 0.5f), (int) paint.getPaint().getStrokeWidth());
        a.findViewById(R.id.brush_property).performClick();
        // The second brush sample paints 0xFFE53935, checked on the next stroke.
        a.findViewById(R.id.paint_property_brushsample2).performClick();
        stroke(paint, 20, 100, 200, 100);
        assertEquals(0xFFE53935, pixel(paint, 110, 100));

        // One stroke is one history step: undo empties the layer and disables undo, redo restores
        // it and then has nothing left.
        undo.performClick();
        assertEquals(0, pixel(paint, 110, 100));
        assertFalse(undo.isEnabled());
        assertTrue(redo.isEnabled());
        redo.performClick();
        assertEquals(0xFFE53935, pixel(paint, 110, 100));
        assertFalse(redo.isEnabled());

        a.findViewById(R.id.rubber).performClick();
        // A vertical rubber stroke crosses the red line only at x = 110, so that point clears
        // while (50, 100) keeps its colour.
        stroke(paint, 110, 80, 110, 120);
        assertEquals(0, pixel(paint, 110, 100));
        assertEquals(0xFFE53935, pixel(paint, 50, 100));

        // Clear is recorded in the history, so undo brings the whole line back.
        a.findViewById(R.id.clear).performClick();
        assertEquals(0, pixel(paint, 50, 100));
        undo.performClick();
        assertEquals(0xFFE53935, pixel(paint, 50, 100));
        // Back to the pencil; a new stroke after an undo drops what could have been redone.
        a.findViewById(R.id.brush).performClick();
        stroke(paint, 20, 200, 200, 200);
        assertEquals(0xFFE53935, pixel(paint, 110, 200));
        assertFalse(redo.isEnabled());
    }

    @Test
    public void reopenedDoodleIsDrawnCentredAtItsFittedSize() throws Exception {
        // The 100x50 red picture in a 320-pixel-wide layer fits at 320x160.
        PaintView paint = openDoodleOf(start(Intent.ACTION_VIEW, noteWithRedDoodle()));
        // Fitting 100x50 to a width of 320 scales by 3.2, giving 320x160.
        assertEquals(320, paint.getSaveData().mKeepedViewDrawableWidth);
        // The picture is centred vertically: if the kept height were 400, top = (400 - 160) / 2 =
        // 120. The samples sit two or three pixels inside and outside its edges, leaving room for
        // rounding.
        int top = (paint.getSaveData().mKeepedViewDrawableHeight - 160) / 2;
        assertEquals(0, pixel(paint, 5, top - 2));
        assertEquals(0xFFFF0000, pixel(paint, 5, top + 2));
        assertEquals(0xFFFF0000, pixel(paint, 315, top + 157));
        assertEquals(0, pixel(paint, 5, top + 162));
    }

    @Test
    public void switchingBackToTextKeepsTheTypedTitle() {
        NoteEditorActivity a = start(Intent.ACTION_INSERT, null);
        ((TextView) a.findViewById(R.id.note_editor_edit_mode_fragment_edt_title)).setText("Hello");
        doodleItem(a);
        stroke(a.findViewById(R.id.paintview), 20, 100, 200, 100);
        doodleItem(a);

        // Back on the text layer the action bar shows the new-note title again and the top buttons
        // are hidden.
        assertEquals(mContext.getString(R.string.notes_strings_actionbar_new_note_txt),
                a.getActionBar().getTitle());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.top_buttons).getVisibility());
        assertEquals("Hello", ((TextView) a.findViewById(
                R.id.note_editor_edit_mode_fragment_edt_title)).getText().toString());
        a.findViewById(R.id.note_editor_activity_btn_save).performClick();
        // For a note opened with ACTION_INSERT, Save finishes the activity, so finishing marks the
        // end of the write.
        waitFor(a::isFinishing);
        Cursor c = mContext.getContentResolver().query(NoteProvider.CONTENT_URI,
                new String[] {"title", "doodle_path"}, null, null, null);
        // The first row is checked for both the typed title and a PNG path from the stroke.
        assertTrue(c.moveToFirst());
        assertEquals("Hello", c.getString(0));
        assertTrue(c.getString(1).endsWith(".png"));
        c.close();
    }

    @Test
    public void gridThumbnailFollowsAChangedDoodle() throws Exception {
        Uri note = noteWithRedDoodle();
        NotesListActivity list = Robolectric.buildActivity(NotesListActivity.class).setup().get();
        ImageView cell = (ImageView) list.findViewById(R.id.grid_item_doodle_thumbnail_image);
        // The thumbnail is set later as a BitmapDrawable background, so the test polls for it.
        waitFor(() -> cell.getBackground() instanceof BitmapDrawable);
        Bitmap before = ((BitmapDrawable) cell.getBackground()).getBitmap();
        // (50, 25) is the centre of the 100x50 red picture.
        assertEquals(0xFFFF0000, before.getPixel(50, 25));

        NoteEditorActivity a = start(Intent.ACTION_VIEW, note);
        PaintView paint = openDoodleOf(a);
        // Clearing and drawing one blue line makes the new thumbnail differ from the all-red one.
        a.findViewById(R.id.clear).performClick();
        stroke(paint, 20, 100, 200, 100);
        a.findViewById(R.id.note_editor_activity_btn_save).performClick();

        // Comparing by identity shows the list loaded a new bitmap after the save instead of
        // keeping the old one.
        waitFor(() -> cell.getBackground() instanceof BitmapDrawable
                && ((BitmapDrawable) cell.getBackground()).getBitmap() != before);
        assertEquals(BRUSH, ((BitmapDrawable) cell.getBackground()).getBitmap().getPixel(110, 100));
    }

    @Test
    public void tallPictureIsFittedToTheViewHeight() {
        // Fitting a 300x900 picture into 800x600 makes height the tighter limit: 600 / 900 scales
        // the width 300 to 200.
        ImageUtils.ImageSize tall = ImageUtils.getShowSize(800, 600, 300, 900);
        assertEquals(200, tall.width);
        assertEquals(600, tall.height);
    }

    private NoteEditorActivity start(String action, Uri note) {
        // setup runs the activity through create, start and resume to visible; idle then runs the
        // work that queued on the way.
        NoteEditorActivity a = Robolectric.buildActivity(NoteEditorActivity.class,
                new Intent(action, note, mContext, NoteEditorActivity.class)).setup().get();
        idle();
        return a;
    }

    /** A stored note whose doodle_path names a 100x50 red PNG in the app's doodle folder. */
    private Uri noteWithRedDoodle() throws Exception {
        // The PNG sits in the app's doodle folder, where test one finds saved doodles, and is
        // stored as a file URI string, the form test one reads back.
        File png = new File(AppFolderUtils.getDoodleFolder(true), "red.png");
        Bitmap red = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xFFFF0000);
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect and every pixel stays
            // 0xFFFF0000.
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri note = TestNotes.insertNote(mContext, 1, "T", "B", null, 1000L);
        ContentValues values = new ContentValues();
        values.put("doodle_path", Uri.fromFile(png).toString());
        mContext.getContentResolver().update(note, values, null, null);
        return note;
    }

    /** From view state: edit, then the doodle layer, once the saved picture is drawn on it. */
    private static PaintView openDoodleOf(NoteEditorActivity a) {
        doodleItem(a);
        doodleItem(a);
        PaintView paint = (PaintView) a.findViewById(R.id.paintview);
        // The doodle loads after the layer opens; a non-zero pixel at the layer's centre, x = 160
        // in a 320-wide layer, shows it has been drawn.
        waitFor(() -> pixel(paint, 160, paint.getHeight() / 2) != 0);
        return paint;
    }

    /** The action bar item that enters edit state, then swaps text and doodle. */
    private static void doodleItem(NoteEditorActivity a) {
        // The menu click only queues the switch; idle lets it finish before the caller reads
        // views.
        shadowOf(a).clickMenuItem(R.id.menu_notes_editor_activity_edit_mode_doodle);
        idle();
    }

    public static void stroke(View v, float x0, float y0, float x1, float y1) {
        // All events share one timestamp; the gesture is down, ten evenly spaced moves, then up.
        // For x from 20 to 200 each move advances 18 pixels, ending at 200.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** What the view shows at a point. */
    public static int pixel(View v, int x, int y) {
        // Draws the whole view into a fresh transparent bitmap, so a point nothing paints reads 0
        // and every layer the view draws is included.
        Bitmap shot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(shot));
        return shot.getPixel(x, y);
    }

    public static Bitmap decode(File file) throws Exception {
        // Reads the file's bytes and decodes them in memory, checking what was written to disk
        // rather than what any view holds.
        byte[] bytes = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
