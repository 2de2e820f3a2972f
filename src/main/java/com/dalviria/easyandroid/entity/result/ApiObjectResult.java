/*
 * Response holder that adds one T payload and an untyped extra value to the code and message.
 */
package com.dalviria.easyandroid.entity.result;

public class ApiObjectResult<T> {
    public int code;
    public String message;
    public T data;
    public Object extra;

    public ApiObjectResult(int code, String message, T data, Object extra) {
        this.code = code;
        this.message = message;
        this.data = data;
        this.extra = extra;
    }
}
