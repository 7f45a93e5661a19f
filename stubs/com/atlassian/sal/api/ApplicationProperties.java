// Stand-in for the Confluence host API (no registry serves it): only the members that the plug-in calls.
package com.atlassian.sal.api;

public class ApplicationProperties {
    private final String displayName;

    public ApplicationProperties(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
