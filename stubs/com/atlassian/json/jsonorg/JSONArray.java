// Stand-in for the Confluence host API (no registry serves it): only the members that the plug-in calls.
package com.atlassian.json.jsonorg;

/** Hands on to org.json. */
public class JSONArray {
    private final org.json.JSONArray json;

    JSONArray(org.json.JSONArray json) {
        this.json = json;
    }

    public int length() {
        return json.length();
    }

    public JSONObject getJSONObject(int index) throws JSONException {
        try {
            return new JSONObject(json.getJSONObject(index));
        } catch (org.json.JSONException ex) {
            throw new JSONException(ex);
        }
    }

    /** Any value as text, whatever its JSON type. */
    public String getString(int index) throws JSONException {
        try {
            return json.get(index).toString();
        } catch (org.json.JSONException ex) {
            throw new JSONException(ex);
        }
    }
}
