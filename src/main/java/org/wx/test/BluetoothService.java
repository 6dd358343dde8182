/*
 * Manages one Bluetooth serial connection to a printer with two worker threads. ConnectThread
 * opens the RFCOMM socket, then hands it to ConnectedThread, which keeps reading until the link
 * drops and carries out writes for write(). Every state change goes through a synchronized method
 * and reaches the caller's Handler as MESSAGE_STATE_CHANGE with the new state in arg1. start,
 * connect and stop each cancel both current threads first, and a finishing thread only changes
 * state while it is still current, so stale threads from an earlier connection cannot reset the
 * state.
 */
package org.wx.test;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import cn.gov.renmebex.app.MainActivity;

/**
 * 蓝牙打印机连接服务：连接设备，并向已连接的设备写数据
 */
public class BluetoothService {
    private static final String TAG = "BluetoothService";
    //串口服务UUID
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // 连接状态
    public static final int STATE_NONE = 0;       // 未连接
    public static final int STATE_LISTEN = 1;     // 等待连接
    public static final int STATE_CONNECTING = 2; // 正在连接
    public static final int STATE_CONNECTED = 3;  // 已连接

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState;

    public BluetoothService(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mState = STATE_NONE;
        mHandler = handler;
    }

    private synchronized void setState(int state) {
        Log.d(TAG, "setState() " + mState + " -> " + state);
        mState = state;
        mHandler.obtainMessage(MainActivity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * 放弃未完成的连接，等待新的连接
     */
    public synchronized void start() {
        cancelThreads();
        setState(STATE_LISTEN);
    }

    /**
     * 在新线程中连接设备
     */
    public synchronized void connect(BluetoothDevice device) {
        cancelThreads();
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    /**
     * The ConnectedThread is built before mConnectThread is cleared. If getting the streams
     * throws, mConnectThread still equals the caller, so the caller's catch block and
     * connectionEnded reset the state to STATE_NONE. mConnectThread is nulled before cancelThreads
     * so the socket, now owned by the new ConnectedThread, is not closed.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) throws IOException {
        ConnectedThread connectedThread = new ConnectedThread(socket);
        mConnectThread = null;
        cancelThreads();
        mConnectedThread = connectedThread;
        mConnectedThread.start();

        // 先发送设备名称，再发送已连接状态
        Message msg = mHandler.obtainMessage(MainActivity.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(MainActivity.DEVICE_NAME, device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(STATE_CONNECTED);
    }

    public synchronized void stop() {
        cancelThreads();
        setState(STATE_NONE);
    }

    /**
     * 向已连接的设备写数据
     */
    public void write(byte[] out) {
        ConnectedThread r;
        synchronized (this) {
            // STATE_CONNECTED is only set after mConnectedThread is assigned, and both are cleared
            // together under this lock, so r is never null here. The write itself runs outside the
            // lock, so a slow write does not hold up state changes.
            if (mState != STATE_CONNECTED) return;
            r = mConnectedThread;
        }
        r.write(out);
    }

    /**
     * Every caller holds the instance lock. Closing a socket makes the thread blocked on it fail,
     * and that thread's later connectionEnded call is ignored because the fields are already
     * cleared.
     */
    private void cancelThreads() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    //连接失败或连接断开
    private synchronized void connectionEnded(Thread thread) {
        // 已被取消的线程不再改变状态
        if (thread == mConnectThread || thread == mConnectedThread) {
            mConnectThread = null;
            mConnectedThread = null;
            setState(STATE_NONE);
        }
    }

    private static void close(BluetoothSocket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            Log.e(TAG, "close() of socket failed", e);
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;
        private BluetoothSocket mmSocket;

        ConnectThread(BluetoothDevice device) {
            mmDevice = device;
        }

        public void run() {
            // 搜索设备会减慢连接
            mAdapter.cancelDiscovery();
            try {
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                mmSocket.connect();
                // If connect() or stop() ran while this thread was connecting, the thread is no
                // longer current, so the new socket is closed instead of used.
                synchronized (BluetoothService.this) {
                    if (mConnectThread != this) {
                        close(mmSocket);
                        return;
                    }
                    connected(mmSocket, mmDevice);
                }
            } catch (IOException e) {
                Log.e(TAG, "unable to connect", e);
                if (mmSocket != null) close(mmSocket);
                connectionEnded(this);
            }
        }

        void cancel() {
            // mmSocket stays null until run creates it, so a cancel before that point closes
            // nothing.
            if (mmSocket != null) close(mmSocket);
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        ConnectedThread(BluetoothSocket socket) throws IOException {
            mmSocket = socket;
            mmInStream = socket.getInputStream();
            mmOutStream = socket.getOutputStream();
        }

        public void run() {
            byte[] buffer = new byte[1024];
            // 读取失败即连接已断开
            try {
                // Incoming bytes are thrown away; the loop only notices end of stream (-1) or a
                // read error, either of which means the link is gone.
                while (mmInStream.read(buffer) >= 0) {
                }
            } catch (IOException e) {
                Log.e(TAG, "disconnected", e);
            }
            connectionEnded(this);
        }

        void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
            } catch (IOException e) {
                Log.e(TAG, "Exception during write", e);
            }
        }

        void cancel() {
            close(mmSocket);
        }
    }
}
