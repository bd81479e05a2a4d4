/*
 * The app's start under Robolectric, its host here: finds the launcher activity through the
 * manifest's MAIN/LAUNCHER intent, starts it, draws its window into target/start.png and prints
 * the texts it shows. Not a test of the suite (its name does not end in Test); the README gives
 * its command.
 */
package com.sonyericsson.notes;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app's launcher activity under Robolectric and reports what its first screen shows.
 * start resolves the launcher class from the package's MAIN/LAUNCHER entry, builds and sets up the
 * activity, then runs the main looper's pending work. It then lays out the decor view at 480x800,
 * draws it into a PNG, and prints the title, the visible texts (gathered by printTexts) and the
 * options menu items.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // The first match is taken; with no launcher entry get(0) throws and the run fails.
        String name = found.get(0).activityInfo.name;
        System.out.println("Launcher activity: " + name);

        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        // setup takes the activity through create, start, resume and visible in turn, so its
        // window exists before it is measured.
        Activity activity = Robolectric.buildActivity(cls, main.setClassName(
                RuntimeEnvironment.getApplication(), name)).setup().get();
        // Runs the work posted during setup so that anything it changes in the views is in place
        // before the window is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // Exact 480x800 specs give the decor view the bitmap's size; measure and layout must come
        // before draw or the view draws at whatever size it last had.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Title: " + activity.getTitle());
        printTexts(root);
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            System.out.println("Menu item: " + item.getTitle() + (item.isEnabled() ? "" : " (disabled)"));
        }
        System.out.println("Window drawn into target/start.png");
    }

    private static void printTexts(View view) {
        // A hidden view hides its whole subtree, so returning here also skips its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with text prints that text; any other view, or an empty TextView, prints its
        // content description in brackets instead, so icon-only views still show up.
        if (view instanceof TextView && !TextUtils.isEmpty(((TextView) view).getText())) {
            System.out.println("Shows: " + ((TextView) view).getText());
        } else if (!TextUtils.isEmpty(view.getContentDescription())) {
            System.out.println("Shows: [" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
