// Stand-in for the Confluence host API (no registry serves it): only the members that the plug-in calls.
package com.atlassian.sal.api.user;

public class UserProfile {
    private final UserKey userKey;
    private final String username;
    private final String email;

    public UserProfile(String username, String email) {
        this.userKey = new UserKey(username);
        this.username = username;
        this.email = email;
    }

    public UserKey getUserKey() {
        return userKey;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }
}
