package com.cyvafen.testcenter.integration.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.ConversionContextOutputType;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.cyvafen.testcenter.integration.file.PluginErrorHandler;
import com.cyvafen.testcenter.integration.file.SettingsPersistor;
import com.cyvafen.testcenter.integration.rest.PluginConfigurationAPI;
import com.cyvafen.testcenter.integration.test.Test;

import java.util.ArrayList;
import java.util.Map;

/*
 * Confluence macro implementation for the Testcenter plugin.
 * Renders the HTML view for the test results.
 * 
 * The macro handles the following cases:
 *   - Normal macro view with filtered and/or unfiltered test result(s).
 *   - Optional instant debug logging ('Debug' parameter).
 *   - Reset of the per user data ('Reset' parameter).
 *   - Commands given as '--command' in the 'Project' parameter.
 *   - Error view => if the plugin detects an error.
 */
public class TestcenterMacro implements Macro
{
    private PageBuilderService pageBuilderService;
    private SettingsPersistor pluginSettings;
    
    private static class StringResources
    {
        // static message resources
        private static final String messages[] =
        {
          // global errors
            /* 00: */ "Field [<span class='FAIL'>Project</span>]: must not be empty!",
          // errors
            /* 01: */ "Not found project: <span class='FAIL'>%s</span>\n",
            /* 02: */ "Not found test suite: <span class='SKIP'>%s</span>.<span class='FAIL'>%s</span>\n",
            /* 03: */ "Not found test case: <span class='SKIP'>%s|%s</span>.<span class='FAIL'>%s</span>\n",
            /* 04: */ "Not found test feature: <span class='SKIP'>%s|%s|%s</span>|<span class='FAIL'>%s</span>\n",
            /* 05: */ "Not found test scenario: <span class='SKIP'>%s|%s|%s|%s</span>|<span class='FAIL'>%s</span>\n",
            /* 06: */ "Project '<span class='WARN'>%s</span>' is not labeled!\n",
            /* 07: */ "Project '<span class='SKIP'>%s</span>' is not labeled: '<span class='FAIL'>%s</span>'!\n",
          // parameter
            /* 08: */ "Supported test types are: <span class='WARN'>testsuite</span>|<span class='WARN'>testcase</span>|<span class='WARN'>feature</span>|<span class='WARN'>scenario</span>\n",
            /* 09: */ "Syntax for 'Labels' parameter: <span class='SKIP'>label</span><span class='FAIL'>=</span><span class='SKIP'>value</span>",
            /* 10: */ "Field [<span class='FAIL'>Test</span>]: Missing parameter <span class='SKIP'>%s</span>.",
            /* 11: */ "Field [<span class='FAIL'>Test</span>]: Too many parameters (%s) given",
        };
        
        /**
         * These indices must match the positions in messages. The NotFound values 1..5 are also
         * passed as msgIndex in execute.
         */
        private static final int NotLabeled = 0x06;
        private static final int NotLabeledBy = 0x07;
        
        private static final int FieldEmpty = 0x0;
        private static final int SyntaxError = 0x08;
        private static final int LabelSyntax = 0x09;
        private static final int MissingParameter = 0x0a;
        private static final int TooManyParameter = 0x0b;
        
        // error modifier
        private static class NotFound
        {
            private static final int Project = 0x01;
            private static final int Testsuite = 0x02;
            private static final int Testcase = 0x03;
            private static final int Feature = 0x04;
            private static final int Scenario = 0x05;
        }
    
        /**
         * idx is the position in names, where 0 is the project.
         */
        private static String getParameterName(final int idx)
        {
            switch(idx)
            {
                case 0: return "Project";
                case 1: return "TestSuite";
                case 2: return "TestCase";
                case 3: return "Feature";
                case 4: return "Scenario";
                default:
                    break;
            }
            return "Unknown";
        }
    } // StringResources
    
    
    
    private class TestSearch
    {
        // plugin ref, so we can communicate back to confluence
        private MacroViewport macro = null;
        
      // Test search data
        // search names: project followed by the parts of the 'Test' field (A|B|C|D)
        private ArrayList<String> names = null;
        
