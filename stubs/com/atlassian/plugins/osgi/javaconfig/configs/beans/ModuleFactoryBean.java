// Stand-in for the Confluence host API (no registry serves it): only the members that the plug-in calls.
package com.atlassian.plugins.osgi.javaconfig.configs.beans;

/** Only imported by the plug-in's configuration; the host needs nothing from it. */
public class ModuleFactoryBean {
}
