/*
 * Launches LauncherActivity and, for each activity it starts, builds that activity from the
 * started intent until one starts nothing more. The screen reached is that activity's decor view,
 * or the latest dialog's decor view if the dialog is still showing. collectText gathers its
 * visible text, and the screen is drawn to target/start-screen.png using native graphics so that
 * the bitmap holds real pixels. The server url, the activity name, the text and the screenshot
 * path are then printed.
 */
package cn.com.ry.app.mark;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.ry.app.mark.ui.LauncherActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README), not part of the test suite: starts the stand-in server and the
 * app, launches LauncherActivity, follows the screens it opens and prints the one reached.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestSupport {
    @Test
    public void launch() throws Exception {
        Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next;
        // Each getNextStartedActivity call removes the intent it returns, so the loop ends once
        // the newest activity has started nothing.
        while ((next = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        View screen = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        // The activity's own text is collected even when a dialog covers it, and the dialog's text
        // is added after it.
        collectText(activity.getWindow().getDecorView(), text);
        if (screen != activity.getWindow().getDecorView()) collectText(screen, text);
        File png = new File("target/start-screen.png");
        // The bitmap takes the laid-out size of the captured view; PNG is lossless, so the quality
        // argument of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Server: " + server.url());
        System.out.println("Screen reached: " + activity.getClass().getName()
                + (screen != activity.getWindow().getDecorView() ? " with a dialog" : ""));
        System.out.println("Visible text:" + text);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first, skipping any view that is not VISIBLE along with all of its
     * children, and appends each non-empty TextView text on its own indented line.
     */
    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
