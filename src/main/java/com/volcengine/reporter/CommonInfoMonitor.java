/*
 * Sends SDK monitoring events through SDKReporter, adding device and app details that init
 * collects once. When the class loads, a static block creates the reporter on a background thread.
 * It applies an idle duration from the "monitor_config" config only when that value is positive.
 * init fills commonHeaders, and hasInitialized reports whether it holds anything. monitorEvent
 * wraps the caller's objects and copies the headers in, while monitorCommonLog builds a
 * timestamped category from the monitor service and adds no headers. Both push with priority 1 for
 * low-priority events and 5 otherwise.
 */
package com.volcengine.reporter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.volcengine.androidcloud.common.log.AcLog;
import com.volcengine.common.SDKContext;
import com.volcengine.common.innerapi.MonitorService;
import com.volcengine.vegame.common.sdkreporter.SDKReporter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class CommonInfoMonitor implements MonitorService.ISDKMonitor {
    /**
     * Values mix strings and integers, such as os_api and version_code; while the map is empty,
     * init still has headers to gather.
     */
    public final HashMap commonHeaders = new HashMap();

    // Creates the SDK reporter on a background thread when the class is loaded.
    static {
        new Thread() {
            @Override
            public final void run() {
                SDKReporter.Options options = new SDKReporter.Options(0, "101", SDKContext.getContext());
                // A missing key, zero or a negative value keeps the Options default; for example,
                // 3000 would replace it.
                int optInt = SDKContext.getConfigService().getConfigJson("monitor_config").optInt("network_transmitter_idle_duration", 0);
                if (optInt > 0) {
                    options.NETWORK_TRANSMITTER_IDLE_DURATION = optInt;
                }
                try {
                    // A throwable from create is logged here instead of escaping the background
                    // thread.
                    AcLog.w("SDKReporter", "create ret: " + SDKReporter.create(options) + "; the idle duration is " + options.NETWORK_TRANSMITTER_IDLE_DURATION);
                } catch (Throwable e) {
                    AcLog.e("SDKReporter", "static init failed: " + Log.getStackTraceString(e));
                }
            }
        }.start();
    }

    public final void addCommonHeader(JSONObject jSONObject) {
        if (this.commonHeaders.isEmpty()) {
            return;
        }
        // A failing put stops the loop, and headers copied before it stay in the object.
        try {
            for (String str : (Set<String>) this.commonHeaders.keySet()) {
                jSONObject.put(str, this.commonHeaders.get(str));
            }
        } catch (Exception e) {
            AcLog.w("SDKReporter", "addCommonHeader: " + e.getMessage());
        }
    }

    @Override
    public final int getTypeCode() {
        return 1;
    }

    @Override
    public final boolean hasInitialized() {
        return !this.commonHeaders.isEmpty();
    }

    @Override
    public final void init(int i, Map<String, String> map) {
        Context context = SDKContext.getContext();
        // Device and package headers are gathered only on the first call, so later calls never
        // refresh them.
        if (this.commonHeaders.isEmpty()) {
            try {
                this.commonHeaders.put("os", "Android");
                this.commonHeaders.put("os_version", Build.VERSION.RELEASE);
                this.commonHeaders.put("device_platform", "android");
                this.commonHeaders.put("os_api", Build.VERSION.SDK_INT);
                this.commonHeaders.put("device_model", Build.MODEL);
                this.commonHeaders.put("device_brand", Build.BRAND);
                this.commonHeaders.put("device_manufacturer", Build.MANUFACTURER);
                this.commonHeaders.put("region", Locale.getDefault().getCountry());
                String packageName = context.getPackageName();
                this.commonHeaders.put("package_name", packageName);
                // If this lookup throws, the catch keeps the headers already stored and leaves out
                // version_name and version_code.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                if (packageInfo != null) {
                    this.commonHeaders.put("version_name", packageInfo.versionName);
                    this.commonHeaders.put("version_code", packageInfo.versionCode);
                }
            } catch (Exception e) {
                AcLog.w("SDKReporter", "initCommonInfo: " + e.getMessage());
            }
        }
        // network_type is added once, and only when both permissions are granted; a later init
        // call tries again if one was missing before.
        if (this.commonHeaders.containsKey("network_type") || !SDKContext.hasPermission("android.permission.READ_PHONE_STATE") || !SDKContext.hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
            return;
        }
        try {
            this.commonHeaders.put("network_type", SDKContext.getNetworkType());
        } catch (Exception e2) {
            AcLog.e("SDKReporter", "initCommonInfo: ", e2);
        }
    }

    @Override
    public final void monitorCommonLog(String str, JSONObject jSONObject) {
        JSONObject jSONObject2 = new JSONObject();
        MonitorService monitorService = SDKContext.getMonitorService();
        try {
            if (jSONObject != null) {
                jSONObject2.put("extra", jSONObject);
            }
            long currentTimeMillis = System.currentTimeMillis();
            // The difference between now and getPlayTime(); for example, 10,000 minus 4,000 gives
            // 6,000.
            long playTime = currentTimeMillis - monitorService.getPlayTime();
            // Starts from the common extras, so ts and durationFromStart replace any entries with
            // the same keys.
            JSONObject jSONObject3 = new JSONObject(monitorService.getCommonExtra());
            jSONObject3.put("ts", currentTimeMillis);
            jSONObject3.put("durationFromStart", playTime);
            jSONObject2.put("category", jSONObject3);
            jSONObject2.put("aid", "101");
        } catch (JSONException e) {
            AcLog.w("SDKReporter", "monitorCommonLog: " + e.getMessage());
        }
        // The event is pushed even if building failed partway, carrying whatever fields were set
        // before the exception.
        SDKReporter.pushEvent(str, jSONObject2, monitorService.isLowPriorityEvent(str) ? 1 : 5);
    }

    @Override
    public final void monitorEvent(String str, JSONObject jSONObject, JSONObject jSONObject2, JSONObject jSONObject3) {
        JSONObject jSONObject4 = new JSONObject();
        try {
            // Null or empty parts are left out instead of being sent as empty objects.
            if (jSONObject3 != null && jSONObject3.length() > 0) {
                jSONObject4.put("category", jSONObject3);
            }
            if (jSONObject != null && jSONObject.length() > 0) {
                jSONObject4.put("extra", jSONObject);
            }
            if (jSONObject2 != null && jSONObject2.length() > 0) {
                jSONObject4.put("metric", jSONObject2);
            }
            jSONObject4.put("aid", "101");
            // Headers are written last, so a header that shares a key with category, extra, metric
            // or aid overwrites it.
            addCommonHeader(jSONObject4);
        } catch (JSONException e) {
            AcLog.w("SDKReporter", "monitorEvent: " + e.getMessage());
        }
        SDKReporter.pushEvent(str, jSONObject4, SDKContext.getMonitorService().isLowPriorityEvent(str) ? 1 : 5);
    }
}
