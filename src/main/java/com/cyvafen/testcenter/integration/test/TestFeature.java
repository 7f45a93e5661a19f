package com.cyvafen.testcenter.integration.test;

/** A BDD feature of a test case. Without a parent it is the empty result of a failed search. */
public class TestFeature extends Test {
    public TestFeature(TestCase testcase, String name) {
        super(testcase, name, TYPE.feature);
    }

    public TestFeature() {
        super(null, "", TYPE.feature);
    }
}
