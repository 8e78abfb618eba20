/*
 * Builds the launcher activity at the size set by the qualifiers and paints its decor view into a
 * bitmap of the display's pixel size. If the latest dialog is showing, the screen is dimmed and
 * the dialog is painted on top, with side margins and vertical centring. The server is created
 * first and stopped in the finally block, whether or not the assertion passes.
 */
package com.bradedex.xz_cidao;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.ui.ActivityLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import server.StubServer;

/**
 * The start: runs the server stand-in, launches the launcher activity (ActivityLogin) with the
 * manifest's Application and saves what shows, with any dialog on top, to target/start-screen.png.
 * Run: mvn -B test -Dtest=StartScreenshot -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreenshot {

    @Test
    public void startsAndSavesTheScreen() throws Exception {
        StubServer server = StubServer.start(0);
        try {
            // The host URL is set before the activity is built, so any request made during startup
            // goes to this server.
            AppPreferences.setHostUrl(server.getBaseUrl());
            Activity activity = Robolectric.buildActivity(ActivityLogin.class).setup().get();
            // Idling the main looper runs work posted during setup, such as a dialog being shown,
            // before the screen is captured.
            shadowOf(Looper.getMainLooper()).idle();

            View decor = activity.getWindow().getDecorView();
            // At xhdpi one dp is two pixels, so the 360dp width from the qualifiers gives a
            // 720-pixel-wide bitmap.
            int width = decor.getResources().getDisplayMetrics().widthPixels;
            int height = decor.getResources().getDisplayMetrics().heightPixels;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            draw(decor, canvas, width, height, View.MeasureSpec.EXACTLY);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                // Black at alpha 120 out of 255 darkens the painted activity so that the dialog
                // stands out.
                canvas.drawARGB(120, 0, 0, 0);
                View dialogView = dialog.getWindow().getDecorView();
                // For a 720-pixel width the margin is 60 pixels, so the dialog is measured exactly
                // 600 wide and at most the height minus 120.
                int margin = width / 12;
                // save and restore bracket the translate, so the canvas offset applies only to the
                // dialog's drawing.
                canvas.save();
                // A null canvas only measures and lays out the dialog, which gives the measured
                // height needed for centring before anything is drawn.
                draw(dialogView, null, width - 2 * margin, height - 2 * margin, View.MeasureSpec.AT_MOST);
                // The top offset is half of the height left over after the dialog's own height,
                // which centres it vertically, and the margin places it horizontally.
                canvas.translate(margin, (height - dialogView.getMeasuredHeight()) / 2f);
                dialogView.draw(canvas);
                canvas.restore();
            }
            File png = new File("target/start-screen.png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            assertTrue(png.length() > 0);
        } finally {
            server.stop();
        }
    }

    /**
     * The width is always measured as exact, while the caller picks the height mode: EXACTLY makes
     * the decor fill the screen, and AT_MOST lets the dialog wrap its content. The view is laid
     * out at the origin at its measured size, and drawing is skipped when the canvas is null.
     */
    private static void draw(View view, Canvas canvas, int width, int height, int heightMode) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, heightMode));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        if (canvas != null) {
            view.draw(canvas);
        }
    }
}