        // test search for the whole project (no names, no varargs)
        private boolean whole = false;
        
        // is set, if the parameters are syntactically ok
        private boolean ready = false;
        
        // label search keywords
        private String[] label = null;
        
        private void logMsg(final String msg)
        {
            macro.logDebugMessage(String.format("TestSearch: %s", msg));
        }
        private void logMsg(final String fmt, final Object arg)
        {
            // A null argument is logged as empty text.
            if (macro.isDebug())
                macro.logDebugMessage(String.format("TestSearch: "+fmt, arg == null ? "" : arg.toString()));
        }
        private void logMsg(final String fmt, final Object[] arg)
        {
            if (macro.isDebug())
                macro.logDebugMessage(String.format("TestSearch: "+fmt, arg));
        }
        
        public TestSearch(final MacroViewport plugin, final Object project, final Object lookup, final Object labels)
        {
            macro = plugin;
            if (macro.isDebug())
            {
                logMsg("field 'Test' is: '%s'", lookup);
                logMsg("field 'Labels' is: '%s'", labels);
                logMsg("field 'Project' is: '%s'", project);
            }
            
            // fields
            names = new ArrayList<String>(5);
            // Project is never null here, because execute rejects a missing Project before
            // building the search.
            names.add(project.toString());
            
            // Labels are checked first. A label error makes checkTestLookup return at once and
            // leaves names holding only the project.
            label = checkLabelField(labels != null ? labels.toString() : null); // can be null
            whole = checkTestLookup(lookup != null ? lookup.toString() : null); // can be null
            // Ready only when the labels parsed and neither check recorded an error on the
            // viewport.
            ready = label != null && macro.wasError() != true;
        }
        
        private boolean checkTestLookup(final String lookup)
        {
            if (macro.wasError()) return false;
            
            // split
            if (lookup == null) return true;
            // split drops trailing empty strings, so "|" or "||" gives zero parts and counts as a
            // whole-project search. An empty field gives one empty part, which is reported as a
            // missing TestSuite.
            String[] parts = lookup.split("[|]");
            logMsg("checkTestLookup(): %s", parts.length);
            
            // check number of lookup names
            if (parts.length == 1)
                parts = new String[]{ lookup, "FILLUPEND" };
            // Padding makes the size of names encode the test type. "S" becomes [P,S,""]
            // (testsuite), "S|C" becomes [P,S,C] (testcase), "A|B|C" becomes [P,A,B,C,""]
            // (feature), and "A|B|C|D" has five entries (scenario).
            if (parts.length == 3)
                parts = new String[]{ parts[0], parts[1], parts[2], "FILLUPEND" };
            
            // allocate enough array elements
            for(int i=0; i<parts.length; i++)
                names.add("");
            
            // fill
            switch(parts.length)
            {
                // Intentional fall-through. Each case fills its slot and drops into the next lower
                // one, so four parts set names 4..1. Part i lands at i+1 because index 0 holds the
                // project.
                case 4: names.set(4, parts[3]);
                case 3: names.set(3, parts[2]);
                case 2: names.set(2, parts[1]);
                case 1: names.set(1, parts[0]); break;
                case 0: return true;
                default:
                    // With five or more parts the error is recorded. The returned true does not
                    // matter, because the error keeps ready false.
                    macro.setError(String.format(StringResources.messages[StringResources.TooManyParameter], parts.length));
                    return true;
            }
            
            // check for correct names
            for(int i=0; i < names.size(); i++)
            {
                // The emptiness check runs before the placeholders are cleared. Padding slots are
                // therefore never reported as missing, but empty user parts like "A||C" are.
                if (names.get(i).isEmpty())
                    macro.setError(String.format(StringResources.messages[StringResources.MissingParameter], StringResources.getParameterName(i)));
                
                // placeholder entries are replaced by empty names
                if (names.get(i) == "FILLUPEND")
                    names.set(i, "");
            }
            return false;
        }
        
