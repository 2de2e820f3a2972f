/*
 * Converts between objects and JSON with one shared Gson instance. The list readers build a
 * runtime ArrayList<T> type from the element class, so Gson creates elements of that class and not
 * generic maps.
 */
package com.dalviria.easyandroid.util.json;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Gson读写
 */
public class JsonUtils {

    private static final Gson gson = new Gson();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    public static <T> T fromJson(JsonElement json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    public static <T> ArrayList<T> fromJsonList(String json, Class<T> clazz) {
        return gson.fromJson(json, listType(clazz));
    }

    public static <T> ArrayList<T> fromJsonList(JsonElement json, Class<T> clazz) {
        return gson.fromJson(json, listType(clazz));
    }

    private static Type listType(Class<?> clazz) {
        // E.g. a User class gives the type ArrayList<User>; a plain ArrayList.class would leave
        // Gson no element type because of erasure.
        return TypeToken.getParameterized(ArrayList.class, clazz).getType();
    }
}
