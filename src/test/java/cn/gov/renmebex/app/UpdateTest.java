/*
 * Tests UpdateManger's update check and download against UpdateServer, which serves version.json
 * and a random APK from a temp folder. The JVM http proxy properties send the app's requests to
 * that server. A versionCode of 2 leads to the notice, a download and an install intent whose file
 * must match the served bytes. A versionCode of 1 or a stopped server gives no notice. @After
 * stops the server and clears the properties, so no later test goes through the proxy.
 */
package cn.gov.renmebex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import updateserver.UpdateServer;

public class UpdateTest extends AppTestBase {
    private HttpServer server;
    private final byte[] apk = new byte[300000];

    /** The stand-in update server, offering versionCode; the app reaches it as its proxy. */
    private void serve(int versionCode) throws IOException {
        File folder = Files.createTempDirectory("update").toFile();
        new File(folder, "app").mkdir();
        Files.write(new File(folder, "app/version.json").toPath(), ("{\"versionCode\":" + versionCode
                + ",\"versionName\":\"1.1\",\"apkUrl\":\"http://www.portal.example/app/app.apk\"}").getBytes("UTF-8"));
        // The fixed seed gives the same APK bytes on every run, and the download is compared with
        // them byte for byte.
        new Random(7).nextBytes(apk);
        Files.write(new File(folder, "app/app.apk").toPath(), apk);
        // Port 0 lets the system pick a free port, which is read back for the proxy property.
        server = UpdateServer.start(0, folder);
        // These standard Java networking properties route plain http connections through
        // 127.0.0.1.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static AlertDialog notice() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null unless the latest dialog is the update notice. String.valueOf turns a null
        // message into "null", which never matches.
        return "检测到新版本，立即更新吗？".equals(String.valueOf(shadowOf(dialog).getMessage())) ? dialog : null;
    }

    @Test
    public void aNewerVersionIsDownloadedAndInstalled() throws Exception {
        serve(2);
        MainActivity root = startRoot();
        // The check runs in the background, so the test polls for the notice instead of asserting
        // at once.
        waitFor(() -> notice() != null);
        notice().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(root).peekNextStartedActivity() != null);

        Intent install = shadowOf(root).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent's Uri path is the downloaded file.
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        UpdateManger updates = ReflectionHelpers.getField(root, "mUpdateManger");
        assertEquals(100, updates.mProgress.getProgress());
    }

    @Test
    public void theSameVersionOrNoServerOffersNothing() throws Exception {
        serve(1);
        MainActivity root = startRoot();
        // Called directly, the check runs on the test thread and answers false when the
        // versionCode is 1.
        assertFalse(new UpdateManger(root, new Handler()).checkIsExistUpdateInfo());
        root.onOptionsItemSelected(new RoboMenuItem(R.id.menu_update));
        // The menu check runs in the background: the sleep gives it time to finish, and idle runs
        // what it posted.
        Thread.sleep(500);
        idle();
        assertNull(notice());

        server.stop(0);
        try {
            // With no server the direct check throws IOException, while the menu path must show no
            // notice.
            new UpdateManger(root, new Handler()).checkIsExistUpdateInfo();
            fail("no server, no update info");
        } catch (IOException expected) {
        }
        root.onOptionsItemSelected(new RoboMenuItem(R.id.menu_update));
        Thread.sleep(500);
        idle();
        assertNull(notice());
    }
}
