/*
 * Builds POST requests for adding, updating, deleting and listing a user's addresses. Each method
 * starts from the base parameters that ExtrasUtils supplies for the activity, adds its own fields,
 * and returns the EasyHttpPost without sending it, so the caller decides how to observe the
 * response; AddressListActivity, for instance, calls observeToEasyList on the list request.
 * Endpoint URLs are read from string resources.
 */
package cn.drabevex.android.user.address;

import android.support.v4.util.ArrayMap;

import cn.drabevex.android.R;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.helper.ExtrasUtils;
import com.dalviria.easyandroid.http.EasyHttp;
import com.dalviria.easyandroid.http.EasyHttpPost;

public class AddressApi {
    /**
     * Every value is turned into text with "" + value, so addressType 1 is sent as "1", and a null
     * string argument is sent as the text null rather than being left out.
     */
    public static EasyHttpPost addAddress(EasyActivity activity, int addressType, String title, String name, String phone, String province, String city, String county, String address) {
        ArrayMap<String, String> baseParams = ExtrasUtils.getBaseParams(activity);
        baseParams.put("addressType", "" + addressType);
        baseParams.put("title", "" + title);
        baseParams.put("name", "" + name);
        baseParams.put("phone", "" + phone);
        baseParams.put("province", "" + province);
        baseParams.put("city", "" + city);
        baseParams.put("county", "" + county);
        baseParams.put("address", "" + address);
        return EasyHttp.post(activity).url(activity.getString(R.string.api_address_add)).params(baseParams);
    }

    /**
     * Identifies the record by addressId instead of addressType, so an update never sends the
     * address type.
     */
    public static EasyHttpPost updateAddress(EasyActivity activity, String addressId, String title, String name, String phone, String province, String city, String county, String address) {
        ArrayMap<String, String> baseParams = ExtrasUtils.getBaseParams(activity);
        baseParams.put("addressId", "" + addressId);
        baseParams.put("title", "" + title);
        baseParams.put("name", "" + name);
        baseParams.put("phone", "" + phone);
        baseParams.put("province", "" + province);
        baseParams.put("city", "" + city);
        baseParams.put("county", "" + county);
        baseParams.put("address", "" + address);
        return EasyHttp.post(activity).url(activity.getString(R.string.api_address_update)).params(baseParams);
    }

    public static EasyHttpPost deleteAddress(EasyActivity activity, String addressId) {
        ArrayMap<String, String> baseParams = ExtrasUtils.getBaseParams(activity);
        baseParams.put("addressId", "" + addressId);
        return EasyHttp.post(activity).url(activity.getString(R.string.api_address_delete)).params(baseParams);
    }

    /**
     * addressType is sent as the list filter; AddressListActivity passes its own addressType,
     * which is 0 when its intent carried no such extra.
     */
    public static EasyHttpPost listAddresses(EasyActivity activity, int addressType) {
        ArrayMap<String, String> baseParams = ExtrasUtils.getBaseParams(activity);
        baseParams.put("addressType", "" + addressType);
        return EasyHttp.post(activity).url(activity.getString(R.string.api_address_list)).params(baseParams);
    }
}
