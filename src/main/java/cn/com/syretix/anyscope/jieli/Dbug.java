/*
 * Passes error messages with their tag to Android's Log.e.
 */
package cn.com.syretix.anyscope.jieli;

import android.util.Log;

public class Dbug {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
