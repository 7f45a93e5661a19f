// Stand-in for the Confluence host API (no registry serves it): only the members that the plug-in calls.
package com.atlassian.json.jsonorg;

public class JSONException extends RuntimeException {
    public JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
