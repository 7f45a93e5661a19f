// Stand-in for the Confluence host API (no registry serves it): only the members that the plug-in calls.
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.Map;

public interface Macro {
    enum BodyType { NONE }

    enum OutputType { INLINE }

    String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException;

    BodyType getBodyType();

    OutputType getOutputType();
}
