/*
 * Tests photo upload from the page's file chooser. onShowFileChooser opens a dialog with camera,
 * gallery and cancel items, and the result of the chosen activity comes back through the root's
 * activity result to the page's callback. @Before clears PickPhotoUtil's static callbacks,
 * registers Media for the media authority, starts the root and opens a chooser whose callback
 * appends each value it gets to page. Tests then pick an item with choose, feed a result back with
 * receiveResult, and read page in order, null entries included.
 */
package cn.gov.renmebex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import cn.gov.renmebex.app.UploadImgForH5.PickPhotoUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class PhotoUploadTest extends AppTestBase {
    private MainActivity root;
    /**
     * Each element is one callback value: a Uri array for the file-chooser callback, a single Uri
     * for openFileChooser, or null when nothing was picked.
     */
    private final List<Object> page = new ArrayList<Object>();

    /** Stands in for the media store: its rows' _data is the picked file; a scanned file keeps its file: Uri. */
    public static class Media extends ContentProvider {
        /**
         * Static, so a test sets it before the gallery pick and it keeps its value for later
         * tests.
         */
        static String path;

        public boolean onCreate() {
            return true;
        }

        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The row holds path whatever Uri, projection or selection is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void pageAsksForAFile() {
        // These callbacks are static, so clearing them makes every test start with no pending
        // request.
        PickPhotoUtil.mFilePathCallback = null;
        PickPhotoUtil.mFilePathCallback4 = null;
        Robolectric.buildContentProvider(Media.class).create("media");
        root = startRoot();
        // The FileChooserParams argument is null.
        shadowOf(root.webView).getWebChromeClient().onShowFileChooser(root.webView, value -> page.add(value), null);
    }

    /** Picks a choice in the dialog and returns the activity it started, if any. */
    private ShadowActivity.IntentForResult choose(int item) {
        // Item 0 is the camera, 1 the gallery and 2 cancel. idle lets the click take effect, and
        // the method returns null when no activity was started.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
        return shadowOf(root).getNextStartedActivityForResult();
    }

    @Test
    public void takingAPhotoHandsItsFileToThePage() {
        ShadowActivity.IntentForResult camera = choose(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // photoPath is the static file path chosen for the camera, and the camera intent's output
        // Uri points at it.
        assertEquals(Uri.fromFile(new File(PickPhotoUtil.photoPath)), output);
        // The camera result carries no data intent, so the Uri that reaches the page comes from
        // the output file the app chose.
        shadowOf(root).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{output}, (Uri[]) page.get(0));

        // A second request in the same test; the cancelled camera must leave null as the second
        // element of page.
        shadowOf(root.webView).getWebChromeClient().onShowFileChooser(root.webView, value -> page.add(value), null);
        camera = choose(0);
        shadowOf(root).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertNull(page.get(1));
    }

    @Test
    public void aPickedImageComesBackAsItsFile() throws Exception {
        File picked = File.createTempFile("picked", ".jpg");
        Media.path = picked.getAbsolutePath();
        ShadowActivity.IntentForResult gallery = choose(1);
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // The content Uri is resolved through Media's _data column to the temp file, so the page
        // gets its file: Uri.
        shadowOf(root).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        assertArrayEquals(new Uri[]{Uri.fromFile(picked)}, (Uri[]) page.get(0));
    }

    @Test
    public void cancellingGivesThePageNull() {
        // Cancel starts no activity and gives the page exactly one null.
        assertNull(choose(2));
        assertEquals(1, page.size());
        assertNull(page.get(0));

        page.clear();
        shadowOf(root.webView).getWebChromeClient().onShowFileChooser(root.webView, value -> page.add(value), null);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Dismissing the dialog without choosing an item also gives exactly one null.
        choice.cancel();
        idle();
        assertEquals(1, page.size());
        assertNull(page.get(0));
    }

    @Test
    public void theAndroid44CallbackGetsOneUri() {
        // Choosing cancel first answers the pending Uri-array request, so only the openFileChooser
        // callback is left waiting.
        choose(2);
        page.clear();
        ((WebChromeClientSubClass) shadowOf(root.webView).getWebChromeClient()).openFileChooser(value -> page.add(value), "image/*", "");
        ShadowActivity.IntentForResult camera = choose(0);
        shadowOf(root).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // This callback receives a single Uri, not an array.
        assertTrue(page.get(0) instanceof Uri);
        assertEquals(Uri.fromFile(new File(PickPhotoUtil.photoPath)), page.get(0));
    }
}
