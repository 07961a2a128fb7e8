/*
 * Keeps the monitor list, which starts with one CommonInfoMonitor; creating it loads that class
 * and starts its reporter thread.
 */
package com.volcengine.reporter;

import com.volcengine.common.innerapi.MonitorService;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MonitorRegistry {
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList(new MonitorService.ISDKMonitor[]{new CommonInfoMonitor()});
    public Map<String, String> extras;
    public int flags;
}
