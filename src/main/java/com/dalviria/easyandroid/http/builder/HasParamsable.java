/*
 * Lets a builder take parameters as a whole map or one pair at a time.
 */
package com.dalviria.easyandroid.http.builder;

import android.support.v4.util.ArrayMap;

public interface HasParamsable
{
	OkHttpRequestBuilder params(ArrayMap<String, String> params);
	OkHttpRequestBuilder addParams(String key, String val);
}
