// Stand-in for the Confluence host API (no registry serves it): only the members that the plug-in calls.
package com.atlassian.confluence.content.render.xhtml;

public enum ConversionContextOutputType {
    DISPLAY, PREVIEW, PDF, WORD, EMAIL, FEED
}
