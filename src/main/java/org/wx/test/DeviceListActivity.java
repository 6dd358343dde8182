/*
 * Lets the user choose a Bluetooth device. Paired devices are listed at once, the scan button adds
 * devices reported by ACTION_FOUND broadcasts, and tapping a row finishes with RESULT_OK and that
 * row's address under EXTRA_DEVICE_ADDRESS.
 */
package org.wx.test;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.gov.renmebex.app.R;

/**
 * 列出已配对的设备和扫描到的设备，选中后返回设备地址
 */
public class DeviceListActivity extends Activity {
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mDevicesArrayAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        // 用户返回时结果为取消
        setResult(Activity.RESULT_CANCELED);

        findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A scan already running is cancelled and started again. Nothing here enables the
                // button again, so each list can start one scan.
                if (mBtAdapter.isDiscovering()) {
                    mBtAdapter.cancelDiscovery();
                }
                mBtAdapter.startDiscovery();
                v.setEnabled(false);
            }
        });

        mDevicesArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView devicesListView = (ListView) findViewById(R.id.devices);
        devicesListView.setAdapter(mDevicesArrayAdapter);
        devicesListView.setOnItemClickListener(mDeviceClickListener);

        // The receiver is registered here and unregistered in onDestroy, so found devices are only
        // added while this activity exists.
        registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
            addDevice(device);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }
        unregisterReceiver(mReceiver);
    }

    //每行为"名称\n地址"
    private void addDevice(BluetoothDevice device) {
        // A device with no name gives the row "null" plus a newline and its address, because
        // string concatenation turns null into "null".
        String row = device.getName() + "\n" + device.getAddress();
        // getPosition compares with equals, so a device found again during a scan, or a paired
        // device that a scan also finds, is listed only once.
        if (mDevicesArrayAdapter.getPosition(row) < 0) {
            mDevicesArrayAdapter.add(row);
        }
    }

    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            mBtAdapter.cancelDiscovery();
            // 地址为行末的17个字符
            String row = mDevicesArrayAdapter.getItem(position);
            // A Bluetooth address such as 00:11:22:33:44:55 is exactly 17 characters, so it can be
            // cut from the end whatever the name's length.
            String address = row.substring(row.length() - 17);

            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    //扫描到新设备
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            addDevice(device);
        }
    };
}
