/*
 * Declares a single method returning a name for the plugin component.
 */
package com.cyvafen.testcenter.integration.confluence.api;

public interface TestcenterConfluencePluginComponent {

    String getName();
}
