/*
 * Read-only key/value pair from preloading. SplashActivity receives a list of these in
 * onPreloadFinish but does not read it.
 */
package cn.drabevex.android.preload;

import java.io.Serializable;

// 预加载配置项
public class Preload implements Serializable {

    private String key;

    private String value;

    public Preload() {
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
