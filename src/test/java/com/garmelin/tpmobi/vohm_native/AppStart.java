package com.garmelin.tpmobi.vohm_native;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmelin.tpmobi.stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way Android does, with Robolectric as the host: the server stand-in, then the
 * launcher InitialActivity, then the screen it opens. Prints the screen's visible texts and writes
 * a PNG of it to target/start.png. A runner, not a test: the normal test run leaves it out (see
 * README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        // These are process-wide preparations made before any activity is built. The server is
        // started outside the try, so a failure here leaves nothing to stop.
        AppTestSupport.startServer();
        AppTestSupport.registerMedia();
        AppTestSupport.initFirebase();
        try {
            Activity launcher = Robolectric.buildActivity(InitialActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
            // Under Robolectric a started activity is only recorded, never opened, so the next
            // screen is built by hand from the recorded intent's class name. If the launcher
            // started nothing, next is null and the run fails here.
            Intent next = shadowOf(launcher).getNextStartedActivity();
            Activity screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // Home loads its highlights card 2 s after it opens: let the clock run past that, then
            // let the request and the animations finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // The condition never holds, so waitFor runs all 1000 rounds of 10 ms. That gives
            // about 10 s of real time for the highlights request to return before the final 2 s
            // idle.
            AppTestSupport.waitFor(() -> false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

            System.out.println("Screen: " + screen.getClass().getSimpleName());
            printTexts(screen.getWindow().getDecorView());
            File png = new File("target/start.png");
            writePng(screen.getWindow().getDecorView(), png);
            System.out.println("Picture: " + png.getAbsolutePath());
        } finally {
            StubServer.stop();
        }
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is not visible, so a hidden branch is
        // skipped as a whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void endAnimations(View view) {
        view.clearAnimation();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                endAnimations(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void writePng(View root, File file) throws Exception {
        // Each side is clamped to at least 1, because createBitmap rejects a zero width or height,
        // which a root that was never laid out would have.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        // The first drawing starts the screen's layout animations. A drawing made by hand has no
        // frame clock to run them on, so they are ended, as on a device they end after 300 ms,
        // and the screen is drawn again.
        root.draw(new Canvas(bitmap));
        endAnimations(root);
        // Clears the first, mid-animation drawing to transparent so the second drawing does not
        // blend over it.
        bitmap.eraseColor(0);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
