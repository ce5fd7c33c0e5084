package cn.com.jalrenia.batterysaver.screen.junkclean.bean;

/**
 * A byte count in a readable unit, e.g. value 1.5 and suffix "MB".
 */
public class StorageSize {
    public float value;
    public String suffix;
}