        private String[] checkLabelField(final String labels)
        {
            if (macro.wasError()) return null;
            
            // no label = unfiltered search
            if (labels == null) return new String[0];
            if (labels.isEmpty()) return new String[0];
            
            // check syntax of labels => label0=value0,label1=value1,...
            final String labelList[] = labels.split(",");
            for(int i=0; i < labelList.length; i++)
            {
                // Every comma-separated entry needs an '='. "a=1,b" fails on "b", and "a=1,,b=2"
                // fails on the empty middle entry.
                if (labelList[i].contains("=") == false)
                {
                    macro.setViewElementText(StringResources.messages[StringResources.LabelSyntax]);
                    macro.setError(StringResources.messages[StringResources.LabelSyntax]);
                    macro.setViewElementError("Label=Value");
                    return null;
                }
            }
            return labelList;
        }
        
        public Test.TYPE testType()
        {
            // whole project, BDD (feature/scenario) or suite/case
            return projectWide() ? Test.TYPE.project :
                   (forBDDtests() ? (names.get(4) == "" ? Test.TYPE.feature : Test.TYPE.scenario) :
                   (names.get(2) == "" ? Test.TYPE.testsuite : Test.TYPE.testcase));
        }
        
        /**
         * Valid only after parametersOK(), since label is null when the label syntax failed.
         */
        public boolean withLabels() { return label.length > 0; }
        /**
         * Only the padded BDD forms produce more than three names (five).
         */
        public boolean forBDDtests() { return names.size() > 3; }
        public boolean projectWide() { return whole; }
        public boolean parametersOK() { return ready; }
        
        
        public String[] byNames()
        {
            final String list[] = new String[names.size()];
            for(int i=0; i < list.length; i++)
                list[i] = names.get(i);
            return list;
        }
        public String[] byLabels() { return label; }
        public String forProject() { return names.get(0); }
    } // class TestSearch



    public TestcenterMacro(final PageBuilderService builderService, final PluginSettingsFactory pluginSettingsFactory, final UserManager userManager)
    {
        pageBuilderService = builderService;
        
        // persistent settings use
        pluginSettings = new SettingsPersistor(pluginSettingsFactory, userManager);
        
        // init REST configuration API
        PluginConfigurationAPI.InitRestAPI(pluginSettings);
    }



    /**
     * Replaces the five HTML-special characters, so "a<b" becomes "a&lt;b". Null becomes the text
     * "null" via String.valueOf.
     */
    private static String escapeHtml(final Object value)
    {
        final String text = String.valueOf(value);
        final StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            final char c = text.charAt(i);
            switch (c)
            {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c); break;
            }
        }
        return out.toString();
    }

    /**
     * Returns Object[] so the result spreads as varargs into String.format, one element per %s.
     */
    private static Object[] escapeHtml(final String[] values)
    {
        final Object[] escaped = new Object[values.length];
        for (int i = 0; i < values.length; i++)
            escaped[i] = escapeHtml(values[i]);
        return escaped;
    }


    public Macro.BodyType getBodyType() { return Macro.BodyType.NONE; }
    public Macro.OutputType getOutputType() { return Macro.OutputType.INLINE; }


