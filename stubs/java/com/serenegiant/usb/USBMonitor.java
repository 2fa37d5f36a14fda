// Stand-in for the UVC library's USB monitor (not served by any registry here): only what the app
// calls, resting on Android's UsbManager.
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Reports USB devices coming and going, asks for permission and opens them. */
public final class USBMonitor {
    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    /** An opened device's connection. */
    public static final class UsbControlBlock {
        private final UsbDeviceConnection connection;

        UsbControlBlock(UsbDeviceConnection connection) {
            this.connection = connection;
        }

        public UsbDeviceConnection getConnection() {
            return connection;
        }
    }

    private final Context context;
    private final OnDeviceConnectListener listener;
    private final UsbManager usbManager;
    private final String permissionAction;
    private final Map<String, UsbControlBlock> connected = new HashMap<>();
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                listener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbControlBlock block = connected.remove(device.getDeviceName());
                if (block != null) {
                    block.connection.close();
                    listener.onDisconnect(device, block);
                }
                listener.onDettach(device);
            } else if (permissionAction.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    connect(device);
                } else {
                    listener.onCancel(device);
                }
            }
        }
    };

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context;
        this.listener = listener;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        permissionAction = context.getPackageName() + ".USB_PERMISSION";
    }

    /**
     * Only broadcasts reach the listener here, so devices already plugged in when register runs
     * get no onAttach. The library's monitor also polls the device count after registering and
     * calls onAttach when the count grows.
     */
    public void register() {
        if (!registered) {
            IntentFilter filter = new IntentFilter(permissionAction);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            context.registerReceiver(receiver, filter);
            registered = true;
        }
    }

    public void unregister() {
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }

    public List<UsbDevice> getDeviceList(DeviceFilter filter) {
        List<UsbDevice> devices = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (filter.matches(device)) {
                devices.add(device);
            }
        }
        return devices;
    }

    /** Opens the device when permission is held, else asks UsbManager; the answer comes to the receiver. */
    public void requestPermission(UsbDevice device) {
        if (usbManager.hasPermission(device)) {
            connect(device);
        } else {
            Intent answer = new Intent(permissionAction).setPackage(context.getPackageName());
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, answer, PendingIntent.FLAG_MUTABLE));
        }
    }

    private void connect(UsbDevice device) {
        UsbControlBlock block = connected.get(device.getDeviceName());
        boolean createNew = block == null;
        if (createNew) {
            UsbDeviceConnection connection = usbManager.openDevice(device);
            if (connection == null) {
                listener.onCancel(device);
                return;
            }
            block = new UsbControlBlock(connection);
            connected.put(device.getDeviceName(), block);
        }
        listener.onConnect(device, block, createNew);
    }
}
