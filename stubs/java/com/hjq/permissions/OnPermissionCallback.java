// Stand-in for the permission library's callback (not served by any registry here): only what the app calls.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    /** all is true when every permission asked for was granted. */
    void onGranted(List<String> permissions, boolean all);

    /** never is true when the user chose not to be asked again. */
    void onDenied(List<String> permissions, boolean never);
}
