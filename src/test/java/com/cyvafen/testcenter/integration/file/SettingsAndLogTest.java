/*
 * Tests the settings layer and the debug log on their own, without the HTTP host. They cover a
 * user switch with credentials given as "name:password", file logging when the logs folder is
 * missing, and switching from a running file log to instant debug.
 */
package com.cyvafen.testcenter.integration.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;

import java.io.File;

import org.junit.jupiter.api.Test;

/** The per-user settings and the debug log that every job rests on. */
class SettingsAndLogTest {
    private final PluginSettingsFactory factory = new PluginSettingsFactory();
    /**
     * One factory backs the store for all tests in this class.
     */
    private final SettingsPersistor settings = new SettingsPersistor(factory);

    @Test
    void aNonAdminSwitchesUserWithAPasswordThatHoldsAColon() {
        UserManager users = new UserManager();
        users.addUser("anna", "anna@example.com", "pa:ss", false);
        users.addUser("bob", "bob@example.com", "bob", false);
        users.setRemoteUser("bob");
        SettingsPersistor persistor = new SettingsPersistor(factory, users);
        // Everything after the first colon is the password. "anna:" therefore has an empty
        // password and is refused, while "anna:pa:ss" keeps the colon inside the password and
        // switches to that user.
        assertFalse(persistor.setPersistenceForUser("anna:"));
        assertTrue(persistor.setPersistenceForUser("anna:pa:ss"));
        assertEquals("anna", persistor.currentUser().atlassianUserAccount());
        users.setRemoteUser(null);
    }

    @Test
    void fileLoggingWithoutALogsFolderStaysOffAndSays() {
        // With no "logs" folder in the working directory, the file writer cannot be created, so
        // debug stays off and the failure is recorded in the error trace.
        settings.persistValue("debug.log.mode", "ToFile");
        settings.persistValue("debug.log.enabled", "true");
        PluginErrorHandler log = new PluginErrorHandler(settings);
        log.logDebugMessage("no writer");
        assertFalse(log.isDebug());
        assertTrue(log.getErrorTrace().contains("creating debug writer"));
    }

    @Test
    void instantDebugTakesOverFromARunningFileLog() {
        File logs = new File("logs");
        // The folder is created only when it is missing, and is deleted afterwards only in that
        // case.
        boolean made = logs.mkdir();
        try {
            settings.persistValue("debug.log.mode", "ToFile");
            settings.persistValue("debug.log.enabled", "true");
            PluginErrorHandler log = new PluginErrorHandler(settings);
            assertTrue(log.isLogFileDebug());
            log.enableInstantDebug();
            log.logDebugMessage("now instant");
            assertTrue(log.isInstantDebug());
            assertTrue(log.getInstantLog().contains("now instant"));
            // Once instant debug takes over, the message goes to the instant log and the log file
            // is never created.
            assertFalse(new File(logs, "TestCenterIntegration.debug.log").exists());
        } finally {
            new File(logs, "TestCenterIntegration.debug.log").delete();
            if (made)
                logs.delete();
        }
    }
}