// reason to call this function during plugin execution:
//    - macro view in confluence page
//    - user has specified 'Reset' parameter
//    - user has specified 'Debug' parameter
//    - user has specified --parameter of command
//
// Visual state of macro is controlled by the plugin.
    private MacroViewport enableMacroView(final Map<String, String> map, final PluginErrorHandler errors)
    {
        // display mode
        if (map.get("State").equals("Page")) return new MacroViewport(map, pluginSettings, errors);

        // enable/disable debug
        if (map.get("Debug") != null)
        {
            // Debug is switched before the viewport is built, so the viewport receives the handler
            // in its final debug state.
            errors.enableInstantDebug();
            errors.logDebugMessage("Instant Debuglog Enabled!");
        }
        else if (errors.isDebug())
            errors.disableDebugLogging();

        // preview Mode
        errors.logDebugMessage(String.format("'State' is %s", map.get("State")));
        // Reached only outside the page display. Page view returns above, so Debug, Reset and
        // commands are ignored there.
        MacroViewport pluginView = new MacroViewport(map, pluginSettings, errors);
        
        // reset current user settings
        if (map.get("Reset") != null)
        {
            pluginView.logDebugMessage("Will Reset Userdata");
            // Reset ends handling here, and no command is evaluated in the same call.
            pluginView.resetPerUserData();
            pluginView.setMode(MacroViewport.View.ERROR);
            return pluginView;
        }
        
        // check for menu flags => -- is invalid for the usage on real test result(s)!
        String parameter = map.get("Project");
        // A value like "--set-iconsize" is a command, not a project name. The prefix is stripped
        // below.
        if (parameter != null && parameter.startsWith("--"))
        {
            // strip the leading '--'
            parameter = parameter.substring(2);
            final String mode = map.get("Mode");
            final String labels = map.get("Labels");
            
            // check out all parameters
            switch(parameter)
            {
                case "set-iconsize":
                {
                    // Labels is expected as name/size. "small/16" shows "small - 16x16 pixel",
                    // with the second part filling both dimensions. Anything else is not stored.
                    final String[] iconParts = labels == null ? new String[0] : labels.split("/");
                    if (iconParts.length < 2)
                    {
                        pluginView.setError("Syntax for 'Labels' parameter: <span class='SKIP'>style</span><span class='FAIL'>/</span><span class='SKIP'>size</span>");
                        pluginView.setViewElementError("Labels");
                        break;
                    }
                    pluginView.persistValue(mode, labels);
                    pluginView.setViewElementText(String.format("Selected icon for mode '<span class='SKIP'>%s</span>': <span class='FAIL'>%s - %sx%s</span> pixel.",
                                                                escapeHtml(mode), escapeHtml(iconParts[0]), escapeHtml(iconParts[1]), escapeHtml(iconParts[1])));
                    break;
                }
                
                default:
                    pluginView.setViewElementText(String.format("Unknown command: '<span class='FAIL'>%s</span>'", escapeHtml(parameter)));
                    pluginView.setViewElementError("Parameter");
                    break;
            }
            // Every command, known or unknown, leaves the view in ERROR mode.
            pluginView.setMode(MacroViewport.View.ERROR);
        }
        return pluginView;
    }


    private String generateMacro(final MacroViewport plugin, final Test test, final int msgIndex, final String[] names)
    {
        if (plugin.wasError() == false)
        {
            if (test.isValid())
            {
                // set new test object
                if (plugin.setTestResult(test) == false)
                {
                    plugin.setViewElementTool(plugin.getError());
                    plugin.setViewElementError("PluginError");
                }
                return plugin.getFrameHTML();
            }
            // String.format ignores surplus arguments, so names may hold more entries than the
            // message has %s. For example, three names go to message 2.
            plugin.logDebugMessage(String.format(StringResources.messages[msgIndex], escapeHtml(names)));
        }
        
        // catch request error and show it to the user
        if (plugin.error.catchByCategory("TestParser"))
        {
            plugin.setViewElementTool(String.format(StringResources.messages[msgIndex], escapeHtml(names)));
            plugin.setViewElementError("NotFound");
        }
        else if (plugin.error.catchByCategory("doRequest"))
        {
            plugin.setViewElementTool(plugin.getError());
            plugin.setViewElementError("Connection");
        }
        else
        {
            // No idea where the error came from
            plugin.setViewElementTool(plugin.getError());
            plugin.setViewElementError("PluginError");
        }
        return plugin.getFrameHTML();
    }


