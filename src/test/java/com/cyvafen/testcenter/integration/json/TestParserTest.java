/*
 * Feeds hand-built JSON replies to TestParser.testResults and checks the Test it returns, with no
 * network involved. entry builds one result with its counts, name path and labels, and reply wraps
 * entries as {"results":[...]}. In these tests the requested name array decides the level: one
 * element asks for a project, three for a suite (last "") or a case, and five for a feature (last
 * "") or a scenario. The expected results follow the counts: any failure gives FAIL, otherwise any
 * warning gives WARN, otherwise any pass gives PASS, and all zero gives SKIP. Broken, empty or
 * mistyped replies must give an invalid Test and a TestParser error.
 */
package com.cyvafen.testcenter.integration.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.cyvafen.testcenter.integration.confluence.macro.InfoTableView;
import com.cyvafen.testcenter.integration.file.PluginErrorHandler;
import com.cyvafen.testcenter.integration.file.SettingsPersistor;
import com.cyvafen.testcenter.integration.test.Test;

import java.util.List;

class TestParserTest {
    /**
     * JUnit makes a new instance for each test method by default, so each test starts with an
     * empty error handler.
     */
    private final PluginErrorHandler errors = new PluginErrorHandler(new SettingsPersistor(new PluginSettingsFactory()));
    private final TestParser parser = new TestParser(errors);

    /** One result entry as the server sends it; names are "name:type:id". */
    private static String entry(String batch, long time, int passes, int warnings, int failures, String labels, String... names) {
        // Example: entry("b3", 3000, 5, 0, 2, "", "suite_login:testsuite:4") gives a result whose
        // name list is [{"name":"suite_login","type":"testsuite","id":4}] and whose labels are [].
        // The id goes in unquoted, so it must be numeric text.
        StringBuilder name = new StringBuilder();
        for (String n : names) {
            String[] part = n.split(":");
            // The cast passes the split parts as the format arguments, one part to each of the
            // three %s.
            name.append(name.length() > 0 ? "," : "").append(String.format("{\"name\":\"%s\",\"type\":\"%s\",\"id\":%s}", (Object[]) part));
        }
        return String.format("{\"batch\":\"%s\",\"time\":%d,\"type_id\":7,\"passes\":%d,\"warnings\":%d,\"failures\":%d,\"dur\":12,"
                + "\"name\":[%s],\"runs\":[{\"labels\":[%s]}]}", batch, time, passes, warnings, failures, name, labels);
    }

    private static String reply(String... entries) {
        return "{\"results\":[" + String.join(",", entries) + "]}";
    }

    private static void assertShown(Test test, Test.RESULT result, List<String> names, String batch, long date) {
        assertTrue(test.isValid());
        assertEquals(result, test.getResult());
        assertEquals(names, test.getFullName());
        assertEquals("Bank", test.getProject());
        assertEquals(batch, test.getBatchID());
        assertEquals(date, test.getDate());
    }

    @org.junit.jupiter.api.Test
    void projectWithoutLabelsShowsTheLatestBatchAndItsFirstFailingSuite() {
        // Two failures among five passes give FAIL, and a project-level test shows the suite
        // beneath it.
        Test test = parser.testResults(reply(entry("b3", 3000, 5, 0, 2, "", "suite_login:testsuite:4")), new String[] { "Bank" }, null);
        assertShown(test, Test.RESULT.FAIL, List.of("suite_login"), "b3", 3000);
        assertEquals(Test.TYPE.project, test.type);
        assertFalse(errors.wasError());
    }

    @org.junit.jupiter.api.Test
    void projectWithLabelsCountsEachSuiteOfTheNewestMatchingBatch() {
        String linux = "{\"key\":\"os\",\"value\":\"linux\"}";
        // Both entries share batch b2. One warning in suite_login outweighs the clean
        // suite_transfer, so the project shows WARN with both suites named.
        Test test = parser.testResults(reply(entry("b2", 2000, 3, 1, 0, linux, "suite_login:testsuite:4"),
                entry("b2", 2000, 2, 0, 0, linux, "suite_transfer:testsuite:5")), new String[] { "Bank" }, new String[] { "os=linux" });
        assertShown(test, Test.RESULT.WARN, List.of("suite_login", "suite_transfer"), "b2", 2000);
        assertTrue(test.isLabeled("linux"));
    }

