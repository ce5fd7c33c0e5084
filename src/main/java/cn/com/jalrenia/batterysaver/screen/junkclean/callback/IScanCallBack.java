package cn.com.jalrenia.batterysaver.screen.junkclean.callback;

import cn.com.jalrenia.batterysaver.screen.junkclean.bean.JunkChild;

import java.util.List;

/**
 * Progress of a cache scan: bytes as they are found, then the rows it built.
 */
public interface IScanCallBack {
    void onBegin();

    void onProgress(long size);

    void onFinish(List<JunkChild> children);

    void onCancel();
}
