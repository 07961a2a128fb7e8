// Stand-in for the cloud-phone service's SDK context (com.volcengine.common.SDKContext): holds the
// app context the service was started with and hands out its services. A plain stand-in.
package com.volcengine.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.volcengine.common.innerapi.MonitorService;

import org.json.JSONObject;

import java.util.UUID;

public final class SDKContext {
    private static Context sContext;
    private static MonitorService sMonitorService;

    /** The service keeps its configuration as JSON by key; none is set here. */
    public static final class ConfigService {
        public JSONObject getConfigJson(String key) {
            return new JSONObject();
        }
    }

    private static final ConfigService CONFIG_SERVICE = new ConfigService();

    /** Loads the service's classes by name. */
    public static final class PluginService {
        public Object loadClass(String className, int type) {
            try {
                return Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot load " + className, e);
            }
        }
    }

    public static final class ExecutorsService {
        public void executeMain(Runnable runnable) {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    private static final PluginService PLUGIN_SERVICE = new PluginService();
    private static final ExecutorsService EXECUTORS_SERVICE = new ExecutorsService();
    private static final String DID = UUID.randomUUID().toString();
    private static int sHttpPolicy;
    private static boolean sDebug;

    private SDKContext() {
    }

    /** Called when the service starts (InitHelper, or a host playing it). */
    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /** Throws until the service was started. */
    public static void checkInitState() {
        if (sContext == null) {
            throw new IllegalStateException("the SDK is not prepared: call prepare(context) first");
        }
    }

    public static void setHttpPolicy(int policy) {
        sHttpPolicy = policy;
    }

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static boolean isLoggable() {
        return sDebug;
    }

    /** This device's id for the service. */
    public static String getDid() {
        return DID;
    }

    public static PluginService getPluginService() {
        return PLUGIN_SERVICE;
    }

    public static ExecutorsService getExecutorsService() {
        return EXECUTORS_SERVICE;
    }

    public static Context getContext() {
        return sContext;
    }

    public static ConfigService getConfigService() {
        return CONFIG_SERVICE;
    }

    public static synchronized MonitorService getMonitorService() {
        if (sMonitorService == null) {
            sMonitorService = new MonitorService();
        }
        return sMonitorService;
    }

    public static boolean hasPermission(String permission) {
        return hasPermission(sContext, permission);
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static String getNetworkType() {
        NetworkInfo info = ((ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info == null ? "none" : info.getTypeName().toLowerCase();
    }
}