    @org.junit.jupiter.api.Test
    void suiteAndCaseTakeTheirNamesFromTheReply() {
        // The ID comes from the reply's id, 9, and non-ASCII names must pass through unchanged.
        Test suite = parser.testResults(reply(entry("b3", 3000, 4, 0, 0, "", "suite_größe:testsuite:9")),
                new String[] { "Bank", "suite_größe", "" }, null);
        assertShown(suite, Test.RESULT.PASS, List.of("suite_größe"), "b3", 3000);
        assertEquals(9, suite.ID);

        // All counts are zero, so the result is SKIP. The labels in the reply mark the test even
        // though no labels were requested.
        Test testcase = parser.testResults(reply(entry("b3", 3000, 0, 0, 0, "{\"key\":\"os\",\"value\":\"linux\"}",
                "suite_login:testsuite:4", "tst_pin:testcase:11")), new String[] { "Bank", "suite_login", "tst_pin" }, null);
        assertShown(testcase, Test.RESULT.SKIP, List.of("suite_login", "tst_pin"), "b3", 3000);
        assertEquals(11, testcase.ID);
        assertTrue(testcase.isLabeled("linux"));
    }

    @org.junit.jupiter.api.Test
    void featureAndScenarioHangUnderSuiteAndCase() {
        // One pass and one failure give FAIL.
        Test feature = parser.testResults(reply(entry("b2", 2000, 1, 0, 1, "", "suite_bdd:testsuite:1", "tst_cards:testcase:2",
                "Card payment:feature:3")), new String[] { "Bank", "suite_bdd", "tst_cards", "Card payment", "" }, null);
        assertShown(feature, Test.RESULT.FAIL, List.of("suite_bdd", "tst_cards", "Card payment"), "b2", 2000);

        Test scenario = parser.testResults(reply(entry("b2", 2000, 2, 0, 0, "", "suite_bdd:testsuite:1", "tst_cards:testcase:2",
                "Card payment:feature:3", "Pay with PIN:scenario:4")),
                new String[] { "Bank", "suite_bdd", "tst_cards", "Card payment", "Pay with PIN" }, new String[] { "os=linux" });
        assertShown(scenario, Test.RESULT.PASS, List.of("suite_bdd", "tst_cards", "Card payment", "Pay with PIN"), "b2", 2000);
        assertEquals(Test.TYPE.scenario, scenario.type);
        assertTrue(scenario.isLabeled("linux"));
    }

    @org.junit.jupiter.api.Test
    void requestedLabelWithoutValueOrEqualsSignNeitherBreaksTheParseNorTheTable() {
        String suite = entry("b2", 2000, 3, 0, 0, "", "suite_login:testsuite:4");
        // A label with no equals sign must still give a valid test.
        assertTrue(parser.testResults(reply(suite), new String[] { "Bank" }, new String[] { "os" }).isValid());
        // With "os=" the value is empty, so the test counts as labeled with "".
        Test project = parser.testResults(reply(suite), new String[] { "Bank" }, new String[] { "os=" });
        assertTrue(project.isLabeled(""));
        Test labeled = parser.testResults(reply(suite), new String[] { "Bank", "suite_login", "" }, new String[] { "os=" });
        assertTrue(labeled.isLabeled(""));
        StringBuffer table = new StringBuffer();
        new InfoTableView(labeled, "link").renderTableBody(table);
        // The table still shows the label key followed by a colon when its value is empty.
        assertTrue(table.toString().contains(">os:<"));
        assertFalse(errors.wasError());
    }

    @org.junit.jupiter.api.Test
    void brokenOrEmptyRepliesGiveAnInvalidTestAndATestParserError() {
        // A non-JSON body must give exactly this error text.
        assertFalse(parser.testResults("<html>", new String[] { "Bank", "suite_login", "" }, null).isValid());
        assertTrue(errors.catchError("TestParser: Invalid json response"));
        assertFalse(parser.testResults(reply(), new String[] { "Bank", "suite_login", "" }, null).isValid());
        assertTrue(errors.catchByCategory("TestParser"));
        // The reply's only name has type feature where a suite was asked, and the error text is
        // exactly the one asserted.
        Test test = parser.testResults(reply(entry("b1", 1000, 1, 0, 0, "", "x:feature:1")), new String[] { "Bank", "x", "" }, null);
        assertFalse(test.isValid());
        assertEquals("TestParser: Unknown test-type parsed", errors.getError());
    }
}
