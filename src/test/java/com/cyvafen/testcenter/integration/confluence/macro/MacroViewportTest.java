/*
 * Builds a macro viewport for a user who has a stored host, password and token, with the State
 * parameter set to Page, and checks that the test page URL is exactly the plain documentation
 * address with nothing appended.
 */
package com.cyvafen.testcenter.integration.confluence.macro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.cyvafen.testcenter.integration.file.PluginErrorHandler;
import com.cyvafen.testcenter.integration.file.SettingsPersistor;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MacroViewportTest {
    @Test
    void theTestPageUrlLeavesOutTheLinkTargetAttribute() {
        UserManager users = new UserManager();
        users.addUser("anna", "anna@example.com", "anna", false);
        users.setRemoteUser("anna");
        SettingsPersistor settings = new SettingsPersistor(new PluginSettingsFactory(), users);
        settings.persistValue("testcenter.host", "http://127.0.0.1:1");
        settings.persistUsrVal("testcenter.pass", "secret");
        settings.persistUsrVal("testcenter.auth", "token");
        // A mutable copy, since Map.of returns an unmodifiable map.
        Map<String, String> parameters = new HashMap<>(Map.of("State", "Page"));
        MacroViewport viewport = new MacroViewport(parameters, settings, new PluginErrorHandler(settings));
        assertEquals("https://docs.vendor.example/testcenter/confluence.html", viewport.getTestPageURL().toString());
        // Clears the remote user once the check is done.
        users.setRemoteUser(null);
    }
}
