/*
 * Joins a Wi-Fi network through WifiManager configuration calls and records its SSID in Settings.
 * The shared instance has no state, and getInstance ignores its context.
 */
package cn.com.syretix.anyscope.jieli;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import cn.com.syretix.anyscope.application.Settings;

public class WifiHelper {
    private static final WifiHelper wifiHelper = new WifiHelper();

    public static WifiHelper getInstance(Context context) {
        return wifiHelper;
    }

    /** Joins the network (a null password means an open one) and saves its SSID for the next start. */
    public void connectWifi(Context context, String ssid, String password) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects the SSID and key wrapped in double quotes, so ssid cam becomes
        // "cam".
        config.SSID = "\"" + ssid + "\"";
        if (password == null) {
            // KeyMgmt.NONE marks the network as open, with no key.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + password + "\"";
        }
        int networkId = wifiManager.addNetwork(config);
        // true asks the system to connect to this network and disable the others; reconnect then
        // starts the join.
        wifiManager.enableNetwork(networkId, true);
        wifiManager.reconnect();
        // The SSID is saved once the calls return, whatever their results were.
        Settings.getInstance(context).saveParameterForWifiSsid(ssid);
    }
}
