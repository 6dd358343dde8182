/*
 * Builds the launcher's MainActivity through AppTestBase, waits for background work, then reads
 * the state of the finished screen from Robolectric shadows. It ends by drawing the window's decor
 * view into a bitmap and saving it as a PNG.
 */
package cn.gov.renmebex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start under Robolectric, its host here (not a test; the normal test run leaves it out):
 * launches MainActivity as the launcher does, prints what the screen shows and writes
 * target/screenshot.png. Run: mvn -q test -Dtest=AppStart
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {
    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    @Test
    public void start() throws Exception {
        MainActivity root = startRoot();
        Thread.sleep(1000); // time for the update check in the background
        // idle delivers whatever the background work posted to the main looper, so the report
        // below sees its outcome.
        idle();
        System.out.println("== " + root.getTitle() + " (" + root.getClass().getName() + ", application "
                + app().getClass().getSimpleName() + ")");
        System.out.println("top bar:    " + shown(root.findViewById(R.id.topmenubar)));
        System.out.println("bottom bar: " + shown(root.findViewById(R.id.bottomMenubar)));
        System.out.println("WebView:    " + shadowOf(root.webView).getLastLoadedUrl());
        System.out.println("asked for:  " + Arrays.toString(shadowOf(root).getLastRequestedPermission().requestedPermissions));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The isShowing check skips dialogs that were shown and have since been closed.
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                System.out.println("dialog:     " + shadowOf((AlertDialog) dialog).getMessage());
            }
        }

        View screen = root.getWindow().getDecorView();
        // The decor view already has its laid-out size, so the bitmap matches the window, and
        // NATIVE graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality argument of 100 does not change the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png (" + screen.getWidth() + "x" + screen.getHeight() + ")");
    }
}
