// Stand-in for the TestCenter test-result server (which can't be had here): it answers the plug-in's
// TestcenterHttpClient from a small data file, computing every reply from that file.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves, on the loopback address:
 * POST /api/login (form user, password) -> {"token":...} or 401;
 * GET /api/projects -> {"projects":[{"name","id"}]};
 * GET /api/results?project=ID&type=TYPE&name=...&label=k=v... -> {"results":[...]};
 * GET /result/PROJECTID/BATCH/TESTID -> a small page naming that result.
 * The api calls need the header "Authorization: Bearer TOKEN"; the result page is open to the browser.
 *
 * The data file holds users (email, password) and projects (name, id) with batches (batch, time in
 * ms, labels) of nested tests: suites, cases, features, scenarios, each level under "tests". Only
 * the leaves have figures (passes, warnings, failures, dur); every other total is summed. The
 * tests get ids from 100 up in file order.
 */
public class TestcenterServer {
    private static final List<String> TYPES = Arrays.asList("project", "testsuite", "testcase", "feature", "scenario");

    private final JSONObject data;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 100;

    private TestcenterServer(JSONObject data) {
        this.data = data;
        for (Object project : data.getJSONArray("projects"))
            for (Object batch : ((JSONObject) project).getJSONArray("batches"))
                numberTests((JSONObject) batch);
    }

    private void numberTests(JSONObject node) {
        for (Object test : node.optJSONArray("tests", new JSONArray())) {
            ((JSONObject) test).put("id", nextId++);
            numberTests((JSONObject) test);
        }
    }

