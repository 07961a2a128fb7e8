/*
 * Supplies the process's Application object, caching it in a public static field that callers may
 * also set directly. When the field is empty, getApplication reads the application from the
 * framework's current ActivityThread by reflection and stores it, and any lookup failure surfaces
 * as a NullPointerException.
 */
package com.volcengine.util;

import android.annotation.SuppressLint;
import android.app.Application;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ApplicationUtils {

    /**
     * Public and writable; once it is non-null, getApplication returns it at once and skips
     * reflection entirely.
     */
    public static Application sApplication;

    @SuppressLint("PrivateApi")
    public static Application getApplication() {
        if (sApplication != null) return sApplication;
        Application application = null;
        try {
            // Resolve the application from the current ActivityThread via reflection.
            Class<?> atClass = Class.forName("android.app.ActivityThread");
            Method currentActivityThreadMethod = atClass.getMethod("currentActivityThread");
            Object at = currentActivityThreadMethod.invoke(null);
            Method getApplicationMethod = atClass.getMethod("getApplication");
            application = (Application) getApplicationMethod.invoke(at);
            if (application == null) {
                throw new NullPointerException("u should init first");
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
            e.printStackTrace();
            throw new NullPointerException("u should init first");
        }
        if (sApplication == null || application.getClass() != sApplication.getClass()) {
            sApplication = application;
        }
        return application;
    }
}
