package cn.com.jalrenia.batterysaver.screen.junkclean.bean;

/**
 * A file or folder found by a scan, with the bytes it counted for.
 */
public class CommonPathSize {
    private final String filePath;
    private final long size;

    public CommonPathSize(String path, long size) {
        this.filePath = path;
        this.size = size;
    }

    public String getFilePath() {
        return filePath;
    }
}
