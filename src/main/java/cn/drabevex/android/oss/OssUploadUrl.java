/*
 * Upload target returned by the server: uploadUrl is the address the file is PUT to, and fileUrl
 * is the address returned for the stored file.
 */
package cn.drabevex.android.oss;

import java.io.Serializable;

// 上传地址
public class OssUploadUrl implements Serializable {

    private String uploadUrl;

    private String fileUrl;

    public OssUploadUrl() {
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public String getFileUrl() {
        return fileUrl;
    }
}
