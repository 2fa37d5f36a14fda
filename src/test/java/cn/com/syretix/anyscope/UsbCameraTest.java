/*
 * Tests how the scan screen reacts to a USB video camera. Devices are placed in the shadow
 * UsbManager, attach and detach broadcasts are sent, and the tests check the toasts, the device
 * kind the application records, and whether the UVC control screen is started. The last three
 * tests show that, with location off, opening that screen waits for the location dialog or
 * settings screen and for the camera permission. It goes ahead once both are out of the way.
 */
package cn.com.syretix.anyscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import cn.com.syretix.anyscope.activities.ControlPanelActivityuvc;

public class UsbCameraTest extends ScanTestSupport {
    /**
     * Compared with the class names that opened() returns.
     */
    private static final String UVC = ControlPanelActivityuvc.class.getName();

    private UsbDevice plugIn(String name, String product, int deviceClass, int subclass) {
        // UsbDevice has no public constructor, so an instance is made without one and its private
        // fields are filled by reflection. getDeviceName, getProductName, getDeviceClass and
        // getDeviceSubclass then read these values.
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", name);
        ReflectionHelpers.setField(device, "mProductName", product);
        ReflectionHelpers.setField(device, "mClass", deviceClass);
        ReflectionHelpers.setField(device, "mSubclass", subclass);
        // The second argument grants permission for the device, so requestPermission in USBMonitor
        // takes its connect branch without waiting for a permission broadcast.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    private void send(String action, UsbDevice device) {
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Broadcast receivers run on the main looper, so it is drained before the caller checks
        // the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cameraAttachOpensUvcScreenAndDetachTells() {
        // A class 3 device is plugged in as well. The assertion below expects the app's filter to
        // list only the class 239, subclass 2 camera.
        plugIn("/dev/bus/usb/001/002", "Keyboard", 3, 0);
        UsbDevice camera = plugIn("/dev/bus/usb/001/003", "Scope Camera", 239, 2);
        startApp();
        assertEquals(Collections.singletonList(camera), activity.getUsbDeviceList());
        // Drains the screens started during launch, so the next started activity is the one the
        // attach causes.
        opened();
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, camera);
        assertEquals(app.getString(R.string.uvc_usb_attach), ShadowToast.getTextOfLatestToast());
        assertEquals(2, device());
        Intent uvc = shadowOf(app).getNextStartedActivity();
        assertEquals(UVC, uvc.getComponent().getClassName());
        // Launches the UVC screen with the captured intent and checks that the camera's product
        // name reaches its info view.
        TextView name = Robolectric.buildActivity(ControlPanelActivityuvc.class, uvc).setup().get().findViewById(R.id.info);
        assertEquals("Scope Camera", name.getText().toString());
        send(UsbManager.ACTION_USB_DEVICE_DETACHED, camera);
        assertEquals(app.getString(R.string.uvc_usb_detach), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectWaitsWhileLocationDialogIsOpen() {
        // Location is off and the camera permission is not held, so the attach must not open the
        // UVC screen until the camera request is answered.
        setLocation(false);
        UsbDevice camera = plugIn("/dev/bus/usb/001/004", "Scope Camera", 239, 2);
        startApp();
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, camera);
        assertFalse(opened().contains(UVC));
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The answer is delivered by hand with request code 1. A grant releases the wait and the
        // screen opens.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(opened().contains(UVC));
    }

    @Test
    public void connectWaitsOnlyUntilLocationDialogIsDeclined() {
        setLocation(false);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        UsbDevice camera = plugIn("/dev/bus/usb/001/005", "Scope Camera", 239, 2);
        startApp();
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, camera);
        assertFalse(opened().contains(UVC));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(opened().contains(UVC));
    }

    @Test
    public void connectWaitsOnlyUntilLocationSettingsReturn() {
        setLocation(false);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        UsbDevice camera = plugIn("/dev/bus/usb/001/006", "Scope Camera", 239, 2);
        startApp();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, camera);
        assertFalse(opened().contains(UVC));
        // Returning from settings releases the connect, even with result code 0 and location still
        // off.
        shadowOf(activity).receiveResult(settings.intent, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(opened().contains(UVC));
    }
}
