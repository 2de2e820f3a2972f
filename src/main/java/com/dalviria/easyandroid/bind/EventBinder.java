/*
 * Wires annotated target methods to view listener setters through dynamic proxies. bindEvent reads
 * the EventBase meta-annotation of an event annotation to learn the listener interface, its setter
 * name and the callback name. It then builds a proxy backed by a ListenerHandler that forwards
 * that callback to the target method. Proxies are cached per view reference and listener type in
 * one shared static TwoKeyMap, so a second annotated method of the same target, bound to another
 * callback of the same interface on the same view, is added to the existing handler instead of
 * replacing it.
 */
package com.dalviria.easyandroid.bind;

import android.support.v4.util.ArrayMap;
import android.view.View;

import com.dalviria.easyandroid.bind.annotation.event.EventBase;
import com.dalviria.easyandroid.utils.LogUtils;

import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 事件绑定.
 */
public class EventBinder {

    private EventBinder() {
    }

    /**
     * Shared by every binding and not pruned here; holds the proxy most recently installed for
     * each pair of view reference and listener interface.
     */
    private static final TwoKeyMap<ViewRef, Class<?>, Object> cache = new TwoKeyMap<ViewRef, Class<?>, Object>();

    /**
     * A view the finder does not return is skipped silently; any other failure, such as an
     * annotation type without EventBase or a view class without the named setter, is logged and
     * the binding skipped.
     */
    public static void bindEvent(ViewFinder finder, ViewRef viewRef, Annotation anno, Object target, Method method) {

        try {
            View view = finder.findView(viewRef);
            if (view != null) {
                boolean sameTarget = false;
                Class<?> annClzz = anno.annotationType();
                EventBase eb = annClzz.getAnnotation(EventBase.class);
                Class<?> listenerType = eb.listenerType();
                String listenerSetter = eb.listenerSetter();
                String methodName = eb.methodName();
                // Example: two methods of one target bound to two callbacks of one listener
                // interface end up in a single handler, and the second setter call reinstalls that
                // same proxy on the view.
                Object listener = cache.get(viewRef, listenerType);
                if (listener != null) {
                    ListenerHandler listenHandler = (ListenerHandler) Proxy.getInvocationHandler(listener);
                    // Compared with equals; a handler whose target has already been collected
                    // returns null here, so it counts as a different target.
                    sameTarget = target.equals(listenHandler.getTarget());
                    if (sameTarget) {
                        listenHandler.addMethod(methodName, method);
                    }
                } else {
                    sameTarget = false;
                }

                // With no cached proxy, or one for a different target, a fresh handler and proxy
                // replace the cache entry, so methods registered for the old target on this view
                // and interface are no longer reached.
                if (!sameTarget) {
                    ListenerHandler handler = new ListenerHandler(target);
                    handler.addMethod(methodName, method);
                    listener = Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[]{listenerType}, handler);
                    cache.put(viewRef, listenerType, listener);
                }
                // getMethod only matches public methods, inherited ones included, whose single
                // parameter type is exactly the listener interface.
                Method setListener = view.getClass().getMethod(listenerSetter, listenerType);
                setListener.invoke(view, listener);
            }
        } catch (Throwable ex) {
            LogUtils.logError(ex, ex.getMessage());
        }

    }


    /**
     * Routes each proxy call by callback name alone, so overloads sharing a name reach the same
     * bound method, whose parameters must accept the callback's arguments.
     */
    public static class ListenerHandler implements InvocationHandler {

        /**
         * Held weakly so a bound listener does not keep the target alive; once the target is
         * collected, every callback but a default method returns null (false or 0 for a primitive
         * result).
         */
        private WeakReference<Object> target;
        private final ArrayMap<String, Method> methodsByName = new ArrayMap<String, Method>(1);

        public ListenerHandler(Object target) {
            this.target = new WeakReference<Object>(target);
        }

        /**
         * Keyed by callback name; adding a second method under the same name replaces the first.
         */
        public void addMethod(String name, Method method) {
            methodsByName.put(name, method);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object tar = target.get();
            if (tar != null) {
                String methodName = method.getName();
                Method m = methodsByName.get(methodName);
                if (m != null) {
                    return m.invoke(tar, args);
                }
            }
            // An unbound default method answers as the interface does (View.OnLongClickListener's
            // onLongClickUseDefaultHapticFeedback returns a boolean); invokeDefault is Java 16+.
            if (method.isDefault()) {
                return InvocationHandler.class.getMethod("invokeDefault", Object.class, Method.class, Object[].class)
                        .invoke(null, proxy, method, args);
            }
            // The proxy's own equals and hashCode go by identity; any other primitive result answers
            // its zero value (false, 0), as a null cannot be unboxed.
            if (method.getDeclaringClass() == Object.class && !method.getName().equals("toString")) {
                return method.getName().equals("equals") ? proxy == args[0] : System.identityHashCode(proxy);
            }
            // Array.newInstance gives a one-element array of the primitive type whose element
            // holds that type's default, so an unbound boolean callback such as onTouch answers
            // false and an int one answers 0.
            if (method.getReturnType().isPrimitive() && method.getReturnType() != void.class) {
                return Array.get(Array.newInstance(method.getReturnType(), 1), 0);
            }
            // Reached for void callbacks, unbound callbacks with a reference result, and an
            // unbound toString.
            return null;
        }

        public Object getTarget() {
            return target.get();
        }

        /**
         * Only the target changes; methods already added stay bound and are then invoked on the
         * new object.
         */
        public void setTarget(Object target) {
            this.target = new WeakReference<Object>(target);
        }
    }
}
