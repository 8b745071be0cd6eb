package com.fenlavan.app.identifynew;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Keeps the entry activity and hands permission results on to a PermissionGrant.
 */
public class PermissionUtils {

    private static Activity mainActivity;

    public interface PermissionGrant {
        void onPermissionGranted(int requestCode);
    }

    public static void setMainActivity(Activity activity) {
        mainActivity = activity;
    }

    /**
     * Tells the listener the request code only when every permission of the result was granted.
     */
    public static void requestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                int[] grantResults, PermissionGrant permissionGrant) {
        if (grantResults.length == 0) {
            return;
        }
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        permissionGrant.onPermissionGranted(requestCode);
    }
}
