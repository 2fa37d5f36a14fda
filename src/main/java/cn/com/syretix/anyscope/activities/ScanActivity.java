/*
 * Finds and identifies a camera device reached over Wi-Fi or USB, then opens the matching control
 * or info screen. On create it wires the drawer, the socket callback, a network broadcast receiver
 * and a USB monitor. It then either asks for location to be switched on or starts a background
 * loop that every ten seconds checks, joins or scans for a Wi-Fi network whose SSID contains
 * Constants.SCAN_WIFI_PREFIX, and falls back to DeviceSelectActivity after repeated misses.
 * Alongside, connectDevice polls with asyncSocket.getInfo() every five seconds, and the socket
 * callback didGetInformation and the UDP version callback pass version strings to parsers. The
 * parsers classify each string by prefix into MainApplication's nowUseDevice and open
 * DeviceInfoActivity or DeviceInfoNewActivity. The flags isInfront, reqPermission and isFindWifi
 * are shared by the UI thread, lifecycle callbacks, the receiver and the scan thread, and they
 * gate most of these steps.
 */
package cn.com.syretix.anyscope.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.com.syretix.anyscope.R;
import cn.com.syretix.anyscope.application.Constants;
import cn.com.syretix.anyscope.application.Settings;
import cn.com.syretix.anyscope.easyphoto.EasyPhotos;
import cn.com.syretix.anyscope.jieli.ClientManager;
import cn.com.syretix.anyscope.jieli.Dbug;
import cn.com.syretix.anyscope.jieli.MainApplication;
import cn.com.syretix.anyscope.jieli.WifiHelper;
import cn.com.syretix.anyscope.other.PowerManage;
import cn.com.syretix.anyscope.widget.bwsocket.BWSocket;
import cn.com.syretix.anyscope.widget.bwsocket.UdpTaskCenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.USBMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements BWSocket.BWSocketCallback so the shared BWSocket reports back to this screen; of its
 * callbacks, only didGetInformation acts on what it receives.
 */
public class ScanActivity extends AppCompatActivity implements BWSocket.BWSocketCallback {
    /**
     * Set to this in onCreate and read through getScanActivityInstance; nothing here clears it, so
     * it keeps the most recently created instance.
     */
    private static ScanActivity scanActivityInstance;

    private LinearLayout mScanningLayOut,mScanfailedLayOut;

    private ScanActivityNetworkConnectChangedReceiver networkRec;
    /**
     * Background loop created by startScanThread; onDestroy interrupts it so a sleeping loop wakes
     * and ends.
     */
    private Thread DeviceScanthread;

    /**
     * True from the moment reqLocation shows the location dialog until endPermissionRequest runs;
     * while set, onResume, the network receiver and onConnect hold back connecting or opening the
     * UVC screen.
     */
    private boolean reqPermission = false;
    private boolean isJianrongDevice = false;
    private String tag = "ScanActivity";
    public WifiHelper mWifiHelper=null;

    private Boolean isDebug = false;

    private boolean isNewDevice = false;
    /**
     * Shared with the scan thread. Set true by onResume (unless the drawer is open), by gaining
     * window focus and by closing the drawer; set false by onPause, losing focus, opening the
     * drawer and startDeviceSelect. While false the scan loop idles and connectDevice only
     * reschedules itself.
     */
    private boolean isInfront = false;
    private boolean isDrawerOpened = false;
    /**
     * True once the phone is on, or has been told to join, a network whose SSID contains the
     * prefix; it raises the scan loop's limit from 3 to 8 rounds and is cleared when connectivity
     * drops.
     */
    private boolean isFindWifi = false;
    private boolean stopScanThread = false;
    private boolean isGoUvc = false;

    private List<ScanResult> mWifiList = new ArrayList<>();
    /**
     * Holds at most one entry, because scanWifiInfo stops at the first matching SSID.
     */
    private List<ScanResult> mNeedWifiList = new ArrayList<>();

    private boolean androidQNeedScan;
    private long androidQStartScantime;

    private BWSocket asyncSocket = null;
    /**
     * Created on the UI thread in onCreate, so autoPlayRunnable and every delayed connectDevice
     * run on the UI thread.
     */
    private Handler autoPlayHandler;

    private MainApplication mApplication;
    /**
     * Created at the end of onCreate, registered in onStart and unregistered in onDestroy.
     */
    private USBMonitor mUSBMonitor;

