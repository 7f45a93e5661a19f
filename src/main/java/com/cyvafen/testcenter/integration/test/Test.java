package com.cyvafen.testcenter.integration.test;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A test result in a tree under a project: project, suite, case, feature, scenario. Each test
 * registers with its parent, so the project keeps its suites.
 */
public abstract class Test {

    public enum RESULT { PASS, FAIL, WARN, SKIP }

    public enum TYPE { project, testsuite, testcase, feature, scenario }

    public String name;
    public int ID;
    public int passes;
    public int warnings;
    public int failures;
    public int skipped;
    /** Milliseconds since the epoch; 0 while unknown. */
    public long date;
    /** The requested labels, as "key=value". */
    public String[] search;
    public TYPE type;

    protected final Test parent;
    protected final List<Test> children = new ArrayList<Test>();
    private final Map<String, String> labels = new LinkedHashMap<String, String>();
    private int duration;

    protected Test(Test parent, String name, TYPE type) {
        this.parent = parent;
        this.name = name;
        this.type = type;
        if (parent != null)
            parent.children.add(this);
    }

    private Test root() {
        return parent == null ? this : parent.root();
    }

    /** True for a test in a tree under a project. */
    public boolean isValid() {
        return root() instanceof TestProject;
    }

    public String getProject() {
        return isValid() ? root().name : "";
    }

    public String getBatchID() {
        return isValid() ? ((TestProject) root()).batch : "";
    }

    /** Its own date, else its nearest ancestor's. */
    public long getDate() {
        if (date != 0 || parent == null)
            return date;
        return parent.getDate();
    }

    /** Its own figures together with those of the tests under it. */
    private int[] figures() {
        int[] sum = { passes, warnings, failures };
        for (Test child : children) {
            int[] more = child.figures();
            for (int i = 0; i < sum.length; i++)
                sum[i] += more[i];
        }
        return sum;
    }

    public RESULT getResult() {
        int[] sum = figures();
        if (sum[2] > 0)
            return RESULT.FAIL;
        if (sum[1] > 0)
            return RESULT.WARN;
        return sum[0] > 0 ? RESULT.PASS : RESULT.SKIP;
    }

    /** The names from the suite down to this test; never empty. */
    public List<String> getFullName() {
        List<String> names = new ArrayList<String>();
        for (Test test = this; test != null && test.type != TYPE.project; test = test.parent)
            names.add(0, test.name);
        if (names.isEmpty())
            names.add(name);
        return names;
    }

    public void addLabel(String key, String value) {
        labels.put(key, value);
    }

    public boolean isLabeled(String value) {
        return labels.containsValue(value);
    }

    public void addDuration(int milliseconds) {
        duration += milliseconds;
    }
}
