/*
 * Carries one junk-list row from the scanners to the adapter and the deleters. The two public
 * constructors fix which kind of row it is, and the private one stores every field. After
 * construction, only the checked flag can change.
 */
package cn.com.jalrenia.batterysaver.screen.junkclean.bean;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the junk list: a file-based item (app cache folders, an ad-spam file, an obsolete
 * APK) with its paths and package, or the system-cache or used-RAM summary row. Rows start
 * checked.
 */
public class JunkChild {
    private final Drawable junkIcon;
    private final String junkTitle;
    private final long junkMemory;
    private final boolean systemCache;
    private final boolean memoryCache;
    private final String packageName;
    private final List<CommonPathSize> appCachePath;
    /**
     * Changed through setChecked; DeleteFiles skips every row whose flag is false.
     */
    private boolean checked = true;

    /**
     * Summary rows get no package and an empty path list, so a loop over their paths, such as the
     * one in DeleteFile, does nothing for them.
     */
    public JunkChild(Drawable icon, String title, long size, boolean isSystemCache, boolean isMemoryCache) {
        this(icon, title, size, isSystemCache, isMemoryCache, null, new ArrayList<CommonPathSize>());
    }

    /**
     * File rows are never system-cache or RAM rows. The list passed in is stored as the same
     * object and is not copied.
     */
    public JunkChild(Drawable icon, String title, long size, String packageName, List<CommonPathSize> appCachePath) {
        this(icon, title, size, false, false, packageName, appCachePath);
    }

    private JunkChild(Drawable icon, String title, long size, boolean isSystemCache, boolean isMemoryCache,
                      String packageName, List<CommonPathSize> appCachePath) {
        this.junkIcon = icon;
        this.junkTitle = title;
        this.junkMemory = size;
        this.systemCache = isSystemCache;
        this.memoryCache = isMemoryCache;
        this.packageName = packageName;
        this.appCachePath = appCachePath;
    }

    public Drawable getJunkIcon() {
        return junkIcon;
    }

    public String getJunkTitle() {
        return junkTitle;
    }

    public long getJunkMemory() {
        return junkMemory;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isSystemCache() {
        return systemCache;
    }

    public boolean isMemoryCache() {
        return memoryCache;
    }

    public List<CommonPathSize> getAppCachePath() {
        return appCachePath;
    }

    public String getPackageName() {
        return packageName;
    }
}
