package cn.com.jalrenia.batterysaver.screen.junkclean.bean;

/**
 * A file or folder found by a scan. Only its path is read, so the size passed in is not kept.
 */
public class CommonPathSize {
    private final String filePath;

    public CommonPathSize(String path, long size) {
        this.filePath = path;
    }

    public String getFilePath() {
        return filePath;
    }
}
