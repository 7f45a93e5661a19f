// Stand-in for the Confluence host API (no registry serves it): only the members that the plug-in calls.
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/** Renders a Velocity template from the class path with the given values. */
public class TemplateRenderer {
    private final VelocityEngine engine = new VelocityEngine();

    public TemplateRenderer() {
        engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
        engine.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        engine.init();
    }

    public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
        engine.getTemplate(templateName, "UTF-8").merge(new VelocityContext(new HashMap<>(context)), writer);
        writer.flush();
    }
}
