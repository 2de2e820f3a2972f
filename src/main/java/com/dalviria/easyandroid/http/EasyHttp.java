/*
 * Static entry points that create the request and URL builders, plus the parameter pipeline the
 * builders share. getRequestFullParams copies the caller's parameters and adds a timestamp and a
 * nonce. It signs the result through getSign, and it can replace the whole map with one encrypted
 * field. The page size and the timestamp offset come from stored preferences.
 */
package com.dalviria.easyandroid.http;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.dalviria.easyandroid.R;
import com.dalviria.easyandroid.easyjni.EasyJinUtils;
import com.dalviria.easyandroid.util.PreferenceUtils;
import com.dalviria.easyandroid.util.json.JsonUtils;
import com.dalviria.easyandroid.util.encryption.HashUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class EasyHttp {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static String checkHttpStart(String url) {
        if (url != null && url.startsWith("//")) {
            return "https:" + url;
        }
        return url;
    }

    public static EasyHttpGet get(Context context) {
        return new EasyHttpGet(context);
    }

    /**
     * The value is stored as a string under page_size with default "20"; a stored value that is
     * not numeric makes Integer.parseInt throw NumberFormatException.
     */
    public static int getPageSize(Context context) {
        return Integer.parseInt(PreferenceUtils.getString(context, "page_size", "20"));
    }

    public static ArrayMap<String, String> getRequestFullParams(Context context, boolean sign, boolean timestamp, boolean nonce, boolean encryption, ArrayMap<String, String> base) {
        // Copying into a fresh map keeps the caller's map free of the timestamp, nonce and sign
        // entries added below; a null base yields only those added entries.
        ArrayMap<String, String> baseFull = new ArrayMap<>();
        for (int i = 0; base != null && i < base.size(); i++) {
            baseFull.put(base.keyAt(i), base.get(base.keyAt(i)));
        }
        if (timestamp) {
            // The stored timestamp_offset is added to the device clock in milliseconds, e.g. a
            // clock of 1000 with offset -200 gives "800".
            baseFull.put("timestamp", (System.currentTimeMillis() + Long.parseLong(PreferenceUtils.getString(context, "timestamp_offset", "0"))) + "");
        }
        if (nonce) {
            baseFull.put("nonce", RANDOM.nextDouble() + "");
        }
        if (sign) {
            // The signature is computed after timestamp and nonce are in place so the hash covers
            // them; an empty signature adds no sign key.
            String signStr = getSign(context, baseFull);
            if (!TextUtils.isEmpty(signStr)) {
                baseFull.put("sign", signStr);
            }
        }
        if (encryption) {
            ArrayMap<String, String> encrptParams = new ArrayMap<>();
            // On success the returned map holds only the encryption entry, whose value encrypts
            // the JSON of all the params, sign included.
            String aesData = EasyJinUtils.aesEncrypt(JsonUtils.toJson(baseFull));
            if (!TextUtils.isEmpty(aesData)) {
                encrptParams.put("encryption", aesData);
                return encrptParams;
            } else {
                // encryption unavailable: send plain params flagged as unencrypted and re-sign them
                baseFull.put("encryptionFlag", "0");
                String signStr = getSign(context, baseFull);
                if (!TextUtils.isEmpty(signStr)) {
                    baseFull.put("sign", signStr);
                }
            }
        }
        return baseFull;
    }

    /**
     * This removes any sign entry from the map it is given, so it changes the caller's map; a null
     * or empty map yields "". For example, {b=2, a=1} becomes "a=1&b=2&key0=…" before hashing.
     */
    public static String getSign(Context context, ArrayMap<String, String> base) {
        String sign = "";
        if (base != null) {
            if (base.containsKey("sign")) {
                base.remove("sign");
            }
            if (base.size() > 0) {
                // sorted "key=value" pairs plus the app key, joined with "&" and hashed
                List<String> keys = new ArrayList<String>(base.keySet());
                String[] key_values = new String[keys.size() + 1];
                for (int i = 0; i < key_values.length; i++) {
                    if (i == key_values.length - 1) {
                        key_values[i] = "key0=" +
                                EasyJinUtils.aesDecrypt(context.getString(R.string.key0));
                    } else {
                        key_values[i] = keys.get(i) + "=" + base.get(keys.get(i));
                    }
                }
                // The sort compares whole key=value strings, so "a=1" sorts before "ab=1" because
                // '=' comes before 'b'.
                Arrays.sort(key_values, new Comparator<String>() {
                    @Override
                    public int compare(String s1, String s2) {
                        return s1.compareTo(s2);
                    }
                });
                StringBuilder key_values_sb = new StringBuilder();
                for (int i = 0; i < key_values.length; i++) {
                    key_values_sb.append(key_values[i]).append("&");
                }
                sign = HashUtils.hashString(key_values_sb.substring(0, key_values_sb.length() - 1));
            }
        }
        return sign;
    }

    public static EasyHttpUrl getUrl(Context context, String url) {
        return new EasyHttpUrl(context, url);
    }

    public static EasyHttpPost post(Context context) {
        return new EasyHttpPost(context);
    }

    public static EasyHttpPut put(Context context) {
        return new EasyHttpPut(context);
    }
}