    /** Starts the stand-in on the loopback address; port 0 picks a free port. */
    public static HttpServer start(int port, String dataFile) throws IOException {
        TestcenterServer standin = new TestcenterServer(new JSONObject(Files.readString(Path.of(dataFile))));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/login", standin::login);
        server.createContext("/api/projects", standin::projects);
        server.createContext("/api/results", standin::results);
        server.createContext("/result/", standin::resultPage);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.getInteger("testcenter.port", 8091), System.getProperty("testcenter.data", "stubs/testcenter-data.json"));
        System.out.printf("TestCenter stand-in at http://%s:%d%n", server.getAddress().getHostString(), server.getAddress().getPort());
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, List<String>> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        for (Object user : data.getJSONArray("users")) {
            JSONObject u = (JSONObject) user;
            if (u.getString("email").equals(first(form, "user")) && u.getString("password").equals(first(form, "password"))) {
                byte[] bytes = new byte[16];
                random.nextBytes(bytes);
                String token = HexFormat.of().formatHex(bytes);
                tokens.put(token, u.getString("email"));
                reply(exchange, 200, "application/json", new JSONObject().put("token", token).toString());
                return;
            }
        }
        reply(exchange, 401, "application/json", "{\"error\":\"wrong user or password\"}");
    }

    private boolean refused(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ") && tokens.containsKey(auth.substring(7)))
            return false;
        reply(exchange, 401, "application/json", "{\"error\":\"not logged in\"}");
        return true;
    }

    private void projects(HttpExchange exchange) throws IOException {
        if (refused(exchange))
            return;
        JSONArray list = new JSONArray();
        for (Object project : data.getJSONArray("projects"))
            list.put(new JSONObject().put("name", ((JSONObject) project).getString("name")).put("id", String.valueOf(((JSONObject) project).get("id"))));
        reply(exchange, 200, "application/json", new JSONObject().put("projects", list).toString());
    }

    /**
     * A whole project without labels: the latest batch's totals, named by its first failing suite
     * (its first suite if none fails). With labels: one entry per suite of the newest batch that
     * carries them all. A named test: the latest batch that holds it and carries the
     * labels.
     */
    private void results(HttpExchange exchange) throws IOException {
        if (refused(exchange))
            return;
        Map<String, List<String>> query = parse(exchange.getRequestURI().getRawQuery());
        JSONObject project = project(first(query, "project"));
        int depth = TYPES.indexOf(first(query, "type"));
        List<String> names = query.getOrDefault("name", List.of());
        List<String> labels = query.getOrDefault("label", List.of());
        JSONArray results = new JSONArray();
        for (JSONObject batch : project == null ? List.<JSONObject>of() : newestFirst(project)) {
            if (!carries(batch, labels))
                continue;
            if (depth == 0 && labels.isEmpty()) {
                JSONObject named = children(batch).get(0);
                for (JSONObject suite : children(batch))
                    if (figures(suite)[2] > 0) {
                        named = suite;
                        break;
                    }
                results.put(entry(batch, batch, List.of(named), project.get("id")));
                break;
            }
            if (depth == 0) {
                for (JSONObject suite : children(batch))
                    results.put(entry(batch, suite, List.of(suite), suite.get("id")));
                break;
            }
            List<JSONObject> path = find(batch, names, depth);
            if (path != null) {
                JSONObject test = path.get(path.size() - 1);
                results.put(entry(batch, test, path, test.get("id")));
                break;
            }
        }
        reply(exchange, 200, "application/json", new JSONObject().put("results", results).toString());
    }

    /** The page the view links to: /result/PROJECTID/BATCH/TESTID; an unknown test id shows the whole batch. */
    private void resultPage(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getRawPath().split("/");
        JSONObject project = parts.length == 5 ? project(decode(parts[2])) : null;
        JSONObject batch = null;
        for (JSONObject b : project == null ? List.<JSONObject>of() : newestFirst(project))
            if (b.getString("batch").equals(decode(parts[3])))
                batch = b;
        if (batch == null) {
            reply(exchange, 404, "text/html", "<html><body>No such result</body></html>");
            return;
        }
        List<JSONObject> path = findId(batch, decode(parts[4]));
        JSONObject test = path.isEmpty() ? batch : path.get(path.size() - 1);
        StringBuilder name = new StringBuilder();
        for (JSONObject t : path)
            name.append(name.length() > 0 ? "." : "").append(t.getString("name"));
        int[] f = figures(test);
        String result = f[2] > 0 ? "FAIL" : f[1] > 0 ? "WARN" : f[0] > 0 ? "PASS" : "SKIP";
        reply(exchange, 200, "text/html", String.format(
                "<html><head><meta charset='utf-8'><title>TestCenter result</title></head><body>"
                + "<h1>%s: %s</h1><p>%s</p><p>batch %s, executed %s, labels %s</p>"
                + "<p>passes %d, warnings %d, failures %d, %d ms</p></body></html>",
                escape(project.getString("name")), result, escape(path.isEmpty() ? "whole batch" : name.toString()),
                escape(batch.getString("batch")), new Date(batch.getLong("time")), escape(labels(batch)),
                f[0], f[1], f[2], f[3]));
    }

    private static String labels(JSONObject batch) {
        StringBuilder text = new StringBuilder();
        for (String key : new TreeSet<>(batch.getJSONObject("labels").keySet()))
            text.append(text.length() > 0 ? ", " : "").append(key).append('=').append(batch.getJSONObject("labels").getString(key));
        return text.toString();
    }

    private JSONObject project(String id) {
        for (Object project : data.getJSONArray("projects"))
            if (String.valueOf(((JSONObject) project).get("id")).equals(id))
                return (JSONObject) project;
        return null;
    }

    private static List<JSONObject> children(JSONObject node) {
        List<JSONObject> list = new ArrayList<>();
        for (Object child : node.optJSONArray("tests", new JSONArray()))
            list.add((JSONObject) child);
        return list;
    }

    private static List<JSONObject> newestFirst(JSONObject project) {
        List<JSONObject> batches = new ArrayList<>();
        for (Object batch : project.getJSONArray("batches"))
            batches.add((JSONObject) batch);
        batches.sort((a, b) -> Long.compare(b.getLong("time"), a.getLong("time")));
        return batches;
    }

    /** Whether the batch carries every "key=value" label. */
    private static boolean carries(JSONObject batch, List<String> labels) {
        for (String label : labels) {
            String[] kv = label.split("=", 2);
            if (kv.length < 2 || !kv[1].equals(batch.getJSONObject("labels").optString(kv[0], null)))
                return false;
        }
        return true;
    }

    /** The tests from the suite down to the named test at that depth, or null if the batch lacks it. */
    private static List<JSONObject> find(JSONObject batch, List<String> names, int depth) {
        if (names.size() < depth)
            return null;
        List<JSONObject> path = new ArrayList<>();
        JSONObject node = batch;
        for (int i = 0; i < depth; i++) {
            JSONObject next = null;
            for (JSONObject child : children(node))
                if (child.getString("name").equals(names.get(i)))
                    next = child;
            if (next == null)
                return null;
            path.add(node = next);
        }
        return path;
    }

    /** The tests from the suite down to the test with that id; empty if none has it. */
    private static List<JSONObject> findId(JSONObject node, String id) {
        for (JSONObject child : children(node)) {
            if (String.valueOf(child.get("id")).equals(id))
                return new ArrayList<>(List.of(child));
            List<JSONObject> path = findId(child, id);
            if (!path.isEmpty()) {
                path.add(0, child);
                return path;
            }
        }
        return new ArrayList<>();
    }

    /** passes, warnings, failures, dur: a leaf's own, else the sum of its tests'. */
    private static int[] figures(JSONObject node) {
        if (!node.has("tests"))
            return new int[]{ node.getInt("passes"), node.getInt("warnings"), node.getInt("failures"), node.getInt("dur") };
        int[] sum = new int[4];
        for (JSONObject child : children(node)) {
            int[] more = figures(child);
            for (int i = 0; i < sum.length; i++)
                sum[i] += more[i];
        }
        return sum;
    }

    /** One result in the shape TestParser reads; path names the tests from the suite down. */
    private static JSONObject entry(JSONObject batch, JSONObject test, List<JSONObject> path, Object typeId) {
        int[] f = figures(test);
        JSONArray name = new JSONArray();
        for (int i = 0; i < path.size(); i++)
            name.put(new JSONObject().put("name", path.get(i).getString("name")).put("type", TYPES.get(i + 1)).put("id", path.get(i).get("id")));
        JSONObject given = batch.getJSONObject("labels");
        JSONArray labels = new JSONArray();
        for (String key : new TreeSet<>(given.keySet()))
            labels.put(new JSONObject().put("key", key).put("value", given.getString(key)));
        return new JSONObject().put("batch", batch.getString("batch")).put("time", batch.getLong("time")).put("type_id", typeId)
                .put("passes", f[0]).put("warnings", f[1]).put("failures", f[2]).put("dur", f[3])
                .put("name", name).put("runs", new JSONArray().put(new JSONObject().put("labels", labels)));
    }

    private static Map<String, List<String>> parse(String form) {
        Map<String, List<String>> map = new HashMap<>();
        if (form != null)
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                map.computeIfAbsent(decode(kv[0]), k -> new ArrayList<>()).add(kv.length > 1 ? decode(kv[1]) : "");
            }
        return map;
    }

    private static String first(Map<String, List<String>> form, String key) {
        return form.getOrDefault(key, List.of("")).get(0);
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
