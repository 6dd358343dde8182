/*
 * Tests MainActivity under Robolectric: the root manage view, the home view and sub views started
 * for links, the menu bars, the load-error and exit dialogs, and the camera permission request.
 * Each test starts the root with startRoot and drives views through the AppTestBase helpers and
 * Robolectric shadows. Every new view is another MainActivity, taken from the root's or a view's
 * started-activity queue by openStarted. app().rootActivity and app().webhomeActivity hold the
 * root and the current home view across a test, so the order of links and taps inside a test
 * decides which view gets the next URL.
 */
package cn.gov.renmebex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {
    private static final String HOME = "http://www.portal.example";

    /**
     * Takes the next started intent off the queue, so later calls see only later starts. If
     * nothing was started, the intent is null and getComponent throws, which fails the test.
     */
    private MainActivity openStarted(MainActivity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return open(intent);
    }

    /**
     * Equality with a freshly built SRC_ATOP filter of that colour decides the result, so another
     * mode, another colour or no filter at all gives false. In these tests black marks the
     * selected tab and gray the other.
     */
    private boolean tinted(MainActivity view, int id, int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                .equals(((ImageView) view.findViewById(id)).getColorFilter());
    }

    @Test
    public void startOpensTheManageView() {
        MainActivity root = startRoot();
        // The root registers itself, and later link tests depend on that when the root hands URLs
        // on.
        assertSame(root, app().rootActivity);
        assertEquals(View.VISIBLE, root.findViewById(R.id.bottomMenubar).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.topmenubar).getVisibility());
        assertEquals("http://a.portal.example/", loaded(root));
        assertTrue(tinted(root, R.id.menu_manage, Color.BLACK) && tinted(root, R.id.menu_hom, Color.GRAY));
        // The camera permission is requested as soon as the root starts, before any scan or photo
        // is asked for.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(root).getLastRequestedPermission().requestedPermissions);

        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("请稍候...", shadowOf(wait).getMessage());
        assertTrue(wait.isShowing());
        // The progress dialog stays up until the WebViewClient reports the page finished, so the
        // test calls onPageFinished by hand.
        shadowOf(root.webView).getWebViewClient().onPageFinished(root.webView, "http://a.portal.example/");
        assertFalse(wait.isShowing());
    }

    @Test
    public void linksOpenTheHomeViewSubViewsAndReturnToTheManageView() {
        MainActivity root = startRoot();
        // A string that is not a URL still gives true, yet starts nothing.
        assertTrue(link(root, "abc"));
        assertNull(shadowOf(root).getNextStartedActivity());
        // Links under a.portal.example give false, so the root's own WebView follows them. The
        // second link's lone "%" is not a valid escape, and it must give false as well.
        assertFalse(link(root, "http://a.portal.example/order/list"));
        assertFalse(link(root, "http://a.portal.example/search?q=100%"));

        assertTrue(link(root, "http://www.portal.example/shop/1"));
        MainActivity home = openStarted(root);
        assertTrue(home.isSubView && home.isHomeView);
        assertSame(home, app().webhomeActivity);
        assertEquals("http://www.portal.example/shop/1", loaded(home));
        assertEquals(View.VISIBLE, home.findViewById(R.id.bottomMenubar).getVisibility());
        assertTrue(tinted(home, R.id.menu_hom, Color.BLACK) && tinted(home, R.id.menu_manage, Color.GRAY));

        // the home view exists: the root hands the link to it
        assertTrue(link(root, "http://www.portal.example/news/2"));
        assertNull(shadowOf(root).getNextStartedActivity());
        assertEquals("http://www.portal.example/news/2", loaded(home));

        // The "newtab:" prefix opens a sub view, which loads the rest of the string and shows the
        // top bar instead of the bottom bar.
        assertTrue(link(home, "newtab:http://other.example/page"));
        MainActivity sub = openStarted(home);
        assertTrue(sub.isSubView && !sub.isHomeView);
        assertEquals("http://other.example/page", loaded(sub));
        assertEquals(View.VISIBLE, sub.findViewById(R.id.topmenubar).getVisibility());
        assertEquals(View.GONE, sub.findViewById(R.id.bottomMenubar).getVisibility());
        // Inside a sub view an ordinary link gives false, so the sub view follows it itself.
        assertFalse(link(sub, "http://other.example/next"));

        assertTrue(link(sub, "newtab:http://www.portal.example/Home/Index"));
        assertTrue(sub.isFinishing());
        assertEquals("http://www.portal.example/Home/Index", loaded(home));

        // A manage-view URL in the home view finishes that view, clears webhomeActivity and loads
        // the URL in the root. The next home link therefore starts a fresh home view.
        assertTrue(link(home, "http://a.portal.example/order/1"));
        assertTrue(home.isFinishing());
        assertNull(app().webhomeActivity);
        assertEquals("http://a.portal.example/order/1", loaded(root));
    }

    @Test
    public void aLoadErrorSaysSoAndClosesTheView() {
        MainActivity root = startRoot();
        // The error code -2 is WebViewClient.ERROR_HOST_LOOKUP.
        shadowOf(root.webView).getWebViewClient().onReceivedError(root.webView, -2, "offline", "http://a.portal.example/");
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请检查网络连接！", shadowOf(error).getMessage());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Dialog button listeners run through a posted message, so the looper must run before the
        // finish can be seen.
        idle();
        assertTrue(root.isFinishing());
    }

    @Test
    public void menuBarButtons() {
        MainActivity root = startRoot();
        tap(root, R.id.menu_manage);
        // Manage on the root reloads the current page rather than loading a URL.
        assertEquals(1, shadowOf(root.webView).getReloadInvocations());

        tap(root, R.id.menu_hom);
        MainActivity home = openStarted(root);
        assertEquals(HOME, loaded(home));
        home.webView.loadUrl("http://other.example/x");
        tap(home, R.id.menu_hom);
        // Home inside the home view reloads HOME even after the view has navigated elsewhere.
        assertEquals(HOME, loaded(home));
        // Home on the root while a home view exists neither starts another view nor closes the
        // existing one.
        tap(root, R.id.menu_hom);
        assertFalse(home.isFinishing());
        assertNull(shadowOf(root).getNextStartedActivity());

        tap(home, R.id.menu_manage);
        assertTrue(home.isFinishing());
        // The previous home view finished, so tapping home starts a new one.
        tap(root, R.id.menu_hom);
        home = openStarted(root);
        tap(home, R.id.menu_my);
        assertTrue(home.isFinishing());
        // The "my" button closes the home view and calls a page function in the root through a
        // javascript: URL.
        assertEquals("javascript:fp_showMyInfo();", loaded(root));

        // A newtab link from the root opens a sub view directly, with no home view in between.
        link(root, "newtab:http://other.example/page");
        MainActivity sub = openStarted(root);
        tap(sub, R.id.menu_refreshTop);
        assertEquals(1, shadowOf(sub.webView).getReloadInvocations());
        tap(sub, R.id.menu_back);
        assertTrue(sub.isFinishing());
    }

    @Test
    public void optionsMenuOpensPagesInTheHomeView() {
        MainActivity root = startRoot();
        root.onOptionsItemSelected(new RoboMenuItem(R.id.menu_news));
        MainActivity home = openStarted(root);
        assertEquals("http://www.portal.example/news/list", loaded(home));
        // Help and about go to the existing home view, even when chosen on the home view itself,
        // so only one activity is ever started.
        root.onOptionsItemSelected(new RoboMenuItem(R.id.menu_help));
        assertEquals("http://www.portal.example/help/jxc?geturl=liucheng/liucheng.html", loaded(home));
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_about));
        assertEquals("http://www.portal.example/about/beianxz", loaded(home));
        assertNull(shadowOf(root).getNextStartedActivity());
    }

    @Test
    public void backStepsThroughHistoryThenAsksToExit() {
        MainActivity root = startRoot();
        root.onOptionsItemSelected(new RoboMenuItem(R.id.menu_news));
        MainActivity home = openStarted(root);

        shadowOf(home.webView).setCanGoBack(true);
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // While the WebView can go back, the back key steps through its history instead of
        // leaving.
        assertEquals(1, shadowOf(home.webView).getGoBackInvocations());

        shadowOf(home.webView).setCanGoBack(false);
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您确定要退出吗", shadowOf(ask).getMessage());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the exit finishes the home view and the root too, not just the current view.
        assertTrue(root.isFinishing() && home.isFinishing());
    }

    @Test
    public void aDeniedCameraIsAskedForAgainOrExplained() {
        MainActivity root = startRoot();
        String[] camera = {Manifest.permission.CAMERA};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        shadowOf(root.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        Object first = shadowOf(root).getLastRequestedPermission();
        // The request code passed back here has to match whatever the activity expects.
        root.onRequestPermissionsResult(0x110, camera, denied);
        // The permission array is the same both times, so only object identity shows that a second
        // request was made when the rationale flag is true.
        assertNotSame(first, shadowOf(root).getLastRequestedPermission());
        assertArrayEquals(camera, shadowOf(root).getLastRequestedPermission().requestedPermissions);
        assertNull(ShadowToast.getTextOfLatestToast());

        shadowOf(root.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        root.onRequestPermissionsResult(0x110, camera, denied);
        // With the rationale flag false, the activity shows a toast instead of asking again.
        assertEquals("拍照权限被禁用，请在权限管理修改", ShadowToast.getTextOfLatestToast());
    }
}
