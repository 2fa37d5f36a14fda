/*
 * Drives the scan screen with DeviceStandIn set to a reply version and a power value. Checks which
 * nowUseDevice value and which screen each version selects, and that requests keep coming while no
 * version matches. Checks that a paused screen opens nothing, that polling goes on with no device,
 * that datagrams keep arriving, and that Wi-Fi broadcasts poll or drop the link. Helpers and the
 * app, controller and activity fields come from ScanTestSupport.
 */
package cn.com.syretix.anyscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

import camera.DeviceStandIn;
import cn.com.syretix.anyscope.activities.DeviceInfoActivity;
import cn.com.syretix.anyscope.activities.DeviceInfoNewActivity;
import cn.com.syretix.anyscope.activities.ScanActivity;
import cn.com.syretix.anyscope.jieli.ClientManager;

public class DeviceLinkTest extends ScanTestSupport {
    /**
     * Class names to match against the names opened() returns.
     */
    private static final String INFO = DeviceInfoActivity.class.getName();
    private static final String INFO_NEW = DeviceInfoNewActivity.class.getName();

    @Test
    public void launcherOpensScanScreen() throws Exception {
        ScanActivity scan = startApp();
        assertTrue(scan.getSupportActionBar() != null);
        assertTrue(scan.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertEquals(3, ((NavigationView) scan.findViewById(R.id.navigation_view)).getMenu().size());
        assertEquals(View.VISIBLE, scan.findViewById(R.id.scanning).getVisibility());
        assertEquals(View.GONE, scan.findViewById(R.id.scanningfailed).getVisibility());
    }

    @Test
    public void replyVersionPicksDeviceScreen() throws Exception {
        // A version that no case maps to: the value stays 255 and no screen opens.
        DeviceStandIn.start("ZZZZZZ", "80");
        int before = DeviceStandIn.requests.get();
        startApp();
        // Two requests right after start, then a third within 5000 ms, shows polling goes on while
        // no version matches.
        waitFor(0, () -> DeviceStandIn.requests.get() == before + 2);
        settle(300);
        assertEquals(255, device());
        assertTrue(opened().isEmpty());
        waitFor(5000, () -> DeviceStandIn.requests.get() == before + 3);

        // Each row holds a reply version, the nowUseDevice value it should give, and the screen
        // expected last; type 4 gets INFO, while types 3, 10, 11 and 6 get INFO_NEW.
        Object[][] cases = {{"EVJ_A1_V1", 4, INFO}, {"w2n_V3", 3, INFO_NEW}, {"Y5_20211026", 10, INFO_NEW},
                {"Y5_20220101", 11, INFO_NEW}, {"a3pr_V2", 6, INFO_NEW}};
        for (Object[] c : cases) {
            DeviceStandIn.start((String) c[0], "80");
            // Each row runs after a pause and resume of the scan screen, with the new version
            // already set.
            controller.pause().resume();
            opened();
            waitFor(0, () -> device() == (int) c[1]);
            List<String> screens = opened();
            // The row's version is the failure message.
            assertEquals(c[0].toString(), c[2], screens.get(screens.size() - 1));
        }
        int datagrams = DeviceStandIn.datagrams.get();
        // At least one more datagram within 1500 ms, longer than one 1000 ms heartbeat period.
        waitFor(1500, () -> DeviceStandIn.datagrams.get() > datagrams);
    }

    @Test
    public void powerValueShowsOnDeviceScreen() throws Exception {
        DeviceStandIn.start("EVJ_A1_V1", "75");
        startApp();
        waitFor(0, () -> device() == 4);
        Intent screen = shadowOf(app).getNextStartedActivity();
        TextView info = Robolectric.buildActivity(DeviceInfoActivity.class, screen).setup().get().findViewById(R.id.info);
        // The info text is device_info filled with nowUseDevice and the power value, here 4 and
        // 75.
        assertEquals("Device type: 4\nPower: 75", info.getText().toString());
    }

    @Test
    public void udpVersionOpensScreenOnlyWhileResumed() throws Exception {
        // This version gives 12, the highest Wi-Fi type.
        DeviceStandIn.start("Y5XJ_20220101", "80");
        startApp();
        waitFor(0, () -> device() == 12);
        controller.pause();
        opened();
        // While paused, 2500 ms pass, more than two heartbeat periods, and no screen opens.
        settle(2500);
        assertTrue(opened().isEmpty());
        controller.resume();
        // A loss of window focus while resumed still lets the screen open.
        activity.onWindowFocusChanged(false);
        opened();
        waitFor(0, () -> device() == 12 && opened().contains(INFO_NEW));
    }

    @Test
    public void pollingGoesOnWithNoDevice() throws Exception {
        DeviceStandIn.stop();
        startApp();
        // After three rounds with no device the client must still be unconnected, and a device
        // started afterwards must still be found.
        for (int i = 0; i < 3; i++) {
            settle(200);
            waitFor(5000, () -> true);
        }
        assertFalse(ClientManager.getClient().isConnected());
        DeviceStandIn.start("a1pr_V5", "80");
        // a1pr_V5 maps to 4 and the older info screen.
        waitFor(5000, () -> device() == 4 && opened().contains(INFO));
    }

    @Test
    public void connectivityBroadcastPollsOrDrops() throws Exception {
        DeviceStandIn.start("ZZZZZZ", "80");
        startApp();
        // After the first connect, a CONNECTED broadcast must bring a new request and a
        // DISCONNECTED one must close the link.
        waitFor(0, () -> ClientManager.getClient().isConnected());
        int before = DeviceStandIn.requests.get();
        app.sendBroadcast(network(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED));
        waitFor(0, () -> DeviceStandIn.requests.get() > before);
        app.sendBroadcast(network(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED));
        waitFor(0, () -> !ClientManager.getClient().isConnected());
    }

    private static Intent network(NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
        // A Wi-Fi NetworkInfo of type TYPE_WIFI, subtype 0, available, carried in the
        // CONNECTIVITY_ACTION extra.
        NetworkInfo info = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state);
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
    }
}
