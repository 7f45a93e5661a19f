/*
 * Runs each job of the plug-in end to end over HTTP. A local TestCenter server fed from a JSON
 * data file and an embedded Confluence host are started once for the class; the admin then points
 * the plug-in at that server and one user stores a password. Each test drives the configuration
 * page, the password REST resource or a page holding one macro, and checks both the returned HTML
 * and the plug-in's settings store. The servers, the HTTP client and the store are shared by all
 * tests, so tests that change icons, the host or a user mapping undo that before they return.
 */
package com.cyvafen.testcenter.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.cyvafen.testcenter.integration.admin.PluginConfigurationServlet;
import com.cyvafen.testcenter.integration.confluence.api.TestcenterConfluencePluginComponent;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ConfluenceHost;
import standin.TestcenterServer;

/** Each job of the plug-in, as the Confluence stand-in joins it, against the TestCenter stand-in. */
class PluginJobsTest {
    /**
     * The configuration servlet's path below the host's context path, used for both reading the
     * form and sending changes.
     */
    private static final String CONFIG = "/plugins/servlet/testcenter-configuration";
    private static HttpServer testcenter;
    private static ConfluenceHost confluence;
    /**
     * Base URL of the TestCenter server with no trailing slash, so expected links can be written
     * as this prefix plus a path.
     */
    private static String server;
    /**
     * The same store the plug-in writes to; per-user values sit under keys of the form
     * "<user>.~.<key>", as the assertions read them.
     */
    private static PluginSettings settings;
    private static final HttpClient http = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back on the next line.
        testcenter = TestcenterServer.start(0, "stubs/testcenter-data.json");
        server = "http://127.0.0.1:" + testcenter.getAddress().getPort();
        // Adds a user whose password equals its name, so the Basic credentials built in send() fit
        // it.
        confluence = ConfluenceHost.start(0, ConfluenceHost.DEFAULT_USERS + ",carl:carl@example.com:carl");
        // Opens the plug-in's own settings key from the registered factory, so the tests read
        // exactly what the plug-in stored.
        settings = ((PluginSettingsFactory) OsgiServices.REGISTRY.get(PluginSettingsFactory.class))
                .createSettingsForKey("squish-confluence-integration-persistence");
        // The host has to be configured before any macro view, since a view without it only shows
        // the Configuration error.
        configure("central-url", server);
        // Gives the first user a stored password so the later views can log in; 204 is the empty
        // reply of the password resource.
        assertEquals(204, storePassword("anna", "anna-secret").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        confluence.stop();
        // A delay of 0 stops the server without waiting for open exchanges.
        testcenter.stop(0);
    }

    private static HttpResponse<String> send(String user, HttpRequest.Builder request) throws Exception {
        // A null user sends no Authorization header at all, which the password resource answers
        // with 401. Otherwise the user name is sent as both name and password.
        if (user != null)
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** GET of a host page with the query given as name, value, name, value, ... */
    private static HttpResponse<String> get(String user, String page, String... query) throws Exception {
        StringBuilder uri = new StringBuilder("http://127.0.0.1:" + confluence.getPort() + ConfluenceHost.CONTEXT + page);
        // The varargs are read in name/value pairs, and only values are URL-encoded. For example
        // ("Project", "Webshop", "Mode", "Text") gives "?Project=Webshop&Mode=Text". An odd count
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < query.length; i += 2)
            uri.append(i == 0 ? '?' : '&').append(query[i]).append('=').append(URLEncoder.encode(query[i + 1], StandardCharsets.UTF_8));
        return send(user, HttpRequest.newBuilder(URI.create(uri.toString())));
    }

    /** An admin's change on the configuration page, sent with the token of its form. */
    private static HttpResponse<String> configure(String... query) throws Exception {
        // Loads the form first to read its atl_token field; a change sent without it is answered
        // 200 but not stored, as the admin test shows.
        Matcher token = Pattern.compile("name=\"atl_token\" value=\"([^\"]+)\"").matcher(get("admin", CONFIG).body());
        assertTrue(token.find());
        // copyOf pads the array with two nulls, which are filled with the token pair, so the token
        // always goes last in the query.
        String[] signed = Arrays.copyOf(query, query.length + 2);
        signed[query.length] = "atl_token";
        signed[query.length + 1] = token.group(1);
        return get("admin", CONFIG, signed);
    }

    /** The HTML of a page that holds one testcenter macro with these parameters. */
    private static String view(String user, String... parameters) throws Exception {
        // The display page renders one macro from the query parameters it receives.
        return get(user, "/display", parameters).body();
    }

