package cn.com.jalrenia.batterysaver.model.entity;

/**
 * A package that is never stopped.
 */
public class WhiteListEntity {

    private String packageName;

    public WhiteListEntity(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
