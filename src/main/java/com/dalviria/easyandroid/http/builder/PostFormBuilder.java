/*
 * Collects the parts of a form POST and hands them to PostFormRequest on build(). Params are form
 * fields and each addFile() adds one file part.
 */
package com.dalviria.easyandroid.http.builder;

import android.support.v4.util.ArrayMap;

import com.dalviria.easyandroid.http.request.PostFormRequest;
import com.dalviria.easyandroid.http.request.RequestCall;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A form POST. With a file added it is sent as multipart, otherwise url-encoded.
 */
public class PostFormBuilder extends OkHttpRequestBuilder<PostFormBuilder>
{
    /**
     * Starts empty, which build() sends as url-encoded.
     */
    private List<FileInput> files = new ArrayList<>();

    @Override
    public RequestCall build()
    {
        // The builder's own list is passed on; files added after build() would reach the request
        // too.
        return new PostFormRequest(url, tag, params, headers, files, id).build();
    }

    public PostFormBuilder params(ArrayMap<String, String> params)
    {
        this.params = params;
        return this;
    }

    public PostFormBuilder addFile(String name, String filename, File file)
    {
        // Files are kept in call order and the same name may repeat.
        files.add(new FileInput(name, filename, file));
        return this;
    }

    /**
     * One file part: key is the form field name, filename goes in the part header and sets the
     * content type.
     */
    public static class FileInput
    {
        public String key;
        public String filename;
        public File file;

        public FileInput(String key, String filename, File file)
        {
            this.key = key;
            this.filename = filename;
            this.file = file;
        }
    }
}
