package com.torlelin.manager.api;

/**
 * Creates the sessions of tests published to the test manager.
 */
public class TestSessionFactory {

    /**
     * @param testName the test's name
     * @return a new session for the test
     */
    public static TestSession create(String testName) {
        // Each call gives a separate session whose manager id is null until it is published.
        return new TestSession(testName);
    }
}
