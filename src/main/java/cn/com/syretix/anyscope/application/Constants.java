/*
 * Collects shared constants: numeric device type codes, the device's network endpoint and ports, a
 * command send interval, a Wi-Fi scan prefix and a preferences name.
 */
package cn.com.syretix.anyscope.application;

public class Constants {
    /**
     * Device codes here are distinct consecutive values from 0x01 to 0x0C, so a new model would
     * take 0x0D to stay unique.
     */
    public static final int DEVICE_JIELI_W1 = 0x01;
    public static final int DEVICE_UVC = 0x02;
    public static final int DEVICE_JIANRONG_NORMAL = 0x03;
    public static final int DEVICE_JIANRONG_SENSOR = 0x04;
    public static final int DEVICE_JIANRONG_Y1 = 0x05;
    public static final int DEVICE_BOTONG_A3PRO = 0x06;
    public static final int DEVICE_BOTONG_A1SE = 0x07;
    public static final int DEVICE_BOTONG_A5PRO = 0x08;
    public static final int DEVICE_JIANRONG_A2PRO = 0x09;
    public static final int DEVICE_BOTONG_Y5 = 0x0A;
    public static final int DEVICE_BOTONG_Y5VPN = 0x0B;
    public static final int DEVICE_BOTONG_Y5XJ = 0x0C;
    /** The device's address; the system property device.address points it elsewhere, such as this machine. */
    public static final String SERVER_ADDRESS = System.getProperty("device.address", "192.168.1.1");
    /**
     * Written out in full, so unlike SERVER_ADDRESS it ignores the device.address property.
     */
    public static final String RTSP_ADDRESS = "rtsp://192.168.1.1:7070/webcam";
    public static final int SERVER_PORT = 7070;
    public static final int SERVER_PORT_ANYWII = 554;
    public static final int SEND_COMMAND_INTERVAL = 40;
    public static final String SCAN_WIFI_PREFIX = "AnyScope";
    public static final String PREFS_NAME = "Prefs";
}
