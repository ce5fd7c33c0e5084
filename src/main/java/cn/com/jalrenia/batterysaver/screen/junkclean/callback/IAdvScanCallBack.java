package cn.com.jalrenia.batterysaver.screen.junkclean.callback;

import cn.com.jalrenia.batterysaver.screen.junkclean.bean.JunkChild;

import java.util.List;

/**
 * Progress of the ad-spam and obsolete-APK walk of external storage.
 */
public interface IAdvScanCallBack {
    void onBegin();

    void onCancel();

    void onFinish(List<JunkChild> adSpam, List<JunkChild> obsoleteApk);

    void onProgressShowPath(String path);

    void onProgressAdSpam(long size);

    void onProgressObsoleteAPK(long size);
}
