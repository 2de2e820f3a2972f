/*
 * Runtime-retained field annotation that names the view id to bind, optionally within a parent
 * view.
 */
package com.dalviria.easyandroid.bind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 绑定view, parentId不为0时在该父view中查找.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Bind {
    int value();

    /**
     * The default of 0 means no parent limit, which matches the parentId > 0 test in ViewFinder.
     */
    int parentId() default 0;
}
