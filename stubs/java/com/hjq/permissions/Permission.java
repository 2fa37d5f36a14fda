// Stand-in for the permission library's constants (not served by any registry here): only what the app calls.
package com.hjq.permissions;

public final class Permission {
    public static final String ACCESS_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";
}
