/*
 * Read-only coupon record: amount, startFee, and the effective start and end times as text. With
 * no setters, values arrive only through reflection or deserialization; otherwise they stay 0.0 or
 * null.
 */
package cn.drabevex.android.alimama;

import java.io.Serializable;

// 联盟优惠券
public class AliMamaUnionCoupon implements Serializable {

    private double amount;

    private double startFee;

    private String effectiveStartTime;

    private String effectiveEndTime;

    public AliMamaUnionCoupon() {
    }

    public double getAmount() {
        return amount;
    }

    public double getStartFee() {
        return startFee;
    }

    public String getEffectiveStartTime() {
        return effectiveStartTime;
    }

    public String getEffectiveEndTime() {
        return effectiveEndTime;
    }
}