    /**
     * Returns the attached USB devices matching the first filter in R.xml.device_filter, or null
     * when the monitor does not exist yet or no filter list is loaded.
     */
    public List<UsbDevice> getUsbDeviceList() {
        List<DeviceFilter> deviceFilters = DeviceFilter.getDeviceFilters(getApplicationContext(), R.xml.device_filter);
        if (mUSBMonitor != null && deviceFilters != null)
            return mUSBMonitor.getDeviceList(deviceFilters.get(0));
        else
            return null;
    }
    /**
     * Asks for CAMERA at runtime only on API 26 and above and only when it is not yet granted.
     * Request code 1 is not told apart in onRequestPermissionsResult, so this answer also ends any
     * pending location request and triggers connectDevice.
     */
    private void reqCamera()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ) {
            boolean has=ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            if(!has)
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        1);
            }
        }

    }

    /**
     * Receives USB events from mUSBMonitor: attach leads to the camera and USB permission
     * requests, and connect leads to the UVC control screen.
     */
    private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener
            = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(UsbDevice device) {
            Toast.makeText(ScanActivity.this, R.string.uvc_usb_attach, Toast.LENGTH_SHORT).show();
            // Any exception here, including one from a null or empty device list, is caught and
            // dropped, so the attach then shows only the toast.
            try {
                reqCamera();
                // Requests USB access for the first device matching the filter.
                mUSBMonitor.requestPermission(getUsbDeviceList().get(0));
            }
            catch (Exception e)
            {

            }

        }

        @Override
        public void onDettach(UsbDevice device) {
            Toast.makeText(ScanActivity.this, R.string.uvc_usb_detach, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
            // reqPermission is true while the location dialog or settings screen is in use. In
            // that case the UVC screen is deferred through isGoUvc, and endPermissionRequest opens
            // it once the dialog is answered, settings return or a permission result arrives.
            MainApplication.getApplication().nowUseDevice = Constants.DEVICE_UVC;
            if(reqPermission ==false)
            {
                MainApplication.getApplication().nowUseDevice = Constants.DEVICE_UVC;
                Intent intent = new Intent(ScanActivity.this, ControlPanelActivityuvc.class);
                startActivity(intent);
            }
            else
            {
                // 权限请求结束后再进入 UVC 页面
                isGoUvc = true;
            }

        }

        @Override
        public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {

        }

        @Override
        public void onCancel(final UsbDevice device) {

        }

    };

    private View.OnClickListener mclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            }
        }
    };

    /**
     * The order matters. The socket callback and handler must exist before reqLocation, which may
     * call delayScan and asyncSocket.getInfo(). The receiver registered in initAction can call
     * connectDevice, which needs autoPlayHandler. mUSBMonitor is created here, before onStart
     * registers it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan);
        mApplication = MainApplication.getApplication();

        asyncSocket = BWSocket.getInstance();
        asyncSocket.setCallback(this);
        autoPlayHandler = new Handler();
        initScanActivityGif();
        initScanActivitySlideBar();
        initScanActivityView();

        reqLocation();
        initAction();
        scanActivityInstance = this;
        mUSBMonitor = new USBMonitor(this, mOnDeviceConnectListener);
    }

    /**
     * Returns null before the first onCreate, and the latest created instance after it.
     */
    public static ScanActivity getScanActivityInstance() {
        return scanActivityInstance;
    }

    /**
     * Opening the drawer clears isInfront, so the scan loop and connection polling pause, and
     * closing it sets the flag back. isDrawerOpened lets onResume keep them paused while the
     * drawer stays open.
     */
    private void initScanActivitySlideBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        NavigationView navigationView = findViewById(R.id.navigation_view);
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View view, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(@NonNull View view) {
                Log.e(tag, "onDrawerOpened");
                isInfront = false;
                isDrawerOpened=true;
            }

            @Override
            public void onDrawerClosed(@NonNull View view) {
                Log.e(tag, "onDrawerClosed");
                isInfront = true;
                isDrawerOpened=false;
            }

            @Override
            public void onDrawerStateChanged(int i) {

            }
        });
        setSupportActionBar(toolbar);
        // The two zero arguments are the open and close accessibility string ids; syncState
        // matches the toggle to the drawer's current state before the menu icon replaces its
        // indicator.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, 0, 0);
        toggle.syncState();
        toolbar.setNavigationIcon(R.mipmap.menu);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                Intent intent;
                switch (menuItem.getItemId()) {
                    case R.id.nav_help:
                        intent = new Intent(ScanActivity.this, HelpInfoActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.nav_photo:
                        // Opens the album picker with videos included and a selection limit of
                        // 9999; its result comes back with request code 101, which
                        // onActivityResult here does not act on.
                        EasyPhotos.createAlbum(ScanActivity.this, false, GlideEngine.getInstance())//参数说明：上下文，是否返回池化过的uri，图片加载引擎
                                .setVideo(true)
                                .setCount(9999)
                                .start(101);
                        break;
                    case R.id.nav_version:
                        intent = new Intent(ScanActivity.this, VersionActivity.class);
                        startActivity(intent);
                        break;
                    default:
                        break;

                }

                // Returning false leaves the tapped item unselected in the navigation menu; each
                // entry only opens another screen.
                return false;
            }
        });
    }

    //gif 加载
    private void initScanActivityGif() {

        // RESOURCE disk caching keeps the decoded animation, so later loads of the same mipmap
        // skip decoding it again.
        RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE);
        Glide.with(this).load(R.mipmap.scanning).apply(requestOptions).into(((ImageView) findViewById(R.id.ivGif)));

    }

    private void initScanActivityView() {
        mScanningLayOut = findViewById(R.id.scanning);
        mScanfailedLayOut = findViewById(R.id.scanningfailed);
        mScanfailedLayOut.setVisibility(View.GONE);
    }
    public void savePerMissonRefused(){
        Log.e("arsen","timetest"+System.currentTimeMillis());
        Settings.getInstance(this).saveParameterPermissionRefused(true);
        Settings.getInstance(this).saveParameterPermissionRefusedmills(System.currentTimeMillis());
    }
    //权限获取回调
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Any permission answer, whatever its request code or result, ends the pending request and
        // restarts connection polling.
        endPermissionRequest();
        connectDevice(Device_IP);
    }

    /** Ends the request that reqPermission marks and opens the UVC screen that onConnect deferred. */
    private void endPermissionRequest() {
        reqPermission = false;
        if(isGoUvc)
        {
            isGoUvc = false;
            Intent uvcintent=new Intent(this, ControlPanelActivityuvc.class);
            startActivity(uvcintent);
        }
    }

    private void reqWrite() {
        if (Settings.getInstance(this).getParameterIsPermissionRefused()) {
            boolean has0 = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (!has0) {
                long currentMills = System.currentTimeMillis();
                long refuseMils = Settings.getInstance(this).getParameterIsPermissionMills();

                if ((currentMills - refuseMils) < 24 * 60 * 60 * 1000) { //24小时内不获取
                    warnningtoast("请去设置中允许定位权限以便搜索设备");
                    return;
                }
                Settings.getInstance(this).saveParameterPermissionRefused(false);
            }
        }
        XXPermissions.with(this)
                .permission(Permission.ACCESS_FINE_LOCATION)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (!all) {
                            savePerMissonRefused();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        if (never) {
                            savePerMissonRefused();
                            warnningtoast("被永久拒绝授权，请手动授予");
                        } else {
                            warnningtoast("获取权限失败");
                            savePerMissonRefused();
                        }
                    }
                });
    }

    private void reqWifi() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        boolean has = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED;
        if (!has) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_WIFI_STATE}, 1);

        }

    }

    /**
     * Sends a first device-info request at once, then starts the scan loop 1.5 s later from a
     * Timer thread; startScanThread then creates the loop's own thread.
     */
    private void delayScan() {
        asyncSocket.getInfo();

        TimerTask task = new TimerTask() {
            public void run() {
                startScanThread();
            }
        };
        Timer timer = new Timer();
        timer.schedule(task, 1500);
    }


    /**
     * Only the GPS provider is tested. When it is on, scanning starts through delayScan. Otherwise
     * reqPermission is raised and the dialog decides. The settings button returns through
     * onActivityResult with 0x1104. Cancelling ends the request and starts only connection
     * polling, with no scan thread.
     */
    private void reqLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean isOPen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (isOPen) {
            delayScan();
        } else {
            reqPermission = true;
            new AlertDialog.Builder(this).setTitle("")
                    .setMessage(R.string.ScanActivityLocationNote)
                    .setPositiveButton(R.string.message_box_positive_title, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // 0x1104 is the code onActivityResult matches to recheck the GPS
                            // provider once the settings screen closes.
                            startActivityForResult(intent, 0x1104);
                        }
                    })
                    .setNegativeButton(R.string.message_box_negative_title, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            warnningtoast(R.string.ScanActivityNoPermision);
                            endPermissionRequest();
                            connectDevice(Device_IP);
                        }
                    }).show();
        }
    }

    private void initAction() {
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkRec = new ScanActivityNetworkConnectChangedReceiver();
        registerReceiver(networkRec, filter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Only the return from location settings is handled; the album result with code 101 passes
        // through.
        if (requestCode == 0x1104) {
            boolean isOPen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // Android calls onActivityResult before onResume, so clearing reqPermission here lets
            // the coming onResume start connection polling in both branches.
            endPermissionRequest();
            if (isOPen) {
                // Starts the scan loop directly, without delayScan's initial getInfo and 1.5 s
                // wait.
                startScanThread();

            } else {
                warnningtoast(R.string.ScanActivityNoPermision);
                connectDevice(Device_IP);
            }

        }
    }

    /**
     * Each round ends with a 10 s sleep, so a streak of 3 misses takes about 30 s and a streak of
     * 8 rounds with a found network about 80 s.
     */
    private void startScanThread() {
        showtoast("准备找wifi");
        //扫描相关线程
        DeviceScanthread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Worked example with no matching network. Rounds 1 to 3 call scanWifiInfo(2),
                // which may try the saved SSID. At tick 3 retryTimes drops to 1 and tick resets.
                // Rounds 4 to 6 call scanWifiInfo(1), which skips the saved SSID and scans. At
                // tick 3 retryTimes reaches 0, DeviceSelectActivity opens and both counters reset.
                int tick = 0;
                int retryTimes = 2; //30秒内，退出当前
                try {
                    while (!stopScanThread) {

                        if (!isInfront) //activity 不在最前台时暂停扫描，降低系统消耗。
                        {
                            // Resetting tick restarts the current streak after a pause, while
                            // retryTimes keeps its value.
                            Thread.sleep(500);
                            tick = 0;
                            continue;
                        }
                        // Only a true flag is rechecked; if the phone has left the device network,
                        // the flag drops back so the 3-round limit applies again.
                        if (isFindWifi) //重新确认当前连接的是否为设备 wifi
                        {
                            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                            Log.e("arsen", "2connected" + wifiInfo.getSSID() + "tick =" + tick);

                            if (wifiInfo.getSSID().indexOf(Constants.SCAN_WIFI_PREFIX) != -1) {
                                Log.e("arsen", "2isFindWifi" + wifiInfo.getSSID());
                                isFindWifi = true;
                            } else {
                                isFindWifi = false;
                            }

                        }
                        scanWifiInfo(retryTimes);
                        tick++;
                        if ((tick >= 3 && (isFindWifi == false))
                                || (tick >= 8 && (isFindWifi == true))
                        ) {
                            if ((--retryTimes) == 0) {
                                if (isFindWifi) {
                                    warnningtoast("没有找到wifi，重新搜寻一下");
                                }
                                // startDeviceSelect clears isInfront, so the loop idles until this
                                // screen is back in front.
                                startDeviceSelect();
                                // 重新开始计数
                                tick = 0;
                                retryTimes = 2;
                                continue;
                            } else {

                                Log.e("arsen", "close wifi and rescan");
                                showtoast("没有找到wifi，重新搜寻一下");
                                tick = 0;
                            }

                        }
                        // onDestroy sets stopScanThread and interrupts the thread, so the loop
                        // ends at its next check or during either sleep through
                        // InterruptedException.
                        Thread.sleep(10000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        DeviceScanthread.start();
    }

    private void startDeviceSelect() {
        isInfront = false;
        Intent intent = new Intent(ScanActivity.this, DeviceSelectActivity.class);
        startActivity(intent);
    }

    /**
     * Does one step per call: it confirms the current network, or joins the saved SSID, or scans
     * and joins the first match. The SSID test is a substring search, so the quotes that
     * WifiInfo.getSSID() puts around names do not stop a match.
     */
    private void scanWifiInfo(int retryTimes) {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean isOPen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // With the GPS provider off the round does nothing, but the caller still counts it toward
        // its limit.
        if (!isOPen) {
            Log.e("arsen", "no permission");
            return;
        }
        Log.e("arsen", "isProviderEnabled");
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        Log.i("arsen", "connected" + wifiInfo.getSSID());

        if (wifiInfo.getSSID().indexOf(Constants.SCAN_WIFI_PREFIX) != -1) {
            if(isFindWifi == false)
            {
                showtoast("找到wifi，正在连接"+wifiInfo.getSSID());
            }

            Log.e("arsen", "isFindWifi" + wifiInfo.getSSID());
            isFindWifi = true;

            return;

        } else {
            String saved = Settings.getInstance(this).getParameterForWifiSsid();
            Log.e("arsen", "saved" + saved);
            // "none" is the stored value meaning no saved network. retryTimes is 2 only during the
            // first streak of rounds, so the saved network is tried then and a fresh scan takes
            // over in the second streak.
            if (!saved.equalsIgnoreCase("none") && retryTimes > 1) { //有保存的了，尝试连接上
                if(mWifiHelper==null)
                {
                    mWifiHelper = WifiHelper.getInstance(mApplication);
                }
                showtoast("有记录设备，正在连接 "+saved);
                mWifiHelper.connectWifi(mApplication, saved, null);
                return;
            } else
            {
                // startScan only asks for a new scan. getScanResults right after it returns the
                // latest results the system already holds, so a device may only appear on a later
                // round.
                wifiManager.startScan();

                mWifiList.clear();
                mNeedWifiList.clear();
                mWifiList = wifiManager.getScanResults();
                Log.e("arsen", "scan size" + mWifiList.size());

                int lenth = mWifiList.size();
                // Stops at the first SSID containing the prefix, so with several devices nearby
                // the one listed first in the scan results is joined.
                for (int i = 0; i < lenth; i++) {
                    ScanResult scanResult = mWifiList.get(i);
                    if (scanResult.SSID.indexOf(Constants.SCAN_WIFI_PREFIX) != -1) {
                        //要搜索的wifi
                        Log.e("arsen", "find scanResult.SSID." + scanResult.SSID);
                        mNeedWifiList.add(scanResult);
                        break;
                    }
                }
                if (mNeedWifiList.size() == 1) {
                    // Set as soon as the join is requested, before any connection exists; the next
                    // round's recheck clears it if the phone did not end up on that network.
                    isFindWifi = true;
                    ScanResult connectScanResult = mNeedWifiList.get(0);

                    if(mWifiHelper==null)
                    {
                        mWifiHelper = WifiHelper.getInstance(mApplication);
                    }
                    mWifiHelper.connectWifi(mApplication, connectScanResult.SSID, null);
                    showtoast(connectScanResult.SSID);
                }
            }
        }

    }

    /**
     * Debug-only messages: with isDebug false nothing is shown. Posting through runOnUiThread lets
     * the scan and timer threads call it.
     */
    private void showtoast(String rst) {
        if (!isDebug) {
            return;
        }
        this.runOnUiThread(new Runnable() {
            public void run() {
                Toast t = Toast.makeText(ScanActivity.this, rst, Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }
        });

    }

    /**
     * Always shown, centred, and posted to the UI thread so background threads can call it.
     */
    private void warnningtoast(String rst) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                Toast t = Toast.makeText(ScanActivity.this, rst, Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }
        });
    }

    /**
     * Same as the String form but takes a string resource id.
     */
    private void warnningtoast(int id) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                Toast t = Toast.makeText(ScanActivity.this, id, Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }
        });
    }




    /**
     * Classifies a version string received over UDP and needs at least four characters. "Y5XJ" is
     * tested before plain "Y5", and the Y5 branch runs only while nowUseDevice is still 255. So
     * "Y5XJ..." ends as DEVICE_BOTONG_Y5XJ and any other "Y5..." as DEVICE_BOTONG_Y5VPN. Nothing
     * here resets nowUseDevice, so whether a screen opens also depends on the value left by
     * onResume or parseVersion.
     */
    public void parseVersionUDP(String versionString) {
        if (versionString.substring(0, 4).equalsIgnoreCase("Y5XJ")) {
            MainApplication.getApplication().nowUseDevice = Constants.DEVICE_BOTONG_Y5XJ;

            isNewDevice = true;
        }


        if (versionString.substring(0, 2).equalsIgnoreCase("Y5")) {
            if (MainApplication.getApplication().nowUseDevice == 255)
            {
                MainApplication.getApplication().nowUseDevice = Constants.DEVICE_BOTONG_Y5VPN;
                isNewDevice = true;

            }

        }

        Intent intent;
        // isNewDevice is a field, so a string that matches neither prefix keeps the screen choice
        // made by an earlier classification.
        if (isNewDevice) {
            intent = new Intent(this, DeviceInfoNewActivity.class);
        } else {
            intent = new Intent(this, DeviceInfoActivity.class);
        }
        if (MainApplication.getApplication().nowUseDevice != 255) {

            Log.e("arsen", "   Version  " + versionString);
            startActivity(intent);
            return;
        }
    }


    /**
     * Registered in onResume and removed in onPause, so UDP version strings are acted on only
     * while this screen is resumed.
     */
    public void setUdpReceiveVersion() {

        UdpTaskCenter.sharedCenter().setReceiveVersion(new UdpTaskCenter.OnReceiveVersion() {

            @Override
            public void getVersion(String versionString) {
                parseVersionUDP(versionString);
            }
        });

    }

    public void removeUdpReceiveVersion() {

        UdpTaskCenter.sharedCenter().removeReceiveVersion();
    }

    /**
     * Address used both by connectDevice callers and by the UDP listen calls in parseVersion.
     */
    private String Device_IP = Constants.SERVER_ADDRESS;

    /**
     * Matches prefixes of decreasing length, 6, then 4, then 3, then 2 characters, without regard
     * to case. The first stage that moves nowUseDevice away from 255 opens a screen and returns.
     * Example: "a3pro1" fails the six-character stage, matches "a3pr", starts UDP listening and
     * the heartbeat, and opens DeviceInfoNewActivity. "a1xxxx" falls through to the two-character
     * "a1" and opens DeviceInfoActivity. Needs at least six characters.
     */
    private void parseVersion(String versionString) {
        // Returning while in the background means polling replies that arrive while another screen
        // is open do not launch a second one.
        if (!isInfront) {
            Log.e("arsen", "parseVersion background");
            return;
        }
        // Resetting to 255 first makes each stage's != 255 test reflect only matches made by this
        // call.
        MainApplication.getApplication().nowUseDevice = 255;
        Log.e("arsen", "versionString" + versionString);
        isJianrongDevice = true;
        String type1 = versionString.substring(0, 6);

        if (type1.equalsIgnoreCase("EVJ_A1") || type1.equalsIgnoreCase("EVJ_A2")) {
            MainApplication.getApplication().nowUseDevice = Constants.DEVICE_JIANRONG_SENSOR;
            isNewDevice = false;

        } else if (type1.equalsIgnoreCase("EVJ_W2")) {
            MainApplication.getApplication().nowUseDevice = Constants.DEVICE_JIANRONG_NORMAL;
            isNewDevice = false;


        }
        if (MainApplication.getApplication().nowUseDevice != 255) {

            Intent intent;
            if (isNewDevice) {
                intent = new Intent(this, DeviceInfoNewActivity.class);
            } else {
                intent = new Intent(this, DeviceInfoActivity.class);
            }

            startActivity(intent);
            return;
        }

        String type = versionString.substring(0, 4);
        if (type.equalsIgnoreCase("a1pr")) {
            MainApplication.getApplication().nowUseDevice = Constants.DEVICE_JIANRONG_SENSOR;
            isNewDevice = false;
        } else if (type.equalsIgnoreCase("a2pr")) {
            MainApplication.getApplication().nowUseDevice = Constants.DEVICE_JIANRONG_A2PRO;
            isNewDevice = false;
        } else if (type.equalsIgnoreCase("a3pr"))
        {//连接开启udp监听，获取IP 地址
            // For these models, UDP listening and the heartbeat start on Device_IP before the info
            // screen opens.
            UdpTaskCenter.sharedCenter().listen(Device_IP, 8990);
            UdpTaskCenter.sharedCenter().heartBeatTask();
            MainApplication.getApplication().nowUseDevice = Constants.DEVICE_BOTONG_A3PRO;
            isNewDevice = true;
        } else if (type.equalsIgnoreCase("a5pr") || type.equalsIgnoreCase("comm"))
        {//连接开启udp监听，获取IP 地址
            UdpTaskCenter.sharedCenter().listen(Device_IP, 8990);
            UdpTaskCenter.sharedCenter().heartBeatTask();
            MainApplication.getApplication().nowUseDevice = Constants.DEVICE_BOTONG_A5PRO;
            isNewDevice = true;
        } else if (type.equalsIgnoreCase("a1se"))
        {//连接开启udp监听，获取IP 地址
            UdpTaskCenter.sharedCenter().listen(Device_IP, 8990);
            UdpTaskCenter.sharedCenter().heartBeatTask();
            MainApplication.getApplication().nowUseDevice = Constants.DEVICE_BOTONG_A1SE;
            isNewDevice = true;
        } else if (type.equalsIgnoreCase("Y5XJ"))
        {//连接开启udp监听，获取IP 地址
            UdpTaskCenter.sharedCenter().listen(Device_IP, 8990);
            UdpTaskCenter.sharedCenter().heartBeatTask();
            MainApplication.getApplication().nowUseDevice = Constants.DEVICE_BOTONG_Y5XJ;
            isNewDevice = true;
        }
        if (MainApplication.getApplication().nowUseDevice != 255) {

            Intent intent;
            if (isNewDevice) {
                intent = new Intent(this, DeviceInfoNewActivity.class);
            } else {
                intent = new Intent(this, DeviceInfoActivity.class);
            }

            startActivity(intent);
            return;
        }
        //对于3个字母的开头
        type = versionString.substring(0, 3);
        if (type.equalsIgnoreCase("w2n")) {
            MainApplication.getApplication().nowUseDevice = Constants.DEVICE_JIANRONG_NORMAL;
            isNewDevice = true;

        } else if (type.equalsIgnoreCase("y1n")) {
            MainApplication.getApplication().nowUseDevice = Constants.DEVICE_JIANRONG_Y1;
            isNewDevice = true;
        }

        // Three-character matches always open DeviceInfoNewActivity and start only UDP listening,
        // without the heartbeat.
        if (MainApplication.getApplication().nowUseDevice != 255) {
            UdpTaskCenter.sharedCenter().listen(Device_IP, 8990);

            Intent intent = new Intent(this, DeviceInfoNewActivity.class);
            startActivity(intent);
            return;
        }

        // "w2n" and "y1n" were already taken above, so only other w2 and y1 strings reach this
        // stage, and they open DeviceInfoActivity.
        type = versionString.substring(0, 2);
        if (type.equalsIgnoreCase("w2")) {
            MainApplication.getApplication().nowUseDevice = Constants.DEVICE_JIANRONG_NORMAL;
            isNewDevice = false;
        } else if (type.equalsIgnoreCase("y1") || type.equalsIgnoreCase("BS")) {
            MainApplication.getApplication().nowUseDevice = Constants.DEVICE_JIANRONG_Y1;
            isNewDevice = false;
        } else if (type.equalsIgnoreCase("a1")) {
            MainApplication.getApplication().nowUseDevice = Constants.DEVICE_JIANRONG_SENSOR;
            isNewDevice = false;
        } else if (type.equalsIgnoreCase("a2")) {
            MainApplication.getApplication().nowUseDevice = Constants.DEVICE_JIANRONG_SENSOR;
            isNewDevice = false;
        } else if (type.equalsIgnoreCase("Y5")) {//连接开启udp监听，获取IP 地址
            UdpTaskCenter.sharedCenter().listen(Device_IP, 8990);
            UdpTaskCenter.sharedCenter().heartBeatTask();
            Log.e("arsen", "versionString" + versionString);
            // Characters 3 to 10 are parsed as a number and compared with a fixed threshold to
            // choose DEVICE_BOTONG_Y5VPN or DEVICE_BOTONG_Y5, so the string needs at least 11
            // characters. Example: "Y5_abcdefgh" yields "abcdefgh", parseInt throws, and the
            // device becomes DEVICE_BOTONG_Y5.
            String date = versionString.substring(3, 11);
            Log.e("arsen", "date" + date);
            try {
                if (Integer.parseInt(date) > 20211026) //按固件日期区分设备类型
                {
                    MainApplication.getApplication().nowUseDevice = Constants.DEVICE_BOTONG_Y5VPN;

                } else {

                    MainApplication.getApplication().nowUseDevice = Constants.DEVICE_BOTONG_Y5;
                }
            } catch (NumberFormatException e) {        //如果不能转换为int 进行后续处理
                MainApplication.getApplication().nowUseDevice = Constants.DEVICE_BOTONG_Y5;
            }
            Log.e("arsen", "device" + MainApplication.getApplication().nowUseDevice);
            isNewDevice = true;
        } else {
            // An unknown two-character prefix leaves nowUseDevice at 255, so nothing opens and
            // polling goes on.
            isNewDevice = false;
        }
        if (MainApplication.getApplication().nowUseDevice != 255) {
            if (isNewDevice) {
                Intent intent = new Intent(this, DeviceInfoNewActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, DeviceInfoActivity.class);
                startActivity(intent);
            }
        }

    }

    @Override
    public void didConnectToHost(String host, int port) {

    }

    @Override
    public void didDisconnectFromHost() {

    }

    /**
     * Only GETINFO answers are used. parseVersion runs before PowerManage receives isNewDevice, so
     * PowerManage gets the value just chosen. When parseVersion returns early in the background,
     * the previous value is passed instead.
     */
    @Override
    public void didGetInformation(HashMap<String, String> result) {
        String method = result.get("METHOD");
        if (method != null && method.compareTo("GETINFO") == 0) {

            String version = result.get("VERSION");
            if (version != null) {
                parseVersion(version);
                PowerManage.getPowerMange().setNewDevice(isNewDevice);
            }

            String power_time = result.get("POWER_TIME");
            if (power_time != null) {
                PowerManage.getPowerMange().setPowerValue(power_time);
            }
        }

    }

    /**
     * Polls the device. While in front it sends getInfo, rechecks isFindWifi and schedules itself
     * again 5 s later. While not in front it only reschedules. The cycle therefore lasts for the
     * activity's whole life, until onDestroy removes autoPlayRunnable.
     */
    public void connectDevice(String ip) {
        if (!isInfront) {

            delayConnect();
            return;
        }
        Dbug.e("arsen", "Second,, connect device IP=" + ip +
                ", isConnected=" + ClientManager.getClient().isConnected());


        asyncSocket.getInfo();


        if (isFindWifi) //重新确认当前连接的是否为设备 wifi
        {
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            Log.e("arsen", "connectDevice connected" + wifiInfo.getSSID());

            if (wifiInfo.getSSID().indexOf(Constants.SCAN_WIFI_PREFIX) != -1) {
                Log.e("arsen", "connectDevice isFindWifi" + wifiInfo.getSSID());
                isFindWifi = true;
            } else {
                isFindWifi = false;
            }

        }
        delayConnect();

    }

    // 同一个 Runnable，保证只有一个待执行的重连任务
    private final Runnable autoPlayRunnable = new Runnable() {

        @Override
        public void run() {
            connectDevice(Device_IP);
        }
    };

    void delayConnect() {
        // Removing before posting means calls from onResume, the receiver and the permission paths
        // restart the 5 s wait instead of queuing extra retries.
        autoPlayHandler.removeCallbacks(autoPlayRunnable);
        autoPlayHandler.postDelayed(autoPlayRunnable, 5000);
    }

    @Override
    protected void onStop() {
        Log.e(tag, "onStop");

        super.onStop();

    }

    @Override
    protected void onStart() {
        Log.e(tag, "onStart");
        super.onStart();
        // Registering here lets attach and connect events reach mOnDeviceConnectListener; the
        // matching unregister is in onDestroy.
        mUSBMonitor.register();

    }

    @Override
    protected void onDestroy() {

        // The flag and the interrupt end the scan loop, removing autoPlayRunnable stops connection
        // polling, and the receiver from initAction is released before the activity goes away.
        stopScanThread = true;
        if (DeviceScanthread != null) {
            DeviceScanthread.interrupt();
        }
        autoPlayHandler.removeCallbacks(autoPlayRunnable);
        unregisterReceiver(networkRec);
        mUSBMonitor.unregister();
        super.onDestroy();



    }

    @Override
    protected void onResume() {
        super.onResume();
        setUdpReceiveVersion();
        if (!isDrawerOpened) {
            isInfront = true;

        }
        // Resetting to 255 means a return from a device screen starts identification afresh. While
        // reqPermission is set, polling waits for endPermissionRequest or the dialog paths to
        // start it.
        MainApplication.getApplication().nowUseDevice = 255;
        if (!reqPermission) {

            connectDevice(Device_IP);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isInfront = false;
        removeUdpReceiveVersion();

        Log.e(tag, "pause1");

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus, as when the location dialog covers the screen, pauses scanning and polling
        // through isInfront.
        if (hasFocus) {
            Log.e(tag, "hasFocus");
            isInfront = true;
        } else {
            isInfront = false;
            Log.e(tag, "no hasFocus");
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back moves to the home screen and then ends the whole process with System.exit(0), not
        // just this activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            System.exit(0);
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void changeLanguage() {
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = new Locale("es");
        resources.updateConfiguration(configuration, displayMetrics);
    }

    /**
     * Only CONNECTIVITY_ACTION changes state here. A connected and available Wi-Fi or mobile
     * network restarts polling unless a permission request is open. Any other state clears
     * isFindWifi and disconnects the ClientManager client.
     */
    public class ScanActivityNetworkConnectChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                //这个监听wifi的打开与关闭，与wifi的连接无关
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                        break;
                }
            }
            // 这个监听wifi的连接状态即是否连上了一个有效无线路由，当上边广播的状态是WifiManager.WIFI_STATE_DISABLING，和WIFI_STATE_DISABLED的时候，根本不会接到这个广播。
            // 在上边广播接到广播是WifiManager.WIFI_STATE_ENABLED状态的同时也会接到这个广播，当然刚打开wifi肯定还没有连接到有效的无线
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != parcelableExtra) {
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    NetworkInfo.State state = networkInfo.getState();
                    boolean isConnected = state == NetworkInfo.State.CONNECTED;// 当然，这边可以更精确的确定状态
                    if (isConnected) {
                    }
                }
            }
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                NetworkInfo mNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (mNetworkInfo != null) {
                    if (NetworkInfo.State.CONNECTED == mNetworkInfo.getState() && mNetworkInfo.isAvailable()) {
                        if (mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI || mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            Log.e(tag, getConnectionType(mNetworkInfo.getType()) + "wifi connect" + "isFindWifi" + isFindWifi);
                            isJianrongDevice = true;
                            if (reqPermission == false) {
                                connectDevice(Device_IP);
                            }

                        }
                    } else {
                        Log.e(tag, getConnectionType(mNetworkInfo.getType()) + "disconnect");
                        // Clearing isFindWifi puts the scan loop back on the 3-round limit and
                        // makes its next round search again.
                        isFindWifi = false;
                        isJianrongDevice = true;
                        ClientManager.getClient().disconnect();
                    }
                }
            }
        }

        /**
         * Gives a label for the log lines above; types other than mobile and Wi-Fi give an empty
         * string.
         */
        private String getConnectionType(int type) {
            String connType = "";
            if (type == ConnectivityManager.TYPE_MOBILE) {
                connType = "3G网络数据";
            } else if (type == ConnectivityManager.TYPE_WIFI) {
                connType = "WIFI网络";
            }
            return connType;
        }

    }

}
