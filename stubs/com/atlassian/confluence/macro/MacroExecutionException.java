// Stand-in for the Confluence host API (no registry serves it): only the members that the plug-in calls.
package com.atlassian.confluence.macro;

public class MacroExecutionException extends Exception {
    public MacroExecutionException(String message) {
        super(message);
    }
}
