/*
 * Checks runtime permissions through the support library. One overload only reports whether a
 * given list is fully granted; the other also asks the user for the READ_EXTERNAL_STORAGE list,
 * using request code 1.
 */
package com.lanrelio.magnifying;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermittedUtil {
    public static final String[] PERMISSIONS = {
        "android.permission.READ_EXTERNAL_STORAGE"
    };

    public static boolean checkPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The context must be an Activity or the cast fails; at the first missing permission the whole
     * list is requested and false is returned.
     */
    public static boolean checkPermissions(Context context) {
        Activity activity = (Activity) context;
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, PERMISSIONS, 1);
                return false;
            }
        }
        return true;
    }
}
