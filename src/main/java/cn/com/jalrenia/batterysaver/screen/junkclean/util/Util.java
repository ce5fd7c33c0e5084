/*
 * Two static checks on platform state: whether an active network is connected, and whether the
 * usage-stats app op is allowed for this app's uid and package.
 */
package cn.com.jalrenia.batterysaver.screen.junkclean.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;

public class Util {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no default network, so that case answers
        // false before isConnected is read.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True when the user has given this app usage access (Settings, usage access).
     */
    public static boolean hasUsagePermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        // Any other mode, MODE_DEFAULT included, answers false.
        return mode == AppOpsManager.MODE_ALLOWED;
    }
}
