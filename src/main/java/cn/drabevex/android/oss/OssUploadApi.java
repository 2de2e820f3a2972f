package cn.drabevex.android.oss;

import android.support.v4.util.ArrayMap;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.helper.ExtrasUtils;
import com.dalviria.easyandroid.http.EasyHttp;
import com.dalviria.easyandroid.http.EasyHttpPost;
import com.dalviria.easyandroid.http.EasyHttpPut;

import java.io.File;

/**
 * 文件上传：先向服务器取上传地址，再把文件PUT到该地址
 */
public class OssUploadApi {

    /**
     * pathType is "avatar", "pics" or "circle". The file name lets the server keep the extension
     * in the returned fileUrl.
     */
    public static EasyHttpPost requestUploadUrl(EasyActivity activity, String pathType, String filePath) {
        ArrayMap<String, String> params = ExtrasUtils.getBaseParams(activity);
        params.put("pathType", pathType);
        params.put("fileName", new File(filePath).getName());
        return EasyHttp.post(activity).url("/api/oss/uploadUrl").params(params);
    }

    /**
     * The file is the whole request body. An empty response means the upload succeeded.
     */
    public static EasyHttpPut uploadFile(EasyActivity activity, String uploadUrl, String filePath) {
        return EasyHttp.put(activity).url(uploadUrl).file(new File(filePath));
    }
}
