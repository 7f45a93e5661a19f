/*
 * Runs TestcenterHttpClient end to end against a local HTTP server that is started once and fed
 * from a JSON data file. startServer logs in once with anna's password, and the tests depend on
 * that login leaving a token under "testcenter.auth" in the shared SettingsPersistor. Before each
 * test, a fresh client is built from that stored token together with a fresh PluginErrorHandler,
 * so errors from one test never reach the next. The tests check project, suite, case, feature and
 * scenario lookups by result, name path, batch and date, then check failures from an unknown
 * suite, refused credentials and a port with nothing listening.
 */
package com.cyvafen.testcenter.integration.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.cyvafen.testcenter.integration.file.PluginErrorHandler;
import com.cyvafen.testcenter.integration.file.SettingsPersistor;
import com.cyvafen.testcenter.integration.test.Test.RESULT;
import com.cyvafen.testcenter.integration.test.Test.TYPE;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.TestcenterServer;

/** Runs the client against the TestCenter stand-in and its data file stubs/testcenter-data.json. */
class TestcenterHttpClientTest {
    /**
     * These are epoch milliseconds of the batch dates in the data file, and each is exactly one
     * day after the one before: 1712973600000 − 1712887200000 = 86400000.
     */
    private static final long APR12 = 1712887200000L, APR13 = 1712973600000L, APR14 = 1713060000000L;

    private static HttpServer server;
    private static String host;
    private static SettingsPersistor settings;
    private PluginErrorHandler error;
    private TestcenterHttpClient client;

    /**
     * Each call makes a new PluginSettingsFactory, so settings built here share nothing with those
     * of another call. Anna is made the current user of the calling thread, so per-user values are
     * stored under her.
     */
    private static SettingsPersistor annasSettings() {
        UserManager users = new UserManager();
        users.addUser("anna", "anna@example.com", "pw", false);
        users.setRemoteUser("anna");
        return new SettingsPersistor(new PluginSettingsFactory(), users);
    }

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system choose a free port; the base URL is then built from the address
        // actually bound.
        server = TestcenterServer.start(0, "stubs/testcenter-data.json");
        host = String.format("http://%s:%d/", server.getAddress().getHostString(), server.getAddress().getPort());
        settings = annasSettings();
        // The client is thrown away; only the token that this login persists into settings is
        // needed, and useStoredToken reads it.
        new TestcenterHttpClient(host, "anna@example.com", "anna-secret", settings, new PluginErrorHandler(settings));
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    /** Each test asks with the token that the login stored. */
    @BeforeEach
    void useStoredToken() {
        error = new PluginErrorHandler(settings);
        // This constructor takes a stored token instead of an e-mail address and password, so no
        // test logs in again.
        client = new TestcenterHttpClient(host, settings.usrPersisted("testcenter.auth"), settings, error);
    }

    /** What the view shows: result, full name, batch and date. */
    private void assertShown(com.cyvafen.testcenter.integration.test.Test test, RESULT result, String batch, long date, String... names) {
        assertFalse(error.wasError(), error.getErrorTrace());
        assertEquals(result, test.getResult());
        assertEquals(List.of(names), test.getFullName());
        assertEquals(batch, test.getBatchID());
        assertEquals(date, test.getDate());
    }

    @Test
    void projectWithoutAndWithLabels() {
        // Without labels the newest batch, webshop-0414, is chosen.
        assertShown(client.requestTestResult("Webshop"), RESULT.FAIL, "webshop-0414", APR14, "suite_bdd");
        // webshop-0412 carries os=linux too, but only the newest such batch counts
        assertShown(client.requestTestResult("Webshop", new String[]{ "os=linux" }),
                RESULT.FAIL, "webshop-0414", APR14, "suite_login", "suite_bdd");
    }

    @Test
    void suiteAndCaseAndTheirLink() throws Exception {
        // Name arrays here hold the project, then the suite and case levels, with "" standing for
        // the level not asked. The os=windows label picks webshop-0413 even though webshop-0414 is
        // newer.
        assertShown(client.requestTestResult(TYPE.testsuite, new String[]{ "Webshop", "suite_login", "" }, new String[]{ "os=windows" }),
                RESULT.FAIL, "webshop-0413", APR13, "suite_login");
        // the latest batch, webshop-0414, lacks suite_zahlung
        com.cyvafen.testcenter.integration.test.Test test = client.requestTestResult(TYPE.testcase, new String[]{ "Webshop", "suite_zahlung", "tst_überweisung" });
        assertShown(test, RESULT.PASS, "webshop-0413", APR13, "suite_zahlung", "tst_überweisung");
        // the browser sends what the view appends to the link, escaped
        URL page = new URL(client.getTestCenterBaseURL() + client.getTestCenterLinkURL(test) + "%27%20target=%27_blank");
        try (InputStream in = page.openStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The page must name both the dotted suite.case path and the batch, so the appended
            // escaped text must not stop the server from finding the case.
            assertTrue(html.contains("suite_zahlung.tst_überweisung") && html.contains("webshop-0413"), html);
        }
    }

    @Test
    void featureAndScenario() {
        // A feature is asked with a five-element path whose scenario slot is "".
        assertShown(client.requestTestResult(TYPE.feature, new String[]{ "Webshop", "suite_bdd", "tst_orders", "Ordering", "" }),
                RESULT.FAIL, "webshop-0414", APR14, "suite_bdd", "tst_orders", "Ordering");
        // The branch=main label selects webshop-0413, where this scenario passed, over the newer
        // failing batch.
        assertShown(client.requestTestResult(TYPE.scenario, new String[]{ "Webshop", "suite_bdd", "tst_orders", "Ordering", "Pay by invoice" }, new String[]{ "branch=main" }),
                RESULT.PASS, "webshop-0413", APR13, "suite_bdd", "tst_orders", "Ordering", "Pay by invoice");
    }

    @Test
    void notFound() {
        assertFalse(client.requestTestResult(TYPE.testsuite, new String[]{ "Webshop", "suite_none", "" }).isValid());
        // The error names TestParser, so the HTTP exchange succeeded and the lookup failed while
        // the reply was being read.
        assertTrue(error.getError().contains("TestParser"), error.getError());
    }

    @Test
    void refusedPasswordAndToken() {
        // Separate settings keep the shared token in settings intact while this test stores and
        // clears tokens.
        SettingsPersistor other = annasSettings();
        PluginErrorHandler otherError = new PluginErrorHandler(other);
        new TestcenterHttpClient(host, "anna@example.com", "wrong", other, otherError);
        assertTrue(otherError.getError().contains("doRequest"), otherError.getError());
        // A refused login leaves the stored token empty rather than absent.
        assertEquals("", other.usrPersisted("testcenter.auth"));

        other.persistUsrVal("testcenter.auth", "expired");
        otherError = new PluginErrorHandler(other);
        // A refused token makes doRequest fail and clears the stored token back to "".
        assertFalse(new TestcenterHttpClient(host, "expired", other, otherError).requestTestResult("Webshop").isValid());
        assertTrue(otherError.getError().contains("doRequest"), otherError.getError());
        assertEquals("", other.usrPersisted("testcenter.auth"));
    }

    @Test
    void serverNotThere() throws Exception {
        int closed;
        // The socket is closed before use, so nothing listens on its port and the connection is
        // refused with a ConnectException.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        new TestcenterHttpClient("http://" + server.getAddress().getHostString() + ":" + closed, "anna@example.com", "anna-secret", settings, error);
        assertTrue(error.getError().contains("doRequest") && error.getError().contains("ConnectException"), error.getError());
    }
}
