package cn.com.syretix.anyscope.activities;

/** The screen of a found device of the newer kinds; it shows what DeviceInfoActivity shows. */
public class DeviceInfoNewActivity extends DeviceInfoActivity {
}
