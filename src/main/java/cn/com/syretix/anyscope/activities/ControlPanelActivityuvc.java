/*
 * Shows the product name of the first USB device in the scan screen's list in the info view of the
 * UVC layout. With a null or empty list, the view keeps the text from its layout.
 */
package cn.com.syretix.anyscope.activities;

import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.util.List;

import cn.com.syretix.anyscope.R;

/** The USB camera's screen: its name, above a placeholder where the camera's picture goes. */
public class ControlPanelActivityuvc extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uvc);
        List<UsbDevice> devices = ScanActivity.getScanActivityInstance().getUsbDeviceList();
        // Both checks keep get(0) from failing when no USB device was listed.
        if (devices != null && !devices.isEmpty()) {
            ((TextView) findViewById(R.id.info)).setText(devices.get(0).getProductName());
        }
    }
}
