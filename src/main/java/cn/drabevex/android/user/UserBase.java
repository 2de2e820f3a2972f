/*
 * Read-only user record with userId, token, masterId, profile details, lpwd and redMoney. No
 * setters exist, so outside code cannot change a filled record without reflection. gender defaults
 * to 0 and redMoney to 0.0 when absent.
 */
package cn.drabevex.android.user;

import java.io.Serializable;

// 用户
public class UserBase implements Serializable {

    private String userId;

    private String token;

    private String masterId;

    private String nickName;

    private String avatar;

    private int gender;

    private String phone;

    private String signature;

    private String lpwd;

    private double redMoney;

    public UserBase() {
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public String getMasterId() {
        return masterId;
    }

    public String getNickName() {
        return nickName;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getGender() {
        return gender;
    }

    public String getPhone() {
        return phone;
    }

    public String getSignature() {
        return signature;
    }

    public String getLpwd() {
        return lpwd;
    }

    public double getRedMoney() {
        return redMoney;
    }
}
