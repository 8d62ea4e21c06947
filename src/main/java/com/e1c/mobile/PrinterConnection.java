/*
 * Keeps at most one printer link in two static fields, a Bluetooth RFCOMM socket or a TCP socket,
 * and exposes that link's streams. connect tears the previous link down before it opens a new one,
 * and disconnect nulls both fields even when closing fails, so a failed call leaves no link
 * behind. getOutputStream and getInputStream look at the Bluetooth socket first and return null
 * when no link is open. startSearching reports paired devices to the engine at once, then reports
 * discovered ones from a broadcast receiver until a main-thread timer stops discovery.
 */
package com.e1c.mobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;

/**
 * The one open printer connection, a Bluetooth serial port or a TCP socket, and the search for
 * Bluetooth printers, whose results go to the engine.
 */
public class PrinterConnection {

    /// Serial port profile
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /// Error code when there is no Bluetooth adapter or it is off
    private static final int BLUETOOTH_UNAVAILABLE = 6;

    /**
     * After a successful connect exactly one of these is non-null; after disconnect or a failed
     * connect both are null.
     */
    private static BluetoothSocket bluetoothSocket = null;
    private static Socket socket = null;

    /**
     * Implemented by the engine and called once per reported device with its name and hardware
     * address: paired devices on the caller's thread, discovered ones on the main thread where the
     * receiver runs.
     */
    private static native void NativeOnPrinterFound(String name, String address);

    /**
     * Closes the previous connection and opens a new one: RFCOMM when connectionString is a
     * Bluetooth address, else TCP to the host on port connectionNumber, waiting connectionTimeout ms.
     */
    public static boolean connect(String connectionString, String printerConfiguration, int connectionTimeout, int connectionNumber) {

        try {
            disconnect();

            // A string that checkBluetoothAddress rejects, such as a host name or an IP address,
            // takes the TCP branch below.
            if (BluetoothAdapter.checkBluetoothAddress(connectionString)) {

                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

                if (adapter == null || !adapter.isEnabled()) {
                    // Both fields are already null here, because disconnect has just run.
                    return false;
                }

                // Discovery slows a connection down.
                adapter.cancelDiscovery();

                // The socket is stored before connect, so that if connect throws, the disconnect
                // in the catch block closes it.
                bluetoothSocket = adapter.getRemoteDevice(connectionString).createRfcommSocketToServiceRecord(SPP_UUID);
                // Blocks until the link is up or fails; connectionTimeout does not apply to this
                // branch.
                bluetoothSocket.connect();

            } else {

                // Stored before connect for the same reason as the Bluetooth socket.
                socket = new Socket();
                // connectionNumber is the TCP port; a timeout of 0 waits without limit, as
                // Socket.connect defines.
                socket.connect(new InetSocketAddress(connectionString, connectionNumber), connectionTimeout);
            }
            return true;

        } catch (IOException | PrinterException e) {
            // A PrinterException here can only come from the disconnect at the start; either kind
            // ends with both fields cleared and false.
            e.printStackTrace();
            try {
                // A failure of this cleanup is swallowed so that the caller still gets false
                // rather than an exception.
                disconnect();
            } catch (PrinterException ignored) {
            }
            return false;
        }
    }

    /**
     * Closes whichever socket is open; an IOException becomes PrinterException with code 4, but
     * the finally block still clears both fields first.
     */
    public static void disconnect() throws PrinterException {

        try {
            if (bluetoothSocket != null) {
                bluetoothSocket.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new PrinterException("Error during disconnecting", 4);
        } finally {
            // Cleared even when close failed, so the stream getters return null afterwards instead
            // of handing out a broken socket.
            bluetoothSocket = null;
            socket = null;
        }
    }

    /**
     * Callers must check for null: it comes back when nothing is connected or the stream cannot be
     * obtained.
     */
    public static OutputStream getOutputStream() {

        try {
            if (bluetoothSocket != null) {
                return bluetoothSocket.getOutputStream();
            } else if (socket != null) {
                return socket.getOutputStream();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static InputStream getInputStream() {

        try {
            if (bluetoothSocket != null) {
                return bluetoothSocket.getInputStream();
            } else if (socket != null) {
                return socket.getInputStream();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Hands the paired devices to the engine at once, then runs discovery for timeout ms and hands
     * each device found.
     */
    public static void startSearching(long timeout) throws PrinterException {

        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter == null) {
            throw new PrinterException("No Bluetooth adapter", BLUETOOTH_UNAVAILABLE);
        }
        if (!adapter.isEnabled()) {
            throw new PrinterException("Bluetooth is off", BLUETOOTH_UNAVAILABLE);
        }

        // Paired devices are reported whether or not they are in range, and discovery may report
        // the same device again.
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            NativeOnPrinterFound(device.getName(), device.getAddress());
        }

        // Needs App.sActivity to be set; the application context is used for registering the
        // receiver.
        final Context context = App.sActivity.getApplicationContext();
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                NativeOnPrinterFound(device.getName(), device.getAddress());
            }
        };

        // The receiver is registered before discovery starts, so no early ACTION_FOUND broadcast
        // is missed.
        context.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        adapter.startDiscovery();

        // The method returns at once; devices keep arriving until this main-thread task runs after
        // timeout ms, stops discovery and removes the receiver.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.cancelDiscovery();
                context.unregisterReceiver(receiver);
            }
        }, timeout);
    }
}
