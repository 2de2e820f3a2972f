/*
 * Read-only circle record of id, name, logo, description and hotQty. hotQty is kept as text, so
 * any numeric use needs parsing by the caller. Unset fields stay null.
 */
package cn.drabevex.android.circle;

import java.io.Serializable;

// 圈子
public class Circle implements Serializable {

    private String circleId;

    private String circleName;

    private String circleLogo;

    private String circleDesc;

    private String hotQty;

    public Circle() {
    }

    public String getCircleId() {
        return circleId;
    }

    public String getCircleName() {
        return circleName;
    }

    public String getCircleLogo() {
        return circleLogo;
    }

    public String getCircleDesc() {
        return circleDesc;
    }

    public String getHotQty() {
        return hotQty;
    }
}
