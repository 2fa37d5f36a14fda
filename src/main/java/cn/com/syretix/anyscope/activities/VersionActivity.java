/*
 * Reads the versionName of the app's own package and shows it through the version_text string in
 * the shared info layout.
 */
package cn.com.syretix.anyscope.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import cn.com.syretix.anyscope.R;

/** Shows the app's version name from the package manager. */
public class VersionActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        String versionName;
        try {
            // Flags 0 asks for the basic PackageInfo, which carries versionName.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // getPackageInfo throws when the name is unknown, and "?" then fills the string so the
            // screen still shows.
            versionName = "?";
        }
        ((TextView) findViewById(R.id.info)).setText(getString(R.string.version_text, versionName));
    }
}
