/*
 * Injects views, resources and preferences into annotated fields of a target and hooks its
 * annotated methods up as event listeners. Each public bind overload wraps the view, activity or
 * preference source in a ViewFinder and calls bindTarget. bindTarget sets the content view from
 * BindContentView, then fills fields, then binds events through EventBinder. Only members declared
 * by the target's own class are scanned, not those of its superclasses, and a failure on one
 * member is logged without stopping the rest.
 */
package com.dalviria.easyandroid.bind;

import android.app.Activity;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.View;

import com.dalviria.easyandroid.bind.annotation.Bind;
import com.dalviria.easyandroid.bind.annotation.BindContentView;
import com.dalviria.easyandroid.bind.annotation.BindPreference;
import com.dalviria.easyandroid.bind.annotation.BindRes;
import com.dalviria.easyandroid.bind.annotation.event.EventBase;
import com.dalviria.easyandroid.utils.LogUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 视图绑定.
 */
public class ViewBinder {

    private ViewBinder() {
    }

    /**
     * 绑定view.
     * @param view view
     */
    public static void bind(View view) {
        bindTarget(view, new ViewFinder(view));
    }

    /**
     * 绑定activity.
     * @param activity activity
     */
    public static void bind(Activity activity) {
        bindTarget(activity, new ViewFinder(activity));
    }

    public static void bind(PreferenceActivity activity) {
        bindTarget(activity, new ViewFinder(activity));
    }

    /**
     * 绑定view.
     * @param target 绑定的对象.
     * @param view view
     */
    public static void bind(Object target, View view) {
        bindTarget(target, new ViewFinder(view));
    }

    /**
     * 绑定Activity.
     * @param target 绑定的对象.
     * @param activity activity
     */
    public static void bind(Object target, Activity activity) {
        bindTarget(target, new ViewFinder(activity));
    }

    public static void bind(Object target, PreferenceGroup group) {
        bindTarget(target, new ViewFinder(group));
    }

    public static void bind(Object target, PreferenceActivity activity) {
        bindTarget(target, new ViewFinder(activity));
    }

    /**
     * target must be non-null, as getClass is called on it before any try block.
     */
    private static void bindTarget(Object target, ViewFinder finder) {

        Class<?> clazz = target.getClass();

        // 1. 设置contentview
        BindContentView contentView = clazz.getAnnotation(BindContentView.class);
        // Runs first so the layout is in place before fields and events look views up; a target
        // with no public setContentView(int), such as a plain View, only logs the error.
        if (contentView != null) {
            try {
                Method method = clazz.getMethod("setContentView", int.class);
                method.invoke(target, contentView.value());
            } catch (Throwable ex) {
                LogUtils.logError(ex, ex.getMessage());
            }
        }
        // 2. 绑定属性
        Field[] fields = clazz.getDeclaredFields();
        if (fields != null && fields.length > 0) {
            View view;
            for (Field field : fields) {
                // Bind, BindRes and BindPreference are tried in that order and the first one
                // present wins; any others on the same field are ignored.
                Bind bind = field.getAnnotation(Bind.class);
                if (bind != null) {
                    try {
                        view = finder.findView(bind.value(), bind.parentId());
                        // A lookup that returns null leaves the field's current value untouched;
                        // the same holds for resources and preferences below.
                        if (view != null) {
                            field.setAccessible(true);
                            field.set(target, view);
                        }
                    } catch (Throwable ex) {
                        LogUtils.logError(ex, ex.getMessage());
                    }
                    continue;
                }

                BindRes res = field.getAnnotation(BindRes.class);
                if (res != null) {
                    try {
                        // Resources resolve against the finder's context, and an id below 1 yields
                        // null from ResourceLoader.
                        Object value = ResourceLoader.loadResource(res.type(), finder.getContext(), res.id());
                        if (value != null) {
                            field.setAccessible(true);
                            field.set(target, value);
                        }
                    } catch (Throwable ex) {
                        LogUtils.logError(ex, ex.getMessage());
                    }
                    continue;
                }
                BindPreference preference = field.getAnnotation(BindPreference.class);
                if (preference != null) {
                    try {
                        Preference pf = finder.findPreference(preference.value());
                        if (pf != null) {
                            field.setAccessible(true);
                            field.set(target, pf);
                        }
                    } catch (Throwable ex) {
                        LogUtils.logError(ex, ex.getMessage());
                    }
                    continue;
                }
            }

        }
        // 3. 绑定事件
        Method[] methods = clazz.getDeclaredMethods();
        if (methods != null && methods.length > 0) {
            for (Method method : methods) {
                Annotation[] annotations = method.getDeclaredAnnotations();
                if (annotations != null && annotations.length > 0) {
                    for (Annotation annotation : annotations) {
                        Class<?> annClzz = annotation.annotationType();
                        // Any annotation whose own type carries EventBase counts as an event
                        // annotation; one method may carry several, each bound separately.
                        if (annClzz.getAnnotation(EventBase.class) != null) {
                            // Lets private handler methods be invoked later through the listener
                            // proxy.
                            method.setAccessible(true);
                            try {
                                Method aMethod = annClzz.getDeclaredMethod("value");
                                // parentId is optional on an event annotation; without it every
                                // view gets parent id 0.
                                Method pMethod = null;
                                try {
                                    pMethod = annClzz.getDeclaredMethod("parentId");
                                } catch (Throwable ignored) {
                                }

                                Object vIds = aMethod.invoke(annotation);
                                Object pIds = (pMethod != null ? pMethod.invoke(annotation) : null);
                                int pLength = pIds == null ? 0 : Array.getLength(pIds);
                                int length = Array.getLength(vIds);
                                // Pairs ids by index: value {a, b} with parentId {p} binds a under
                                // p and b with parent id 0. Reflection reads the arrays because
                                // their element types are not fixed here.
                                for (int i = 0; i < length; i++) {
                                    ViewRef ref = new ViewRef();
                                    ref.id = Array.get(vIds, i);
                                    ref.parentId = pLength > i ? (int) Array.get(pIds, i) : 0;
                                    // Called once per id, so one method can handle the same event
                                    // on several views.
                                    EventBinder.bindEvent(finder, ref, annotation, target, method);
                                }
                            } catch (Throwable ex) {
                                LogUtils.logError(ex, ex.getMessage());
                            }
                        }
                    }
                }
            }
        }
    }
}
