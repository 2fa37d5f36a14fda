/*
 * Tests how the scan screen finds the device's Wi-Fi network: through the current connection, a
 * saved SSID or a scan result, or, failing all of these, by opening device selection. It reads the
 * shadow WifiManager's configured networks and the app's saved SSID to see what was joined. It
 * uses DeviceStandIn's GETINFO counter to see when the app talked to the device after the location
 * dialog or settings screen.
 */
package cn.com.syretix.anyscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import camera.DeviceStandIn;
import cn.com.syretix.anyscope.activities.DeviceSelectActivity;

public class WifiScanTest extends ScanTestSupport {
    private boolean joined(String ssid) {
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            // Configured networks hold the SSID wrapped in double quotes, so the bare name is
            // quoted before comparing.
            if (config.SSID.equals("\"" + ssid + "\"")) {
                return true;
            }
        }
        return false;
    }

    private String saved() {
        return cn.com.syretix.anyscope.application.Settings.getInstance(app).getParameterForWifiSsid();
    }

    @Test
    public void connectedDeviceNetworkCountsAsFound() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("AnyScope_01");
        shadowOf(wifi).setConnectionInfo(info);
        setScanResults("AnyScope_02");
        startApp();
        // isFindWifi is a private field read by reflection. It turns true because the current
        // connection already is a device network, and the test expects no network to be configured
        // and the saved SSID to stay "none".
        waitFor(0, () -> ReflectionHelpers.getField(activity, "isFindWifi"));
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertEquals("none", saved());
    }

    @Test
    public void savedNetworkIsJoinedFirst() throws Exception {
        // The saved SSID is joined even though the scan offers a different device network, and
        // only that one network is configured.
        cn.com.syretix.anyscope.application.Settings.getInstance(app).saveParameterForWifiSsid("AnyScope_77");
        setScanResults("AnyScope_02");
        startApp();
        waitFor(0, () -> joined("AnyScope_77"));
        assertEquals(1, wifi.getConfiguredNetworks().size());
    }

    @Test
    public void scannedDeviceNetworkIsJoinedAndSaved() throws Exception {
        // Only the middle scan result has the device network's form, and it must be both joined
        // and saved.
        setScanResults("Home", "AnyScope_05", "Office");
        startApp();
        waitFor(0, () -> joined("AnyScope_05") && saved().equals("AnyScope_05"));
    }

    @Test
    public void noDeviceNetworkInTwoRoundsOpensDeviceSelect() throws Exception {
        setScanResults("Home");
        startApp();
        boolean found = false;
        // Polls in real time for up to 70 seconds, because the scan rounds run on the app's own
        // timing, not on the looper's clock.
        for (int second = 0; second < 70 && !found; second++) {
            Thread.sleep(1000);
            found = opened().contains(DeviceSelectActivity.class.getName());
        }
        assertTrue(found);
    }

    @Test
    public void locationOffDialogDeclinedPolls() throws Exception {
        // Starts the loopback listener on Constants.SERVER_PORT so the app's GETINFO request can
        // be counted. If it is already listening, start only sets the new replies.
        DeviceStandIn.start("ZZZZZZ", "80");
        setLocation(false);
        // The counter is static and keeps counts from earlier tests, so only the rise from this
        // value is checked.
        int before = DeviceStandIn.requests.get();
        startApp();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.ScanActivityLocationNote), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining the dialog leads to exactly one GETINFO request and the no-permission toast.
        waitFor(0, () -> DeviceStandIn.requests.get() == before + 1);
        assertEquals(app.getString(R.string.ScanActivityNoPermision), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationSettingsReturnScansOnlyWhenOn() throws Exception {
        DeviceStandIn.start("ZZZZZZ", "80");
        setLocation(false);
        setScanResults("AnyScope_09");
        startApp();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(0x1104, settings.requestCode);

        int before = DeviceStandIn.requests.get();
        // On the first return location is still off. The test expects one GETINFO request and the
        // toast, and after two real seconds still no network joined.
        shadowOf(activity).receiveResult(settings.intent, 0, null);
        waitFor(0, () -> DeviceStandIn.requests.get() == before + 1);
        assertEquals(app.getString(R.string.ScanActivityNoPermision), ShadowToast.getTextOfLatestToast());
        settle(2000);
        assertTrue(wifi.getConfiguredNetworks().isEmpty());

        // Once location is on, the same return starts a scan that joins the device network found
        // in it.
        setLocation(true);
        shadowOf(activity).receiveResult(settings.intent, 0, null);
        waitFor(0, () -> joined("AnyScope_09"));
    }
}
