// Stand-in for the cloud-phone service's SDK context (com.volcengine.common.SDKContext): holds the
// app context the service was started with and hands out its services. A plain stand-in.
package com.volcengine.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.volcengine.common.innerapi.MonitorService;

import org.json.JSONObject;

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

    private SDKContext() {
    }

    /** Called when the service starts (InitHelper, or a host playing it). */
    public static void init(Context context) {
        sContext = context.getApplicationContext();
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
