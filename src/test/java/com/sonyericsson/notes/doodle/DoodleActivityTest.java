/*
 * The stand-alone doodle screen as another app starts it: a file uri as data and flag_caller_id.
 * Save writes the drawing to that file and returns its uri; Cancel, or Save with nothing drawn,
 * returns no result. Pixels are real (native graphics).
 */
package com.sonyericsson.notes.doodle;

import static com.sonyericsson.notes.NoteEditorDoodleTest.decode;
import static com.sonyericsson.notes.NoteEditorDoodleTest.pixel;
import static com.sonyericsson.notes.NoteEditorDoodleTest.stroke;
import static com.sonyericsson.notes.TestNotes.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.sonyericsson.notes.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * Each test opens DoodleActivity through start, which puts mTarget in the intent's data and the
 * caller id in its extras, runs the activity through setup and drains the main looper. The test
 * then draws with the stroke helper that NoteEditorDoodleTest shares, and reads back view pixels
 * with pixel and the saved file with decode. Before each test, setUp reports external storage as
 * mounted, with all 100 of its 100 blocks free and available.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoodleActivityTest {

    /**
     * Opaque ARGB colour that a stroke's pixels must match exactly, both on screen and in the file
     * the notes caller saves.
     */
    private static final int BRUSH = 0xFF375B97;

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * start passes this file as the intent's data, so the returned uri must equal Uri.fromFile of
     * it and the test reads the drawing back from here.
     */
    private final File mTarget = new File(mContext.getCacheDir(), "sketch.png");

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
    }

    @Test
    public void saveWritesThePngToTheGivenFileAndReturnsItsUri() throws Exception {
        DoodleActivity a = start(DoodleActivity.CALLER_NOTES);
        View paint = a.findViewById(R.id.paintview);
        assertEquals(mContext.getString(R.string.notes_strings_actionbar_doodle_txt),
                a.getActionBar().getTitle());
        // Before anything is drawn, the view's corner shows the top-left pixel of the first note
        // background.
        assertEquals(noteBackground(), pixel(paint, 5, 5));
        // The stroke runs from (20,100) to (200,100), so (110,100) is its midpoint and lies on the
        // line whatever the brush width.
        stroke(paint, 20, 100, 200, 100);
        assertEquals(BRUSH, pixel(paint, 110, 100));

        a.findViewById(R.id.save).performClick();
        // Unlike Cancel, Save with a drawing does not finish inside performClick, so waitFor keeps
        // idling the looper until the activity finishes.
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(Uri.fromFile(mTarget), shadowOf(a).getResultIntent().getData());
        assertEquals(mContext.getString(R.string.notes_strings_doodle_toast_save_success_txt),
                ShadowToast.getTextOfLatestToast());
        byte[] bytes = Files.readAllBytes(mTarget.toPath());
        // A PNG signature is byte 0x89 followed by the ASCII letters PNG, so bytes 1 to 3 identify
        // the format.
        assertEquals("PNG", new String(bytes, 1, 3, "US-ASCII"));
        Bitmap saved = decode(mTarget);
        assertEquals(BRUSH, saved.getPixel(110, 100));
        // With the notes caller the untouched corner is fully transparent (0): only the strokes
        // are saved, not the background.
        assertEquals(0, saved.getPixel(5, 5));
    }

    @Test
    public void cancelAndSaveWithNothingDrawnReturnNoResult() {
        DoodleActivity a = start(DoodleActivity.CALLER_NOTES);
        // A real stroke is drawn first, so the test shows that Cancel discards work rather than
        // merely finding the canvas empty.
        stroke(a.findViewById(R.id.paintview), 20, 100, 200, 100);
        a.findViewById(R.id.cancel).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());

        DoodleActivity untouched = start(DoodleActivity.CALLER_NOTES);
        // Save with nothing drawn finishes at once, so no wait is needed before checking.
        untouched.findViewById(R.id.save).performClick();
        assertTrue(untouched.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(untouched).getResultCode());
        // Neither Cancel nor an empty Save writes the target file.
        assertFalse(mTarget.exists());
    }

    @Test
    public void messageCallerGetsTheBackgroundSavedUnderTheStrokes() throws Exception {
        DoodleActivity a = start(DoodleActivity.CALLER_MESSAGE);
        stroke(a.findViewById(R.id.paintview), 20, 100, 200, 100);
        a.findViewById(R.id.save).performClick();
        waitFor(a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        byte[] bytes = Files.readAllBytes(mTarget.toPath());
        // A JPEG file starts with the bytes FF D8, so the message caller gets a JPEG, not a PNG.
        assertEquals(0xFFD8, ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
        int blank = decode(mTarget).getPixel(5, 5);
        int background = noteBackground();
        // JPEG compression shifts colours slightly, so each channel of the blank corner may differ
        // from the background by up to 7.
        assertTrue(Math.abs(Color.red(blank) - Color.red(background)) < 8
                && Math.abs(Color.green(blank) - Color.green(background)) < 8
                && Math.abs(Color.blue(blank) - Color.blue(background)) < 8);
    }

    @Test
    public void screenOpensForAnAppTargetingNougat() {
        // From target 24 on, the platform refuses preferences that other apps may read or write.
        mContext.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
        assertTrue(start(DoodleActivity.CALLER_NOTES).findViewById(R.id.paintview).isShown());
    }

    /**
     * setup drives the activity through create, start and resume, and the idle afterwards runs any
     * work it posted to the main looper.
     */
    private DoodleActivity start(int callerId) {
        Intent intent = new Intent(mContext, DoodleActivity.class);
        intent.setData(Uri.fromFile(mTarget));
        intent.putExtra("flag_caller_id", callerId);
        DoodleActivity a = Robolectric.buildActivity(DoodleActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private int noteBackground() {
        // The top-left pixel of the first background drawable is the colour an undrawn area must
        // show.
        return ((BitmapDrawable) mContext.getResources()
                .getDrawable(R.drawable.notes_new_background_1)).getBitmap().getPixel(0, 0);
    }
}
