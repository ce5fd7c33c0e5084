package cn.com.jalrenia.batterysaver.screen.junkclean.callback;

/**
 * Progress of the used-RAM scan: bytes as they are found, then the end.
 */
public interface IBackgroundScanCallBack {
    void onBegin();

    void onProgress(long size);

    void onFinish(boolean finished);

    void onCancel();
}
