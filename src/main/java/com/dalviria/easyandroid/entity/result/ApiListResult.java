/*
 * Response holder that adds a list of T payloads and an untyped extra value to the code and
 * message.
 */
package com.dalviria.easyandroid.entity.result;

import java.util.List;

public class ApiListResult<T> {
    public int code;
    public String message;
    public List<T> data;
    public Object extra;

    public ApiListResult(int code, String message, List<T> data, Object extra) {
        this.code = code;
        this.message = message;
        this.data = data;
        this.extra = extra;
    }
}
