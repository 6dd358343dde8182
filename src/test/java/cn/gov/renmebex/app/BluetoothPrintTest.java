package cn.gov.renmebex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.wx.test.BluetoothService;
import org.wx.test.DeviceListActivity;

public class BluetoothPrintTest extends AppTestBase {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private BluetoothAdapter adapter;
    private BluetoothSocket socket;
    private PipedInputStream printer;
    private MainActivity root;

    @Before
    public void printerPaired() throws IOException {
        adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("票据打印机");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // A 64 KiB pipe holds every printed byte without a reader, so writes from the connected
        // thread do not wait on the test.
        printer = new PipedInputStream(1 << 16);
        shadowOf(socket).setOutputStream(new PipedOutputStream(printer));
        root = startRoot();
    }

    /** Picks the paired printer in the device list MainActivity opened, and waits for the connected dialog. */
    private AlertDialog pickPrinter() throws Exception {
        // MainActivity is expected to have started DeviceListActivity for a result; the same
        // intent builds the list activity and later carries its result back.
        ShadowActivity.IntentForResult request = shadowOf(root).getNextStartedActivityForResult();
        assertEquals(DeviceListActivity.class.getName(), request.intent.getComponent().getClassName());
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup().get();
        ListView devices = (ListView) list.findViewById(R.id.devices);
        assertEquals("票据打印机\n" + ADDRESS, devices.getItemAtPosition(0));
        // The scan is checked by sending ACTION_FOUND for a second device, which must appear as
        // row 1 below the paired row 0; the paired printer in row 0 is still the one picked.
        list.findViewById(R.id.button_scan).performClick();
        assertTrue(adapter.isDiscovering());
        BluetoothDevice found = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(found).setName("新打印机");
        list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        idle();
        assertEquals("新打印机\n66:77:88:99:AA:BB", devices.getItemAtPosition(1));
        devices.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        shadowOf(root).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        // The connection happens on ConnectThread, so the dialog only appears after its Handler
        // messages reach the main looper.
        waitFor(() -> connectedDialog() != null);
        return connectedDialog();
    }

    private static AlertDialog connectedDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a null message into "null", so a dialog without a message gives
        // null here instead of throwing.
        return String.valueOf(shadowOf(dialog).getMessage()).startsWith("已连接") ? dialog : null;
    }

    private byte[] printed() throws IOException {
        // idle first lets pending main-looper work send its bytes, then everything in the pipe is
        // read at once.
        idle();
        byte[] bytes = new byte[printer.available()];
        printer.read(bytes);
        return bytes;
    }

    private static byte[] bytes(Object... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            out.write(part instanceof String ? ((String) part).getBytes("GB2312") : (byte[]) part);
        }
        return out.toByteArray();
    }

    private static byte[] format(int font, int size, int align, int space) {
        // Each of the four values follows its own fixed command bytes; for example, format(0, 1,
        // 2, 96) ends with align 2 and spacing 96.
        return new byte[]{0x1B, 0x4D, (byte) font, 0x1D, 0x21, (byte) size, 0x1B, 0x61, (byte) align, 0x1B, 0x33, (byte) space};
    }

    @Test
    public void setupAsksForBluetoothThenConnectsAndOffersATestPrint() throws Exception {
        // With Bluetooth off, the link is still handled, but by asking the user to enable
        // Bluetooth instead of opening the device list.
        assertTrue(link(root, "action://BTPrintSetup"));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(root).getNextStartedActivity().getAction());

        shadowOf(adapter).setEnabled(true);
        link(root, "action://BTPrintSetup");
        AlertDialog connected = pickPrinter();
        assertEquals("已连接【票据打印机】,\n要进行打印测试吗？", shadowOf(connected).getMessage());
        connected.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        byte[] ticket = printed();
        assertArrayEquals(new byte[]{0x1B, 0x40}, Arrays.copyOf(ticket, 2));
        String text = new String(ticket, "GB2312");
        assertTrue(text.contains("示例打印商户\n") && text.contains("销售单\n") && text.contains("123456789012\n\n"));

        // Once connected, the test-print link prints again without opening the device list, and
        // its text equals the first ticket's.
        link(root, "action://BTPrintTest");
        assertEquals(text, new String(printed(), "GB2312"));
    }

    @Test
    public void queuedTextAndBarcodeArePrintedWithTheirFormats() throws Exception {
        shadowOf(adapter).setEnabled(true);
        // A first field of 1 prints at once. The expected bytes show font size 2 as size byte 0,
        // align 1 and spacing 30, followed by the text, the barcode 123456 and two line feeds.
        assertTrue(link(root, "action://BTPrintTextAndBar?1?你好?2?1?30?123456?0"));
        AlertDialog connected = pickPrinter();
        assertEquals("已连接【票据打印机】，\n确定要立即打印单据吗？", shadowOf(connected).getMessage());
        connected.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertArrayEquals(bytes(new byte[]{0x1B, 0x40}, format(0, 0, 1, 30), "你好\n", "123456", new byte[]{0x0A, 0x0A}), printed());

        // connected now: size, align and spacing limits, and a queue built over several links
        link(root, "action://BTPrintTextAndBar?0?商品A?3?7?120");
        link(root, "action://BTPrintTextAndBar?0?合计?1?0?-5");
        link(root, "action://BTPrintTextAndBar?0?几件%3F?1?0?28");
        // Links whose first field is 0 only add to the queue, so nothing is printed yet.
        assertArrayEquals(new byte[0], printed());
        link(root, "action://BTPrintTextAndBar?1??2?2?28?6901234567892?1");
        // The limits are visible in the expected bytes: size 3 becomes 1, align 7 becomes 2,
        // spacing 120 becomes 96 and -5 becomes 0. %3F arrives as a question mark.
        assertArrayEquals(bytes(new byte[]{0x1B, 0x40}, format(0, 1, 2, 96), "商品A\n", format(0, 0, 0, 0), "合计\n",
                format(0, 0, 0, 28), "几件?\n", format(0, 0, 2, 28), "6901234567892", new byte[]{0x0A, 0x0A}), printed());

        // With empty text and an empty barcode there is nothing to print, so a toast is shown and
        // no bytes are sent.
        link(root, "action://BTPrintTextAndBar?1??2?1?30??0");
        assertEquals("蓝牙打印数据为空，打印取消！", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new byte[0], printed());
    }

    @Test
    public void aFailedConnectLeavesThePrinterUnconnected() throws Exception {
        shadowOf(adapter).setEnabled(true);
        socket.close(); // the printer does not answer: connect() fails
        link(root, "action://BTPrintTest");
        ShadowActivity.IntentForResult request = shadowOf(root).getNextStartedActivityForResult();
        root.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, ADDRESS));
        BluetoothService service = ReflectionHelpers.getField(root, "mService");
        // State 0 is STATE_NONE, reached when the failed ConnectThread calls connectionEnded.
        waitFor(() -> service.getState() == 0);
        assertNull(connectedDialog());
        link(root, "action://BTPrintTest");
        // The printer is still unconnected, so the next test-print link opens the device list
        // again instead of printing.
        assertEquals(request.intent.getComponent(), shadowOf(root).getNextStartedActivity().getComponent());
        assertArrayEquals(new byte[0], printed());
    }
}
