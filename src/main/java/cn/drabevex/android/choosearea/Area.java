/*
 * Read-only area entry with a numeric id and a name; an absent id stays 0.
 */
package cn.drabevex.android.choosearea;

import java.io.Serializable;

// 地区
public class Area implements Serializable {

    private int id;

    private String areaname;

    public Area() {
    }

    public int getId() {
        return id;
    }

    public String getAreaname() {
        return areaname;
    }
}
