package cn.com.syretix.anyscope.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import cn.com.syretix.anyscope.R;

/** How to connect a camera by Wi-Fi or by USB. */
public class HelpInfoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        ((TextView) findViewById(R.id.info)).setText(R.string.help_text);
    }
}
