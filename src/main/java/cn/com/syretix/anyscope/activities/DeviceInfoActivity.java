package cn.com.syretix.anyscope.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import cn.com.syretix.anyscope.R;
import cn.com.syretix.anyscope.jieli.MainApplication;
import cn.com.syretix.anyscope.other.PowerManage;

/** The screen of a found Wi-Fi device: its type and the power value it reported. */
public class DeviceInfoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        ((TextView) findViewById(R.id.info)).setText(getString(R.string.device_info,
                MainApplication.getApplication().nowUseDevice, PowerManage.getPowerMange().getPowerValue()));
    }
}
