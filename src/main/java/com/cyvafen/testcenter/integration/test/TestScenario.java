package com.cyvafen.testcenter.integration.test;

/** A BDD scenario of a feature. */
public class TestScenario extends Test {
    public TestScenario(TestFeature feature, String name) {
        super(feature, name, TYPE.scenario);
    }
}
