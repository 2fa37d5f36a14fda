package cn.com.syretix.anyscope.jieli;

import android.app.Application;

public class MainApplication extends Application {
    private static MainApplication application;

    /** The chosen device type: 255 for none yet, 2 for a USB camera, 3 to 12 for Wi-Fi devices. */
    public int nowUseDevice = 255;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
    }

    public static MainApplication getApplication() {
        return application;
    }
}
