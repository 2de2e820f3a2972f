/*
 * Builds the POST request for one level of the area list: the shared base parameters plus the
 * parent id. Callers subscribe to it themselves.
 */
package cn.drabevex.android.choosearea;

import android.support.v4.util.ArrayMap;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.helper.ExtrasUtils;
import com.dalviria.easyandroid.http.EasyHttp;
import com.dalviria.easyandroid.http.EasyHttpPost;

/**
 * 请求地区列表
 */
public class AreaListApi {
	public static EasyHttpPost requestAreas(EasyActivity mActivity,int parentId){
		ArrayMap<String,String> parms = ExtrasUtils.getBaseParams(mActivity);
		// Zero or negative ids become "0", so -5 sends "0" and 37 sends "37". The cache time
		// passed below is 60*60*24 = 86400.
		parms.put("parentId",parentId>0?(""+parentId):"0");

		return EasyHttp.post(mActivity).url("/api/common/arealist").params(parms)
				.cacheTime(60*60*24);
	}

}
