package com.cyvafen.testcenter.integration.test;

/** A test case of a suite. */
public class TestCase extends Test {
    public TestCase(TestSuite suite, String name) {
        super(suite, name, TYPE.testcase);
    }
}
