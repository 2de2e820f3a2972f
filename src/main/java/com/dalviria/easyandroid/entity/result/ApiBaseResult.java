/*
 * Plain response holder for a status code and a message, with public fields.
 */
package com.dalviria.easyandroid.entity.result;

public class ApiBaseResult {
    public int code;
    public String message;

    public ApiBaseResult(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
