/*
 * Meta-annotation for event annotations, naming the listener interface, the setter method that
 * installs it and the callback method name. It is kept at runtime for reflection.
 */
package com.dalviria.easyandroid.bind.annotation.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记事件注解. 被标记的注解需要有value()(view id数组), 可选parentId().
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE)
public @interface EventBase {
    Class<?> listenerType();

    String listenerSetter();

    String methodName();
}
