/*
 * Fans SDK events out to every monitor in a MonitorRegistry. Each monitor is initialized lazily,
 * with the registry's flags and shared extras, just before it receives an event. reportOnlyEvent,
 * reportError and reportCategory all end in report, which passes only the name and category; the
 * extra and metric arguments are always null here. isLowPriorityEvent reads the SDK configuration
 * service, not the registry.
 */
package com.volcengine.common.innerapi;

import com.volcengine.common.SDKContext;
import com.volcengine.reporter.MonitorRegistry;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's monitoring entry: each report goes to every monitor in the registry, which starts
 * with the common-info monitor. A monitor is initialized before its first report.
 */
public class MonitorService {
    public interface ISDKMonitor {
        int getTypeCode();

        boolean hasInitialized();

        void init(int flags, Map<String, String> extras);

        void monitorCommonLog(String eventName, JSONObject extra);

        void monitorEvent(String eventName, JSONObject extra, JSONObject metric, JSONObject category);
    }

    private final MonitorRegistry registry = new MonitorRegistry();
    /**
     * Captured once when the service is constructed, so getPlayTime returns the same value for the
     * service's lifetime.
     */
    private final long playTime = System.currentTimeMillis();

    public MonitorService() {
        // getCommonExtra hands out this same map. Entries callers add to it are what monitors
        // receive at init, if they are added before that monitor's first report.
        registry.extras = new HashMap<>();
    }

    public void reportOnlyEvent(String eventName) {
        report(eventName, null);
    }

    public void reportCategory(String eventName, Map<String, ?> category) {
        // The map's entries become JSON fields; reportError builds its five keys this way.
        report(eventName, new JSONObject(category));
    }

    public void reportError(String eventName, int errorCode, String errorMsg, int subCode, String detail, String level) {
        Map<String, Object> category = new HashMap<>();
        category.put("error_code", errorCode);
        category.put("error_msg", errorMsg);
        category.put("sub_code", subCode);
        category.put("detail", detail);
        category.put("level", level);
        reportCategory(eventName, category);
    }

    private void report(String eventName, JSONObject category) {
        // hasInitialized is checked on every report, so a monitor added to the registry later is
        // still initialized before its first event.
        for (Object listener : registry.listeners) {
            ISDKMonitor monitor = (ISDKMonitor) listener;
            if (!monitor.hasInitialized()) {
                monitor.init(registry.flags, registry.extras);
            }
            monitor.monitorEvent(eventName, null, null, category);
        }
    }

    /**
     * When monitoring started, in milliseconds.
     */
    public long getPlayTime() {
        return playTime;
    }

    public Map<String, String> getCommonExtra() {
        return registry.extras;
    }

    /**
     * Events named in the "low_priority_events" list of the "monitor_config" configuration.
     */
    public boolean isLowPriorityEvent(String eventName) {
        // The configuration is read on every call. A missing list leaves names null, so the loop
        // is skipped and the event counts as normal priority.
        JSONArray names = SDKContext.getConfigService().getConfigJson("monitor_config").optJSONArray("low_priority_events");
        for (int i = 0; names != null && i < names.length(); i++) {
            if (eventName.equals(names.optString(i))) {
                return true;
            }
        }
        return false;
    }
}
