// Stand-in for the Confluence host API (no registry serves it): only the members that the plug-in calls.
package com.atlassian.sal.api.pluginsettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One settings namespace, kept in memory for as long as the host runs. */
public class PluginSettings {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public Object get(String key) {
        return values.get(key);
    }

    /** A null value removes the key. */
    public Object put(String key, Object value) {
        return value == null ? values.remove(key) : values.put(key, value);
    }

    public Object remove(String key) {
        return values.remove(key);
    }
}
