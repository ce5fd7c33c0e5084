/*
 * Checks the read and write external-storage permissions together and, when either is missing,
 * asks for both in one request from an activity.
 */
package cn.com.jalrenia.batterysaver.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtil {

    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * True when the storage permissions are held. Otherwise asks for them, when context is an
     * activity, and answers false.
     */
    public static boolean checkStoragePermission(Context context) {
        for (String permission : STORAGE_PERMISSIONS) {
            // Stops at the first missing permission; the request always names both, and its result
            // comes back to the activity's onRequestPermissionsResult with request code 1.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                if (context instanceof Activity) {
                    ActivityCompat.requestPermissions((Activity) context, STORAGE_PERMISSIONS, 1);
                }
                return false;
            }
        }
        return true;
    }
}
