/*
 * Runtime-retained field annotation whose value is a preference key, the kind of key
 * ViewFinder.findPreference looks up.
 */
package com.dalviria.easyandroid.bind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 绑定Preference, value为key.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BindPreference {
    String value();
}
