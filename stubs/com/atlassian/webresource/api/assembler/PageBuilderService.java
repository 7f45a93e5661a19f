// Stand-in for the Confluence host API (no registry serves it): only the members that the plug-in calls.
package com.atlassian.webresource.api.assembler;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Records the web resources that a rendering requires, per thread, so that the host can include
 * them in the page it builds. One class answers for the assembler and its resources.
 */
public class PageBuilderService {
    private final ThreadLocal<Set<String>> required = ThreadLocal.withInitial(LinkedHashSet::new);

    public PageBuilderService assembler() {
        return this;
    }

    public PageBuilderService resources() {
        return this;
    }

    public PageBuilderService requireWebResource(String moduleKey) {
        required.get().add(moduleKey);
        return this;
    }

    /** The keys required on this thread since the last call; the host includes them. */
    public Set<String> drainRequired() {
        Set<String> keys = required.get();
        required.remove();
        return keys;
    }
}
