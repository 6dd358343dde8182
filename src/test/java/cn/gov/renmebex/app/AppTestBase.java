/*
 * Shared Robolectric helpers. They start MainActivity from the launcher intent or any intent, feed
 * navigations straight to the WebView's WebViewClient, and run the main looper after each step so
 * that posted work is finished before a test checks anything.
 */
package cn.gov.renmebex.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import java.util.concurrent.Callable;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts views as the launcher and MainActivity do, and hands them links and taps. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    GWXFApp app() {
        return (GWXFApp) RuntimeEnvironment.getApplication();
    }

    MainActivity startRoot() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        MainActivity root = open(launch);
        // the camera permission request
        shadowOf(root).clearNextStartedActivities();
        return root;
    }

    MainActivity open(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** What the WebView does when the page navigates to url. */
    boolean link(MainActivity view, String url) {
        // Calls the WebViewClient as the WebView would and returns whether it took over the URL;
        // idle then delivers whatever it posted.
        boolean handled = shadowOf(view.webView).getWebViewClient().shouldOverrideUrlLoading(view.webView, url);
        idle();
        return handled;
    }

    void tap(MainActivity view, int id) {
        // Only ACTION_DOWN at 0,0 is sent, so this reaches listeners that act on the touch-down.
        view.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle();
    }

    String loaded(MainActivity view) {
        return shadowOf(view.webView).getLastLoadedUrl();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for work on other threads. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // Gives up after 10 s. Each 10 ms pause lets worker threads run, and idle then delivers
        // the Handler messages they posted.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }
}
