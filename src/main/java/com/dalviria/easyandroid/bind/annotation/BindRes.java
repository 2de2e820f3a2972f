/*
 * Runtime-retained field annotation naming a resource id and the ResType that says how to load it.
 */
package com.dalviria.easyandroid.bind.annotation;

import com.dalviria.easyandroid.bind.ResType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 绑定资源.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BindRes {
    ResType type();

    int id();
}
