// Stand-in for the Confluence host API (no registry serves it): only the members that the plug-in calls.
package com.atlassian.json.jsonorg;

/** Hands on to org.json. */
public class JSONObject {
    private final org.json.JSONObject json;

    JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    public JSONObject(String source) throws JSONException {
        try {
            this.json = new org.json.JSONObject(source);
        } catch (org.json.JSONException ex) {
            throw new JSONException(ex);
        }
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        try {
            return new JSONArray(json.getJSONArray(key));
        } catch (org.json.JSONException ex) {
            throw new JSONException(ex);
        }
    }

    /** Any value as text, whatever its JSON type. */
    public String getString(String key) throws JSONException {
        try {
            return json.get(key).toString();
        } catch (org.json.JSONException ex) {
            throw new JSONException(ex);
        }
    }
}
