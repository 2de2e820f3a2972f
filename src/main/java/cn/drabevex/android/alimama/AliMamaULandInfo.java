/*
 * Serializable holder for one coupon-link result: coupon amount and condition, start and end times
 * as text, commission rate, and several links plus a token. The empty constructor leaves every
 * field null or 0.0 until the setters fill it. taoToken has a getter but no setter, so only
 * reflection or deserialization can give it a value.
 */
package cn.drabevex.android.alimama;

import java.io.Serializable;

// 领券链接和淘口令
public class AliMamaULandInfo implements Serializable {

    private double couponValue;

    private double couponCondition;

    /**
     * Times are kept as received text; nothing here parses or orders them.
     */
    private String couponStartTime;

    private String couponEndTime;

    private double commissionRate;

    private String ulandUrl;

    private String clickUrl;

    private String taoToken;

    private String shareUrl;

    public AliMamaULandInfo() {
    }

    public double getCouponValue() {
        return couponValue;
    }

    public void setCouponValue(double couponValue) {
        this.couponValue = couponValue;
    }

    public void setCouponCondition(double couponCondition) {
        this.couponCondition = couponCondition;
    }

    public void setCouponStartTime(String couponStartTime) {
        this.couponStartTime = couponStartTime;
    }

    public void setCouponEndTime(String couponEndTime) {
        this.couponEndTime = couponEndTime;
    }

    public void setCommissionRate(double commissionRate) {
        this.commissionRate = commissionRate;
    }

    public String getUlandUrl() {
        return ulandUrl;
    }

    public void setUlandUrl(String ulandUrl) {
        this.ulandUrl = ulandUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public String getTaoToken() {
        return taoToken;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }
}
