// Stand-in for the Confluence host API (no registry serves it): only the members that the plug-in calls.
package com.atlassian.confluence.content.render.xhtml;

/** The rendering context of a macro; the host creates one per rendering. */
public class ConversionContext {
    private final String outputType;

    public ConversionContext(String outputType) {
        this.outputType = outputType;
    }

    /** "display" for a page view, "preview" for the editor, "pdf" or "word" for an export, "email" or "feed". */
    public String getOutputType() {
        return outputType;
    }
}
