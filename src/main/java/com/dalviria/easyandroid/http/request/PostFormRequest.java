/*
 * Builds the body of a form POST. With no files the params go into a url-encoded form. Otherwise a
 * multipart form holds the params as text parts followed by one part per file.
 */
package com.dalviria.easyandroid.http.request;

import com.dalviria.easyandroid.http.builder.PostFormBuilder;

import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostFormRequest extends OkHttpRequest
{
    private List<PostFormBuilder.FileInput> files;

    public PostFormRequest(String url, Object tag, Map<String, String> params, Map<String, String> headers, List<PostFormBuilder.FileInput> files, int id)
    {
        super(url, tag, params, headers, id);
        this.files = files;
    }

    @Override
    protected Request buildRequest(Request.Builder builder)
    {
        // Null and empty lists both take the url-encoded path.
        if (files == null || files.isEmpty())
        {
            FormBody.Builder body = new FormBody.Builder();
            // Null params give an empty form body.
            if (params != null)
            {
                for (Map.Entry<String, String> entry : params.entrySet())
                {
                    body.add(entry.getKey(), entry.getValue());
                }
            }
            return builder.post(body.build()).build();
        }
        // FORM sets multipart/form-data for the parts below.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (params != null)
        {
            for (Map.Entry<String, String> entry : params.entrySet())
            {
                // Text parts come before all file parts, in map order.
                body.addFormDataPart(entry.getKey(), entry.getValue());
            }
        }
        for (PostFormBuilder.FileInput fileInput : files)
        {
            // The content type is guessed from the file name, e.g. image/jpeg for "a.jpg".
            String contentType = URLConnection.getFileNameMap().getContentTypeFor(fileInput.filename);
            if (contentType == null)
            {
                // A name with no known type, e.g. "data.xyz", is sent as raw bytes.
                contentType = "application/octet-stream";
            }
            // The file is read when the body is written, not here.
            body.addFormDataPart(fileInput.key, fileInput.filename, RequestBody.create(MediaType.parse(contentType), fileInput.file));
        }
        return builder.post(body.build()).build();
    }
}
