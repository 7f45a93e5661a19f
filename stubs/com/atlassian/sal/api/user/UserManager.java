// Stand-in for the Confluence host API (no registry serves it): only the members that the plug-in calls.
package com.atlassian.sal.api.user;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Answers from a small user list (name, e-mail, password, admin or not) and from the user of the
 * current request, which the host sets per thread. With no current user it answers null or false.
 */
public class UserManager {
    private final Map<String, UserProfile> profiles = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Set<String> admins = new HashSet<>();
    private final ThreadLocal<String> current = new ThreadLocal<>();

    public void addUser(String name, String email, String password, boolean admin) {
        profiles.put(name, new UserProfile(name, email));
        passwords.put(name, password);
        if (admin)
            admins.add(name);
    }

    /** Makes the named user the one of this thread's request; null for nobody. */
    public void setRemoteUser(String name) {
        current.set(name);
    }

    public String getRemoteUsername() {
        return current.get();
    }

    public String getRemoteUsername(HttpServletRequest request) {
        return getRemoteUsername();
    }

    public UserKey getRemoteUserKey() {
        UserProfile profile = getRemoteUser();
        return profile == null ? null : profile.getUserKey();
    }

    public UserProfile getRemoteUser() {
        String name = current.get();
        return name == null ? null : profiles.get(name);
    }

    public boolean isSystemAdmin(String username) {
        return username != null && admins.contains(username);
    }

    public boolean isSystemAdmin(UserKey userKey) {
        return userKey != null && isSystemAdmin(userKey.getStringValue());
    }

    public UserProfile resolve(String username) {
        return profiles.get(username);
    }

    public UserProfile getUserProfile(String username) {
        return profiles.get(username);
    }

    public UserProfile getUserProfile(UserKey userKey) {
        return userKey == null ? null : profiles.get(userKey.getStringValue());
    }

    public boolean authenticate(String username, String password) {
        return password != null && password.equals(passwords.get(username));
    }
}
