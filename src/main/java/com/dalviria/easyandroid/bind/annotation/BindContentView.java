/*
 * Runtime-retained class annotation that carries a layout resource id, readable by reflection when
 * the screen is built.
 */
package com.dalviria.easyandroid.bind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 绑定布局.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BindContentView {
    int value();
}
