package com.cyvafen.testcenter.integration.test;

import java.util.ArrayList;
import java.util.List;

/** The root of a result tree: a project within one batch. */
public class TestProject extends Test {
    public final String batch;

    public TestProject(String batch, String projectName) {
        super(null, projectName, TYPE.project);
        this.batch = batch;
    }

    /** Without a date of its own, the latest date of its suites. */
    @Override
    public long getDate() {
        if (date != 0)
            return date;
        long latest = 0;
        for (Test suite : children)
            latest = Math.max(latest, suite.date);
        return latest;
    }

    /** The names of its suites. */
    @Override
    public List<String> getFullName() {
        List<String> names = new ArrayList<String>();
        for (Test suite : children)
            names.add(suite.name);
        if (names.isEmpty())
            names.add(name);
        return names;
    }
}
