package cn.com.jalrenia.batterysaver.model.entity;

import android.content.pm.ApplicationInfo;

/**
 * An installed launchable app: its label, its ApplicationInfo (icon source), the pid of its
 * running process (0 when not running), its CPU time in milliseconds and its share of the CPU
 * time of all listed apps in percent.
 */
public class PackageInfoEntity {

    private ApplicationInfo applicationInfo;
    private String name;
    private String packageName;
    private int processId;
    private long cpuTime;
    private float cpuPercent;

    public PackageInfoEntity(ApplicationInfo applicationInfo, String name, String packageName, int processId, long cpuTime) {
        this.applicationInfo = applicationInfo;
        this.name = name;
        this.packageName = packageName;
        this.processId = processId;
        this.cpuTime = cpuTime;
    }

    public ApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getProcessId() {
        return processId;
    }

    public long getCpuTime() {
        return cpuTime;
    }

    public float getCpuPercent() {
        return cpuPercent;
    }

    public void setCpuPercent(float cpuPercent) {
        this.cpuPercent = cpuPercent;
    }
}
