/*
 * Makes no assertions. It resolves the package's launcher activity and builds it under
 * Robolectric, with DeviceStandIn given the version and power from system properties. It then
 * advances real and looper time together and prints every activity started, with the nowUseDevice
 * value at that moment.
 */
package cn.com.syretix.anyscope;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

import camera.DeviceStandIn;
import cn.com.syretix.anyscope.jieli.MainApplication;

/**
 * Starts the app under Robolectric with the device stand-in on this machine (README): the version
 * comes from device.version, the run lasts device.seconds; each screen the app opens is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() throws Exception {
        // Defaults: version EVJ_A1_V1.0 and power 80.
        DeviceStandIn.start(System.getProperty("device.version", "EVJ_A1_V1.0"), System.getProperty("device.power", "80"));
        Application app = RuntimeEnvironment.getApplication();
        // The Wi-Fi manager reports no networks in range.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        // Setting the class name makes the built activity's intent name its own component.
        launcher.setClassName(app, info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        System.out.println("started " + activity.getLocalClassName());
        long seconds = Long.getLong("device.seconds", 12);
        // seconds * 10 ticks of 100 ms, so 12 seconds gives 120 ticks; the sleep lets background
        // threads run, and idleFor runs main-thread work due in that time.
        for (long tick = 0; tick < seconds * 10; tick++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Drains every start recorded during the tick, so several screens opened together are
            // all printed.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("opened " + next.getComponent().getShortClassName()
                        + " nowUseDevice=" + MainApplication.getApplication().nowUseDevice);
            }
        }
    }
}
