package cn.com.jalrenia.batterysaver.model.entity;

import java.io.Serializable;

/**
 * A package that is never stopped.
 */
public class WhiteListEntity implements Serializable {

    private Integer id;
    private String packageName;

    public WhiteListEntity(Integer id, String packageName) {
        this.id = id;
        this.packageName = packageName;
    }

    public Integer getId() {
        return id;
    }

    public String getPackageName() {
        return packageName;
    }
}
