package cn.com.jalrenia.batterysaver.screen.junkclean.bean;

/**
 * The cache of one package as found by CleanService's scan.
 */
public class SysCacheItem {
    private final long cacheSize;

    public SysCacheItem(long cacheSize) {
        this.cacheSize = cacheSize;
    }

    public long getCacheSize() {
        return cacheSize;
    }
}
