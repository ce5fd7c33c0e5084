package cn.com.jalrenia.batterysaver.screen.junkclean.util;

import cn.com.jalrenia.batterysaver.screen.junkclean.bean.StorageSize;

public class FormatUtil {

    /**
     * Bytes in the largest unit (B, KB, MB, GB; steps of 1024) that keeps the value at 1 or
     * more, rounded to two decimals: 1536 gives 1.5 KB, 0 gives 0.0 B.
     */
    public static StorageSize convertStorageSize(long bytes) {
        String[] suffixes = {"B", "KB", "MB", "GB"};
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < suffixes.length - 1) {
            value /= 1024;
            unit++;
        }
        StorageSize storageSize = new StorageSize();
        storageSize.value = Math.round(value * 100) / 100f;
        storageSize.suffix = suffixes[unit];
        return storageSize;
    }
}
