package cn.com.jalrenia.batterysaver.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import cn.com.jalrenia.batterysaver.R;

/**
 * Base of the app's fragments: the checks and settings dialogs for writing system settings, the
 * accessibility service and drawing over other apps.
 */
public abstract class BaseFragment extends Fragment {

    /** True when the app may change system settings (always below Android 6.0). */
    public boolean isWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(getContext());
        }
        return true;
    }

    /** Asks the user to let the app change system settings and opens that settings page. */
    public void showWriteSytemSettingsDialog() {
        showSettingsDialog(R.string.write_settings_title, R.string.write_settings_message,
                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getContext().getPackageName())));
    }

    /** True when one of this package's accessibility services is enabled. */
    public boolean isEnableAccessibilityService() {
        String services = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(services)) {
            return false;
        }
        String prefix = getContext().getPackageName() + "/";
        for (String service : services.split(":")) {
            if (service.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** Asks the user to enable the accessibility service and opens the accessibility settings. */
    public void showAccessibilitySettingsDialog() {
        showSettingsDialog(R.string.accessibility_title, R.string.accessibility_message,
                new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
    }

    /** A dialog whose OK opens the settings page. */
    private void showSettingsDialog(int title, int message, final Intent settings) {
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(settings);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** True when the app may draw over other apps (always below Android 6.0). */
    public boolean isSystemAlertPermissionGranted(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    /** Opens the overlay permission page for this package; the answer comes to onActivityResult. */
    public static void requestSystemAlertPermission(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