    private static HttpResponse<String> storePassword(String user, String password) throws Exception {
        return send(user, HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + confluence.getPort() + ConfluenceHost.CONTEXT
                + "/rest/testcenter/1.0/password")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("password=" + password)));
    }

    /**
     * The failure message carries the whole HTML, so a missing fragment can be seen in context.
     */
    private static void assertShows(String html, String... fragments) {
        for (String fragment : fragments)
            assertTrue(html.contains(fragment), fragment + " not in " + html);
    }

    @Test
    void pluginStartExportsTheComponentAndTheServlet() {
        TestcenterConfluencePluginComponent component = (TestcenterConfluencePluginComponent) OsgiServices.REGISTRY
                .get(TestcenterConfluencePluginComponent.class);
        assertEquals("testcenterConfluencePluginComponent:Confluence", component.getName());
        // The servlet taken from the host's Spring context must be the very instance the registry
        // exports, not just an equal one.
        assertSame(confluence.getPluginContext().getBean(PluginConfigurationServlet.class),
                OsgiServices.REGISTRY.get(PluginConfigurationServlet.class));
    }

    @Test
    void adminConfiguresServerIconsAndDebugOthersGoToLogin() throws Exception {
        // The icon choice is stored as "thick/<size>" only when "<mode>-thick" is "on", and as
        // "thin/<size>" otherwise. Here 32 with "off" gives "thin/32" and 64 with "on" gives
        // "thick/64". The inline size 99 leaves InlineIcon unset.
        HttpResponse<String> page = configure("central-url", server, "small-thick", "off", "smallicon", "32",
                "large-thick", "on", "largeicon", "64", "inline-thick", "on", "inlineicon", "99", "plugin-debug", "on");
        // The reply re-renders the form, including the host field and the user mapping field.
        assertShows(page.body(), "name=\"central-url\"", "name=\"atlas-user\"");
        assertEquals(server, settings.get("testcenter.host"));
        assertEquals("thin/32", settings.get("SmallIcon"));
        assertEquals("thick/64", settings.get("LargeIcon"));
        assertNull(settings.get("InlineIcon"));
        assertEquals("true", settings.get("debug.log.enabled"));
        // Leaving out "plugin-debug" switches debug logging off, the way an unchecked box is sent.
        configure("central-url", server);
        assertEquals("false", settings.get("debug.log.enabled"));

        // Sent without the form token, the change is answered 200 but not stored, so the host
        // stays the same.
        assertEquals(200, get("admin", CONFIG, "central-url", "http://elsewhere").statusCode());
        assertEquals(server, settings.get("testcenter.host"));
        // Sizes without their "-thick" flag fall back to thin: 48 with no "large-thick" becomes
        // "thin/48".
        configure("small-thick", "on", "smallicon", "24", "largeicon", "48");
        assertEquals("thick/24", settings.get("SmallIcon"));
        assertEquals("thin/48", settings.get("LargeIcon"));
        configure("smallicon", "16", "inline-thick", "on", "inlineicon", "32");
        assertEquals("thin/16", settings.get("SmallIcon"));
        assertEquals("thick/32", settings.get("InlineIcon"));
        // The icon settings are removed so the later views render with the default icons.
        settings.remove("SmallIcon");
        settings.remove("LargeIcon");
        settings.remove("InlineIcon");

        // A non-admin is redirected to the login page with the configuration page as destination,
        // and nothing is changed.
        HttpResponse<String> refused = get("anna", CONFIG, "central-url", "http://elsewhere");
        assertEquals(302, refused.statusCode());
        assertTrue(refused.headers().firstValue("Location").get().contains("/login.action?os_destination="));
        assertEquals(server, settings.get("testcenter.host"));
    }

    @Test
    void adminMapsAndRemovesAUser() throws Exception {
        // Mapping adds the user to the comma-separated "plugin.users" list and stores the
        // TestCenter login and host under that user's keys.
        configure("atlas-user", "carl", "central-user", "carl@example.com", "central-url", server);
        assertTrue(settings.get("plugin.users").toString().contains("carl,"));
        assertEquals("carl@example.com", settings.get("carl.~.testcenter.user"));
        assertEquals(server, settings.get("carl.~.testcenter.host"));

        // Sending only the user name removes the mapping together with the per-user keys written
        // above.
        configure("atlas-user", "carl");
        assertFalse(settings.get("plugin.users").toString().contains("carl"));
        assertNull(settings.get("carl.~.testcenter.user"));
        assertNull(settings.get("carl.~.testcenter.host"));
    }

    @Test
    void storedPasswordLetsTheMacroLogInAndReuseItsToken() throws Exception {
        // A stale token is placed first to prove that storing a password drops it.
        settings.put("bob.~.testcenter.auth", "stale");
        assertEquals(204, storePassword("bob", "bob-secret").statusCode());
        assertEquals("bob-secret", settings.get("bob.~.testcenter.pass"));
        assertNull(settings.get("bob.~.testcenter.auth"));
        // Without credentials the resource answers 401.
        assertEquals(401, storePassword(null, "x").statusCode());

        // This first view has no token, so the macro logs in with the stored password and stores
        // the token it gets back.
        assertShows(view("bob", "Project", "Webshop", "Mode", "Text"), "<span class='FAIL'>FAIL</span>");
        Object token = settings.get("bob.~.testcenter.auth");
        assertNotNull(token);
        // A second view, for another project, must reuse that token unchanged rather than log in
        // again.
        assertShows(view("bob", "Project", "Kasse", "Mode", "Text"), "<span class='PASS'>PASS</span>");
        assertEquals(token, settings.get("bob.~.testcenter.auth"));
    }

    @Test
    void projectResultWithAndWithoutLabels() throws Exception {
        // The link is the server URL plus "/result/<project id>/<batch>/<test id>?": the project
        // name is replaced by the id from the server's project list.
        assertShows(view("anna", "Project", "Webshop"), "<a class='FAIL' href='" + server + "/result/7/webshop-0414/7?",
                "<span class='SKIP'>suite_bdd</span>", "within batch:", "webshop-0414");
        // With a label filter, the label's key and value are shown as separate cells.
        assertShows(view("anna", "Project", "Webshop", "Labels", "os=linux"),
                "<span class='SKIP'>suite_login - suite_bdd</span>", "<span class='FAIL'>FAIL</span>", "webshop-0414", ">os:<", ">linux<");
        // PDF output still renders the link and the batch.
        assertShows(view("anna", "output", "pdf", "Project", "Webshop"), "<a class='FAIL' href='", "webshop-0414");
    }

    @Test
    void suiteAndCaseResults() throws Exception {
        // The "Test" value names levels separated by "|"; here only a suite is named, filtered by
        // a label.
        assertShows(view("anna", "Project", "Webshop", "Test", "suite_login", "Labels", "os=windows"),
                "<span class='FAIL'>FAIL</span>", "webshop-0413");
        // The case name has a non-ASCII letter, so it has to survive URL encoding into the query
        // and back; the page joins the levels with " - ".
        assertShows(view("anna", "Project", "Webshop", "Test", "suite_zahlung|tst_überweisung"),
                "<span class='PASS'>PASS</span>", "suite_zahlung - tst_überweisung", "webshop-0413");
    }

    @Test
    void featureAndScenarioResults() throws Exception {
        // Three segments name suite, case and feature; adding a fourth segment names a scenario.
        assertShows(view("anna", "Project", "Webshop", "Test", "suite_bdd|tst_orders|Ordering"),
                "<span class='FAIL'>FAIL</span>", "suite_bdd - tst_orders - Ordering", "webshop-0414");
        assertShows(view("anna", "Project", "Webshop", "Test", "suite_bdd|tst_orders|Ordering|Pay by invoice", "Labels", "branch=main"),
                "<span class='PASS'>PASS</span>", "suite_bdd - tst_orders - Ordering - Pay by invoice", "webshop-0413");
    }

    @Test
    void modesAndTooltips() throws Exception {
        // Each mode maps to a fragment only its rendering produces. Each view also asks for the
        // "Name,Batch" tooltip, so the Test and Batch lines must appear in every mode.
        Map<String, String> modes = Map.of("Info", "confluenceTable", "Text", "\"<span class='FAIL'>FAIL</span>\"",
                "Badge", "status-macro/placeholder?title=FAIL&amp;colour=Red", "SmallIcon", "FAIL.png')+\"' alt='FAIL'/>",
                "LargeIcon", "<img src='\"+TestcenterConfluenceIntegration.getImageResourceUrl(", "InlineText", "<span class='Testcenter'><a href='" + server,
                "InlineBadge", "<span id='RESULTICON'> </span></a><span class='TestsToolTip'>", "InlineIcon", "class='InlineResulticon' src=");
        for (Map.Entry<String, String> mode : modes.entrySet())
            assertShows(view("anna", "Project", "Webshop", "Test", "suite_bdd", "Mode", mode.getKey(), "Tooltip", "Name,Batch"),
                    mode.getValue(), "webshop-0414", "Test:&nbsp", "Batch:&nbsp", "/result/7/webshop-0414/");
        // The FullInfo tooltip adds project, label and execution lines, and shows the label value
        // in the colour of its result.
        String full = view("anna", "Project", "Webshop", "Test", "suite_login", "Labels", "os=linux", "Mode", "Text", "Tooltip", "FullInfo");
        assertShows(full, "Project:&nbsp", "Label:&nbsp", "Executed:&nbsp", "<span class='PASS'>linux</span>");
        // Without a Tooltip parameter, no tooltip block is rendered.
        assertFalse(view("anna", "Project", "Webshop", "Mode", "Text").contains("TestsToolTip_"));
    }

    @Test
    void errorsTellTheAuthorWhatIsWrong() throws Exception {
        assertShows(view("anna", "Mode", "Text"), "Field [<span class='FAIL'>Project</span>]: must not be empty!");
        // A label with no "=" breaks the key=value rule and is rejected.
        assertShows(view("anna", "Project", "Webshop", "Labels", "os"), "Syntax for 'Labels' parameter");
        // An empty middle segment is reported as the missing level, here the test case.
        assertShows(view("anna", "Project", "Webshop", "Test", "suite_bdd||Ordering"), "Missing parameter <span class='SKIP'>TestCase</span>");
        // At most four levels follow the project (suite, case, feature, scenario), so five
        // segments are refused with their count.
        assertShows(view("anna", "Project", "Webshop", "Test", "a|b|c|d|e"), "Too many parameters (5) given");
        assertShows(view("anna", "Project", "Webshop", "Test", "suite_none"), "\"NotFound\"", "Not found test suite",
                "TestParser: No test results found.");
        // This user has no stored password, so the view offers the login prompt instead of a
        // result.
        assertShows(view("carl", "Project", "Webshop"), "\"<span class='SKIP'>RequirePassword</span>\"",
                "javascript:TestcenterConfluenceIntegration.promptUserForTestCenterLogin()");

        // Removing the host triggers the Configuration error; the finally block restores it so
        // that later tests still work if the assertion fails.
        settings.remove("testcenter.host");
        try {
            assertShows(view("anna", "Project", "Webshop"), "<span class='FAIL'>Configuration</span>", "openConfigurationPage()");
        } finally {
            settings.put("testcenter.host", server);
        }

        int closed;
        // Binding to port 0 and closing the socket again yields a port with nothing listening on
        // it, so a connection there is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        configure("atlas-user", "carl", "central-user", "carl@example.com", "central-url", "http://127.0.0.1:" + closed);
        settings.put("carl.~.testcenter.pass", "carl-secret");
        // A stored token means no login request is sent, so the first request is the project list
        // lookup, and its ConnectException is what gets reported.
        settings.put("carl.~.testcenter.auth", "token");
        assertShows(view("carl", "Project", "Webshop", "Mode", "Text"), "\"Connection\"", "TestcenterHttpClient.doRequest(/api/projects)",
                "ConnectException");
        // Removes the mapping to the closed port again.
        configure("atlas-user", "carl");
    }

    @Test
    void editorCommands() throws Exception {
        configure("atlas-user", "carl", "central-user", "carl@example.com", "central-url", server);
        settings.put("carl.~.testcenter.pass", "carl-secret");
        settings.put("carl.~.testcenter.auth", "token");
        // Reset in preview removes the user's password, token and mapping.
        assertShows(view("carl", "output", "preview", "Project", "Webshop", "Reset", "true"), "User data removed");
        assertNull(settings.get("carl.~.testcenter.pass"));
        assertNull(settings.get("carl.~.testcenter.auth"));
        assertFalse(settings.get("plugin.users").toString().contains("carl"));

        // Debug in preview switches on the instant log shown on the page, while the result still
        // renders.
        assertShows(view("anna", "output", "preview", "Project", "Webshop", "Mode", "Text", "Debug", "true"),
                "show log", "TestcenterIntegrationDebugLog", "Instant Debuglog Enabled!", "<span class='FAIL'>FAIL</span>");
        // "--set-iconsize" in place of a project is a command: Mode names the icon setting and
        // Labels carries "<style>/<size>", which is stored as given.
        assertShows(view("anna", "output", "preview", "Project", "--set-iconsize", "Mode", "InlineIcon", "Labels", "thin/24"),
                "Selected icon for mode '<span class='SKIP'>InlineIcon</span>': <span class='FAIL'>thin - 24x24</span> pixel.");
        assertEquals("thin/24", settings.get("InlineIcon"));
        assertShows(view("anna", "Project", "Webshop", "Mode", "InlineIcon"), "getImageResourceUrl('thin/24','FAIL.png')");
        // A style with no size is rejected as a Labels syntax error, and so is a missing Labels
        // parameter; the setting stays "thin/24" in both cases.
        assertShows(view("anna", "output", "preview", "Project", "--set-iconsize", "Mode", "InlineIcon", "Labels", "thick"),
                "\"Labels\"", "Syntax for 'Labels' parameter");
        assertShows(view("anna", "output", "preview", "Project", "--set-iconsize", "Mode", "InlineIcon"), "\"Labels\"");
        assertEquals("thin/24", settings.get("InlineIcon"));
        // Removes the icon setting so later views use the default icon.
        settings.remove("InlineIcon");
    }
}