// 'Preview' is the editing rendering of the macro, 'Display' the rendering in the page.
// Commands ('--command' in 'Project') and the 'Reset'/'Debug' parameters are only handled outside the page view.
    public String execute(final Map<String, String> map, final String body, final ConversionContext conversionContext) throws MacroExecutionException
    {
        // add supporting css & JS resources by the plugin
        pageBuilderService.assembler().resources().requireWebResource("com.cyvafen.testcenter.confluence-integration:testcenter-confluence-integration-resources");
        // Enum constant names are upper case, so the type string is upper-cased for valueOf, which
        // throws on an unknown name. Other output types (an export, an e-mail) render as the page.
        switch (ConversionContextOutputType.valueOf(conversionContext.getOutputType().toUpperCase()))
        {
            case PREVIEW: map.put("State", "Creation"); break; // create
            case DISPLAY: // display in page
            default: map.put("State", "Page"); break;
        }

        // error handling and debug log
        PluginErrorHandler pluginErrors = new PluginErrorHandler(pluginSettings);
        final MacroViewport plugin = enableMacroView(map, pluginErrors);
        if (plugin.ok() == false)
            return plugin.getFrameHTML();

        // error handling first
        if (map.get("Project") == null)
        {
            // Checked before TestSearch, which calls toString() on the project.
            plugin.setViewElementError(StringResources.messages[StringResources.FieldEmpty]);
            return plugin.getFrameHTML();
        }

        // check test search definition
        TestSearch search = new TestSearch(plugin, map.get("Project"), map.get("Test"), map.get("Labels"));
        if (search.parametersOK() == false)
        {
            plugin.setViewElementTool(plugin.getError());
            // Null labels mean the label syntax error already set the view, so no category check
            // follows.
            if (search.byLabels() == null)
                return plugin.getFrameHTML();

            // additional error handling here (number of attributes wrong etc.)
            if (plugin.error.catchByCategory("TestSearch"))
                plugin.setViewElementError("Parameter");
            return plugin.getFrameHTML();
        }


        // do test request
        if (search.withLabels())
        {
            plugin.logDebugMessage("filterd search!");
            switch(search.testType())
            {
                case project: return generateMacro(plugin, plugin.http.requestTestResult(search.forProject(), search.byLabels()), StringResources.NotFound.Project, search.byNames()); // Projekt|Label
                case testsuite: return generateMacro(plugin, plugin.http.requestTestResult(search.testType(), search.byNames(), search.byLabels()), StringResources.NotFound.Testsuite, search.byNames()); // Projekt|TestSuite|Label
                case testcase: return generateMacro(plugin, plugin.http.requestTestResult(search.testType(), search.byNames(), search.byLabels()), StringResources.NotFound.Testcase, search.byNames()); // Projekt|TestSuite|TestCase|Label
                case feature: return generateMacro(plugin, plugin.http.requestTestResult(search.testType(), search.byNames(), search.byLabels()), StringResources.NotFound.Feature, search.byNames()); // Projekt|Feature|Scenario|Label
                case scenario: return generateMacro(plugin, plugin.http.requestTestResult(search.testType(), search.byNames(), search.byLabels()), StringResources.NotFound.Scenario, search.byNames()); // Projekt|Feature|Scenario|Label
                default:break;
            }
            plugin.setViewElementError(StringResources.messages[StringResources.SyntaxError]);
            return plugin.getFrameHTML();
        }
        plugin.logDebugMessage("non-filtered search!");
        switch(search.testType())
        {
            case project: return generateMacro(plugin, plugin.http.requestTestResult(search.forProject()), StringResources.NotFound.Project, search.byNames()); // Projekt
            case testsuite: return generateMacro(plugin, plugin.http.requestTestResult(search.testType(), search.byNames()), StringResources.NotFound.Testsuite, search.byNames()); // Projekt|TestSuite
            case testcase: return generateMacro(plugin, plugin.http.requestTestResult(search.testType(), search.byNames()), StringResources.NotFound.Testcase, search.byNames()); // Projekt|TestSuite|TestCase
            case feature: return generateMacro(plugin, plugin.http.requestTestResult(search.testType(), search.byNames()), StringResources.NotFound.Feature, search.byNames()); // Projekt|Feature|Scenario
            case scenario: return generateMacro(plugin, plugin.http.requestTestResult(search.testType(), search.byNames()), StringResources.NotFound.Scenario, search.byNames()); // Projekt|Feature|Scenario
            default:break;
        }
        plugin.setViewElementError(StringResources.messages[StringResources.SyntaxError]);
        return plugin.getFrameHTML();
    } // execute()
} // TestcenterMacro
