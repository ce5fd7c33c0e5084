package cn.com.jalrenia.batterysaver.screen.junkclean.rx;

import cn.com.jalrenia.batterysaver.screen.junkclean.bean.CommonPathSize;
import cn.com.jalrenia.batterysaver.screen.junkclean.bean.JunkChild;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;

/**
 * Deletes the paths of one row on the io scheduler. Files are deleted; a folder is emptied, and
 * removed too when removeFolders is set (the ad-spam rows), while app cache folders stay.
 */
public class DeleteFile {
    private final JunkChild junkChild;
    private final boolean removeFolders;

    public DeleteFile(JunkChild junkChild, boolean removeFolders) {
        this.junkChild = junkChild;
        this.removeFolders = removeFolders;
    }

    public void startDelete() {
        Schedulers.io().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                for (CommonPathSize path : junkChild.getAppCachePath()) {
                    delete(new File(path.getFilePath()), removeFolders);
                }
            }
        });
    }

    /**
     * Deletes a file, or the contents of a folder and, when deleteFolder is set, the folder.
     */
    static void delete(File file, boolean deleteFolder) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                delete(child, true);
            }
            if (!deleteFolder) {
                return;
            }
        }
        file.delete();
    }
}
