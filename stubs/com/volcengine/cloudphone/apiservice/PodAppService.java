// Stand-in for the cloud-phone service (a server that commands remote phones and renders their
// screens is not rebuilt here): a plain stand-in that lets the project's code run.
package com.volcengine.cloudphone.apiservice;

import java.util.LinkedHashSet;
import java.util.Set;

public class PodAppService {
    /** Apps running on the pod, by package name. */
    public final Set<String> running = new LinkedHashSet<>();

    public int launchApp(String packageName) {
        running.add(packageName);
        return 0;
    }

    public int closeApp(String packageName) {
        return running.remove(packageName) ? 0 : -1;
    }
}
