/*
 * Base for Robolectric tests that start the app through its launcher entry and then watch it from
 * outside. Each test begins with an empty Wi-Fi scan list. It may set scan results and the GPS
 * provider state before startApp, then reads the shared controller and activity, which closeApp
 * tears down. waitFor and settle pump the main looper while the app's own threads and sockets work
 * in real time. opened drains the record of started screens, so each call sees only screens
 * started since the one before.
 */
package cn.com.syretix.anyscope;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.com.syretix.anyscope.activities.ScanActivity;
import cn.com.syretix.anyscope.jieli.MainApplication;

/** Starts ScanActivity as the launcher does, and waits for what its threads and the device do. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScanTestSupport {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    protected ActivityController<ScanActivity> controller;
    protected ScanActivity activity;

    /**
     * Runs before each test, so the app starts with no networks in range unless the test sets some
     * before startApp.
     */
    @Before
    public void emptyAir() {
        setScanResults();
    }

    protected ScanActivity startApp() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // resolveActivity finds the activity the manifest marks MAIN/LAUNCHER, and setClassName
        // makes the intent explicit with that name. If no such activity is declared,
        // resolveActivity returns null and this line throws.
        launcher.setClassName(app, app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
        // setup() drives the activity through create, start, post-create, resume and visible, so
        // its onCreate work has begun before the test goes on.
        controller = Robolectric.buildActivity(ScanActivity.class, launcher).setup();
        activity = controller.get();
        return activity;
    }

    @After
    public void closeApp() {
        if (controller != null) {
            // controller stays null in a test that never called startApp, so there is nothing to
            // close.
            controller.pause().stop().destroy();
        }
    }

    protected void setLocation(boolean on) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    protected void setScanResults(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            results.add(result);
        }
        shadowOf(wifi).setScanResults(results);
    }

    protected int device() {
        return MainApplication.getApplication().nowUseDevice;
    }

    /** Runs the main looper (advancing its clock by advanceMillis once) until the condition holds. */
    protected void waitFor(long advanceMillis, BooleanSupplier condition) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(advanceMillis));
        boolean met = condition.getAsBoolean();
        // Only the first idleFor moves the looper's clock. Each later pass waits 25 ms of real
        // time and runs whatever is due, for up to 400 passes, about 10 seconds, before the
        // assertion fails.
        for (int i = 0; i < 400 && !met; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            met = condition.getAsBoolean();
        }
        assertTrue("condition not met in time", met);
    }

    /** Lets background replies arrive for a while without advancing the main looper's clock. */
    protected void settle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The screens opened since the last call, by class name. */
    protected List<String> opened() {
        List<String> names = new ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            // An implicit intent has no component, so its action is listed instead, for example a
            // settings screen opened by action.
            names.add(next.getComponent() == null ? next.getAction() : next.getComponent().getClassName());
        }
        return names;
    }
}
