package cn.gov.renmebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.zxing.activity.CaptureActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

public class ScanTest extends AppTestBase {
    /**
     * W is also the row stride used when frame writes pixels.
     */
    private static final int W = 640, H = 480;

    /** An NV21 preview frame showing the code, or a blank one for null. */
    private static byte[] frame(BarcodeFormat format, String text) throws Exception {
        // NV21 holds a W*H luma plane followed by W*H/2 chroma bytes: 640*480 + 153600 = 460800.
        byte[] nv21 = new byte[W * H * 3 / 2];
        // 255 everywhere makes the luma plane white, so a frame built for null shows nothing to
        // decode.
        Arrays.fill(nv21, (byte) 255);
        if (format != null) {
            // The code is encoded in a 400x200 box and drawn at offset (100,100), so it spans x
            // 100..499 and y 100..299, inside the 640x480 frame.
            BitMatrix code = new MultiFormatWriter().encode(text, format, 400, 200);
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    if (code.get(x, y)) {
                        nv21[(y + 100) * W + x + 100] = 0;
                    }
                }
            }
        }
        return nv21;
    }

    /** Opens the scanner the link started, shows it the frames and hands its result back. */
    private CaptureActivity scan(MainActivity root, byte[]... frames) {
        ShadowActivity.IntentForResult request = shadowOf(root).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), request.intent.getComponent().getClassName());
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, request.intent).setup().get();
        // The camera field is private, so it is read by reflection to reach its shadow.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        for (byte[] frame : frames) {
            shadowOf(camera).invokePreviewCallback(frame);
        }
        // Only a finished scanner has a result to return. With no decodable frame it stays open
        // and the root gets nothing.
        if (capture.isFinishing()) {
            shadowOf(root).receiveResult(request.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        }
        return capture;
    }

    @Test
    public void aQrCodeFrameCallsThePageFunction() throws Exception {
        MainActivity root = startRoot();
        // The query after "?" names the page function that receives the scanned text in single
        // quotes.
        assertTrue(link(root, "action://qrcodeReader?app.onScan"));
        CaptureActivity capture = scan(root, frame(null, null), frame(BarcodeFormat.QR_CODE, "ABC-123"));
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertEquals("javascript:app.onScan('ABC-123');", loaded(root));
        // The qrcodeReader link does not start another scanner after its result.
        assertNull(shadowOf(root).getNextStartedActivityForResult());
    }

    @Test
    public void aBarcodeFrameCallsThePageFunctionAndMoreScansAgain() throws Exception {
        MainActivity root = startRoot();
        // With barcodeReaderMore a new scanner is started after each result, so scan can be called
        // again without another link.
        link(root, "action://barcodeReaderMore?onScan");
        scan(root, frame(BarcodeFormat.EAN_13, "6901234567892"));
        assertEquals("javascript:onScan('6901234567892');", loaded(root));
        scan(root, frame(BarcodeFormat.CODE_128, "it's"));
        // The apostrophe is escaped in the call: it's becomes 'it\'s'.
        assertEquals("javascript:onScan('it\\'s');", loaded(root));
        // A third scanner was started after the second result; shown no frames, it stays open.
        assertFalse(scan(root).isFinishing());
    }

    @Test
    public void aBlankFrameOrABadCallbackGivesThePageNothing() throws Exception {
        MainActivity root = startRoot();
        link(root, "action://qrcodeReader?alert(1)");
        assertFalse(scan(root, frame(null, null)).isFinishing());
        // The first scanner never returned, so a second link is needed. With the callback
        // "alert(1)", even a decoded QR code leaves the root on its start URL.
        link(root, "action://qrcodeReader?alert(1)");
        scan(root, frame(BarcodeFormat.QR_CODE, "x"));
        assertEquals("http://a.portal.example/", loaded(root));
    }
}
