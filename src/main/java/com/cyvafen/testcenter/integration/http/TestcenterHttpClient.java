package com.cyvafen.testcenter.integration.http;

import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.json.jsonorg.JSONObject;
import com.cyvafen.testcenter.integration.file.PluginErrorHandler;
import com.cyvafen.testcenter.integration.file.SettingsPersistor;
import com.cyvafen.testcenter.integration.json.TestParser;
import com.cyvafen.testcenter.integration.test.Test;
import com.cyvafen.testcenter.integration.test.TestFeature;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Talks to the TestCenter server for the current user: logs in for a token, turns project names
 * into the server's project ids and asks for test results, which TestParser reads. Every failed
 * request is recorded as a "doRequest" error.
 */
public class TestcenterHttpClient {
    /** Project name to project id, per host, shared by all clients until cleared. */
    private static final Map<String, Map<String, String>> projectIds = new ConcurrentHashMap<String, Map<String, String>>();

    private String host;
    private String token;
    private SettingsPersistor settings;
    private PluginErrorHandler error;

    /**
     * Logs in with the user's e-mail and password and keeps the token as the user's
     * 'testcenter.auth'.
     */
    public TestcenterHttpClient(String host, String user, String password, SettingsPersistor settings, PluginErrorHandler error) {
        this(host, "", settings, error);
        String reply = doRequest("POST", "/api/login", "user=" + encode(user) + "&password=" + encode(password));
        if (reply == null)
            return;
        try {
            this.token = new JSONObject(reply).getString("token");
            settings.persistUsrVal("testcenter.auth", this.token);
        } catch (JSONException ex) {
            error.setError(String.format("TestcenterHttpClient.doRequest(/api/login): no token in reply: %s", ex.getMessage()));
        }
    }

    public TestcenterHttpClient(String host, String authToken, SettingsPersistor settings, PluginErrorHandler error) {
        this.host = host.replaceAll("/+$", "");
        this.token = authToken;
        this.settings = settings;
        this.error = error;
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /**
     * Sends one request and returns the reply body as UTF-8 text. On a refused request or an
     * unreachable server it records the error and returns null; a refused token is also removed
     * from the user's settings, so the next view logs in with the password again.
     */
    private String doRequest(String method, String path, String form) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(host + path).openConnection();
            connection.setRequestMethod(method);
            if (token.length() > 0)
                connection.setRequestProperty("Authorization", "Bearer " + token);
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                error.setError(String.format("TestcenterHttpClient.doRequest(%s): HTTP %d %s", path, status, connection.getResponseMessage()));
                if (status == HttpURLConnection.HTTP_UNAUTHORIZED && token.length() > 0)
                    settings.remUserValue("testcenter.auth");
                return null;
            }
            ReplyStreamBuffer reply = new ReplyStreamBuffer();
            try (ReadableByteChannel in = Channels.newChannel(connection.getInputStream())) {
                ByteBuffer bytes = reply.getBytes();
                while (in.read(bytes) >= 0)
                    if (!bytes.hasRemaining())
                        bytes = reply.getBytes();
            }
            return new String(reply.getCompact(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            error.setError(String.format("TestcenterHttpClient.doRequest(%s): %s: %s", path, ex.getClass().getSimpleName(), ex.getMessage()));
            return null;
        }
    }

    /**
     * The server's id of the named project, from the cache or else from the server's project list.
     * A name the server does not list is returned as it is; null if the list could not be had.
     */
    private String projectId(String project) {
        Map<String, String> ids = projectIds.get(host);
        if (ids == null) {
            String reply = doRequest("GET", "/api/projects", null);
            if (reply == null)
                return null;
            ids = new TestParser(error).projectsMap(reply);
            projectIds.put(host, ids);
        }
        return ids.getOrDefault(project, project);
    }

    public void clearProjectNameCache() {
        projectIds.clear();
    }

    public Test requestTestResult(String project) {
        return requestTestResult(Test.TYPE.project, new String[]{ project }, null);
    }

    public Test requestTestResult(String project, String[] labels) {
        return requestTestResult(Test.TYPE.project, new String[]{ project }, labels);
    }

    public Test requestTestResult(Test.TYPE type, String[] names) {
        return requestTestResult(type, names, null);
    }

    /**
     * names holds the project, then suite, case, feature and scenario as far as given, padded with
     * "". labels are "key=value" texts, or null for no labels.
     */
    public Test requestTestResult(Test.TYPE type, String[] names, String[] labels) {
        String id = projectId(names[0]);
        if (id == null)
            return new TestFeature();
        StringBuilder query = new StringBuilder("/api/results?project=").append(encode(id)).append("&type=").append(type);
        for (int i = 1; i < names.length; i++)
            if (names[i].length() > 0)
                query.append("&name=").append(encode(names[i]));
        if (labels != null)
            for (String label : labels)
                query.append("&label=").append(encode(label));
        String reply = doRequest("GET", query.toString(), null);
        if (reply == null)
            return new TestFeature();
        return new TestParser(error).testResults(reply, names, labels);
    }

    public String getTestCenterBaseURL() {
        return host;
    }

    /**
     * The server's page of that test's result, relative to the base URL. It ends with "?", so
     * text that the view appends to the link lands in the query string, which the page ignores.
     */
    public String getTestCenterLinkURL(Test test) {
        String id = projectId(test.getProject());
        return String.format("/result/%s/%s/%d?", encode(id != null ? id : test.getProject()), encode(test.getBatchID()), test.ID);
    }
}
