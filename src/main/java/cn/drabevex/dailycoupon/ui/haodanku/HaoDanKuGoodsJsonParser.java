/*
 * Turns a list of goods JSON objects into HaoDanKuGoods entries, one per object and in the same
 * order. Each field is read only when its key is present, and a missing key falls back to an empty
 * string, zero or the current time. Some fields are fixed defaults rather than values read from
 * the JSON. Second-based timestamps become formatted date strings, and the coupon URL's query
 * supplies an optional activity id.
 */
package cn.drabevex.dailycoupon.ui.haodanku;

import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.dalviria.easyandroid.helper.ExtrasUtils;
import com.dalviria.easyandroid.util.json.JsonUtils;
import com.dalviria.easyandroid.helper.text.TextCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

public class HaoDanKuGoodsJsonParser {
    public static List<HaoDanKuGoods> parseGoodsList(final List<JsonObject> jsonObjectList){
        List<HaoDanKuGoods> goodsList = new ArrayList<>();
        // A null input list skips the loop, so the result is an empty list rather than null.
        for (int i = 0; jsonObjectList != null && i < jsonObjectList.size(); i++) {
            JsonObject jsonObject = jsonObjectList.get(i);
            HaoDanKuGoods haoDanKuGoods = new HaoDanKuGoods();

            // An array value becomes the image list as given. Any other value is read as one
            // string and wrapped in a one-element list. Without the key, no image list is set.
            if (jsonObject.has("itempic")) {
                if (jsonObject.get("itempic").isJsonArray()) {
                    haoDanKuGoods.setImg(JsonUtils.fromJsonList(jsonObject.get("itempic"), String.class));
                } else {
                    String itemPic = JsonUtils.fromJson(jsonObject.get("itempic"), String.class);
                    List<String> img = new ArrayList<>();
                    img.add(itemPic);
                    haoDanKuGoods.setImg(img);
                }
            }

            // These values are not read from the JSON. The end time is always the current time
            // plus 100 days, in DateTime's default string form.
            haoDanKuGoods.setIsHot(0);
            haoDanKuGoods.setState(1);
            haoDanKuGoods.setGoodsEndTime(new DateTime().plusDays(100).toString());
            haoDanKuGoods.setItemId(jsonObject.has("itemid") ? jsonObject.get("itemid").getAsString() : "");
            haoDanKuGoods.setShopId(jsonObject.has("shopid") && !jsonObject.get("shopid").isJsonNull() ? jsonObject.get("shopid").getAsString() : "");
            haoDanKuGoods.setShopName(jsonObject.has("shopname") && !jsonObject.get("shopname").isJsonNull() ? jsonObject.get("shopname").getAsString() : "");
            String itemMarketType = jsonObject.has("shoptype") ? jsonObject.get("shoptype").getAsString() : "";
            // Only "B" and "C" map to the two market labels; any other shop type, or a missing
            // one, gives an empty string.
            haoDanKuGoods.setItemMarketType(TextUtils.equals(itemMarketType, "B") ? "天猫" : TextUtils.equals(itemMarketType, "C") ? "淘宝" : "");
            haoDanKuGoods.setGoodsName(jsonObject.has("itemtitle") ? jsonObject.get("itemtitle").getAsString() : "");
            haoDanKuGoods.setSalePrice(jsonObject.has("itemprice") ? jsonObject.get("itemprice").getAsDouble() : 0d);
            haoDanKuGoods.setSaleQty(jsonObject.has("itemsale") && !jsonObject.get("itemsale").isJsonNull() ? jsonObject.get("itemsale").getAsInt() : 0);
            haoDanKuGoods.setCouponValue(jsonObject.has("couponmoney") && !jsonObject.get("couponmoney").isJsonNull() ? jsonObject.get("couponmoney").getAsDouble() : 0d);
            if (jsonObject.has("couponexplain") && !jsonObject.get("couponexplain").isJsonNull()) {
                // Keeps only the number between the two fixed characters. For example, a text
                // containing 满99元 gives a condition of 99. When nothing matches, no condition is
                // set.
                Pattern pattern = Pattern.compile("满([0-9.]+)元");
                Matcher matcher = pattern.matcher(jsonObject.get("couponexplain").getAsString());
                if (matcher.find()) {
                    haoDanKuGoods.setCouponCondition(Double.parseDouble(matcher.group().replace("满", "").replace("元", "")));
                }
            }
            // Start and end times arrive in seconds and are multiplied by 1000 for DateTime's
            // milliseconds, then formatted as yyyy-MM-dd HH:mm:ss.
            haoDanKuGoods.setCouponStartTime(jsonObject.has("couponstarttime") && !jsonObject.get("couponstarttime").isJsonNull() ? new DateTime(jsonObject.get("couponstarttime").getAsLong() * 1000).toString("yyyy-MM-dd HH:mm:ss") : "");
            haoDanKuGoods.setCouponEndTime(jsonObject.has("couponendtime") && !jsonObject.get("couponendtime").isJsonNull() ? new DateTime(jsonObject.get("couponendtime").getAsLong() * 1000).toString("yyyy-MM-dd HH:mm:ss") : "");
            haoDanKuGoods.setCouponUrl(jsonObject.has("couponurl") && !jsonObject.get("couponurl").isJsonNull() ? jsonObject.get("couponurl").getAsString() : "");

            if (!TextUtils.isEmpty(haoDanKuGoods.getCouponUrl())) {
                SimpleArrayMap<String, String> params;
                // Only the text after the first "?" is parsed as query arguments. With no "?", an
                // empty map is used, so no activity id is set. For example,
                // "...?activityId=abc&x=1" gives "abc".
                if (!haoDanKuGoods.getCouponUrl().contains("?")) {
                    params = new ArrayMap<String, String>();
                } else {
                    params = ExtrasUtils.parseArgs(haoDanKuGoods.getCouponUrl().substring(haoDanKuGoods.getCouponUrl().indexOf("?") + 1));
                }
                if (params.containsKey("activityId"))
                    haoDanKuGoods.setCouponActivityId(params.get("activityId"));
            }
            haoDanKuGoods.setFanLiPercent(jsonObject.has("tkrates") && !jsonObject.get("tkrates").isJsonNull() ? jsonObject.get("tkrates").getAsDouble() : 0d);
            // add_time is in seconds. When it is missing, the current time is used, so the entry
            // always has a creation time.
            haoDanKuGoods.setCreateAt(new DateTime(jsonObject.has("add_time") ? jsonObject.get("add_time").getAsLong() * 1000 : System.currentTimeMillis()).toString("yyyy-MM-dd HH:mm:ss"));
            haoDanKuGoods.setShareTimes(jsonObject.has("share_times") ? jsonObject.get("share_times").getAsString() : "");
            // The copy content is passed through TextCodec.convert twice, with toString between
            // the two calls.
            haoDanKuGoods.setCopyContent(jsonObject.has("copy_content") ? TextCodec.convert(TextCodec.convert(jsonObject.get("copy_content").getAsString()).toString()) : "");
            haoDanKuGoods.setVideoUrl(jsonObject.has("dy_video_url") ? jsonObject.get("dy_video_url").getAsString() : "");

            goodsList.add(haoDanKuGoods);
        }
        return goodsList;
    }
}
