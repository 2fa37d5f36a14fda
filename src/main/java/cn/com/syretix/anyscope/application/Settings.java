/*
 * Wraps the app's private SharedPreferences for three values: whether a permission was refused, a
 * long saved with that refusal, and the SSID of the last device network. Each getInstance call
 * builds a new wrapper, but every wrapper reads the same preferences file. Saves use apply, which
 * updates memory at once and writes to disk in the background.
 */
package cn.com.syretix.anyscope.application;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's saved values, in the SharedPreferences named Constants.PREFS_NAME. */
public class Settings {
    private static final String PERMISSION_REFUSED = "permission_refused";
    private static final String PERMISSION_REFUSED_MILLS = "permission_refused_mills";
    private static final String WIFI_SSID = "wifi_ssid";

    private final SharedPreferences prefs;

    private Settings(Context context) {
        prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static Settings getInstance(Context context) {
        return new Settings(context);
    }

    public void saveParameterPermissionRefused(boolean refused) {
        prefs.edit().putBoolean(PERMISSION_REFUSED, refused).apply();
    }

    public boolean getParameterIsPermissionRefused() {
        // false until a refusal has been saved.
        return prefs.getBoolean(PERMISSION_REFUSED, false);
    }

    public void saveParameterPermissionRefusedmills(long mills) {
        prefs.edit().putLong(PERMISSION_REFUSED_MILLS, mills).apply();
    }

    public long getParameterIsPermissionMills() {
        // 0 until a value has been saved.
        return prefs.getLong(PERMISSION_REFUSED_MILLS, 0);
    }

    /** "none" when no device network has been saved. */
    public String getParameterForWifiSsid() {
        return prefs.getString(WIFI_SSID, "none");
    }

    public void saveParameterForWifiSsid(String ssid) {
        prefs.edit().putString(WIFI_SSID, ssid).apply();
    }
}
