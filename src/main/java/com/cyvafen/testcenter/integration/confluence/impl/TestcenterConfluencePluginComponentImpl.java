/*
 * Implements the plugin component: it reports a name that includes the host application's display
 * name and holds the macro built by the Java config.
 */
package com.cyvafen.testcenter.integration.confluence.impl;

import com.atlassian.sal.api.ApplicationProperties;
import com.cyvafen.testcenter.integration.confluence.api.TestcenterConfluencePluginComponent;
import com.cyvafen.testcenter.integration.confluence.macro.TestcenterMacro;

public class TestcenterConfluencePluginComponentImpl implements TestcenterConfluencePluginComponent {

    private final ApplicationProperties applicationProperties;
    private final TestcenterMacro macroInstance;

    public TestcenterConfluencePluginComponentImpl(final ApplicationProperties applicationProperties, final TestcenterMacro macroInstance) {
        this.applicationProperties = applicationProperties;
        this.macroInstance = macroInstance;
    }

    @Override
    public String getName() {
        // Without ApplicationProperties the bare name is returned, instead of that name followed
        // by a colon and the display name.
        if(null != applicationProperties) {
            return "testcenterConfluencePluginComponent:" + applicationProperties.getDisplayName();
        }
        
        return "testcenterConfluencePluginComponent";
    }
}
