/*
 * Business item attached to a post: type, id, title, image, a free-form extra JSON object, and
 * type/action/args strings. bizExtra is a Gson JsonObject, so readers look up its keys themselves
 * and must allow for keys that are absent.
 */
package cn.drabevex.android.circle.biz;

import com.google.gson.JsonObject;

import java.io.Serializable;

// 帖子关联的业务信息（商品）
public class BizInfo implements Serializable {

    private String bizType;

    private String bizId;

    private String bizTitle;

    private String bizImg;

    private JsonObject bizExtra;

    private String type;

    private String action;

    private String args;

    public BizInfo() {
    }

    public String getBizType() {
        return bizType;
    }

    /**
     * bizType and bizId are the only settable fields, so code can build an item by hand with these
     * two.
     */
    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public String getBizTitle() {
        return bizTitle;
    }

    public String getBizImg() {
        return bizImg;
    }

    public JsonObject getBizExtra() {
        return bizExtra;
    }

    public String getType() {
        return type;
    }

    public String getAction() {
        return action;
    }

    public String getArgs() {
        return args;
    }
}
