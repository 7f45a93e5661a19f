// Stand-in for the Confluence host API (no registry serves it): only the members that the plug-in calls.
package com.atlassian.sal.api.auth;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Names the host's login page, which sends the user back to the given address afterwards. */
public class LoginUriProvider {
    private final String loginPage;

    public LoginUriProvider(String loginPage) {
        this.loginPage = loginPage;
    }

    public URI getLoginUri(URI returnUri) {
        return URI.create(loginPage + "?os_destination=" + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8));
    }
}
