package com.cyvafen.testcenter.integration.test;

/** A test suite of a project. */
public class TestSuite extends Test {
    public TestSuite(TestProject project, String name) {
        super(project, name, TYPE.testsuite);
    }
}
