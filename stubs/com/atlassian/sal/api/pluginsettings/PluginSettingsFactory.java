// Stand-in for the Confluence host API (no registry serves it): only the members that the plug-in calls.
package com.atlassian.sal.api.pluginsettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginSettingsFactory {
    private final Map<String, PluginSettings> namespaces = new ConcurrentHashMap<>();

    /** The same key always answers the same settings. */
    public PluginSettings createSettingsForKey(String key) {
        return namespaces.computeIfAbsent(key, k -> new PluginSettings());
    }
}
