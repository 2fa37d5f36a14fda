package cn.com.syretix.anyscope.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import cn.com.syretix.anyscope.R;

/** Opened when the scan gives up: no device was found, and how to connect one. Back scans again. */
public class DeviceSelectActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        ((TextView) findViewById(R.id.info)).setText(R.string.no_device);
    }
}
