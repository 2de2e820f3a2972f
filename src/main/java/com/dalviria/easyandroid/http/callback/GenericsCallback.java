/*
 * Turns a response body into the type argument of a concrete subclass. The body is read as a
 * string; for String it is returned as is, and any other type goes to the serializator's
 * transform.
 */
package com.dalviria.easyandroid.http.callback;

import com.dalviria.easyandroid.utils.LogUtils;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Response;

/**
 * desc：泛型回调
 */
public abstract class GenericsCallback<T> extends Callback<T> {

    IGenericsSerializator mGenericsSerializator;

    public GenericsCallback(IGenericsSerializator serializator) {
        this.mGenericsSerializator = serializator;
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        LogUtils.logError(e, e.getMessage());
    }

    @Override
    public T parseNetworkResponse(Response response, int id) throws IOException {
        String string = response.body() != null ? response.body().string() : "";
        // The type comes from the subclass declaration, so instances must be subclasses that fix
        // T, such as an anonymous GenericsCallback<User>. A raw subclass has no ParameterizedType
        // superclass, and this cast then throws.
        ParameterizedType superclass = (ParameterizedType) getClass().getGenericSuperclass();
        Type type = superclass.getActualTypeArguments()[0];
        //String ==> String
        if (type == String.class)
        {
            return (T) (string);

        }
        //String ==> response
        else
        {

            return (T) mGenericsSerializator.transform(string, (Class) type);
        }
    }
}
