package com.torlelin.manager.api;

/**
 * A test as the test manager knows it: its name, the manager's URL and credentials, and the id the
 * manager gave it.
 */
public class TestSession {

    /**
     * Only the name is fixed; the other fields are set by the chained setters and read by
     * ManagerPublisher in this package.
     */
    final String testName;
    String url;
    String username;
    String password;
    String project;
    String accessKey;
    /**
     * Set only by ManagerPublisher.register from the manager's answer.
     */
    String managerTestId;

    /**
     * Created through TestSessionFactory.
     */
    TestSession(String testName) {
        this.testName = testName;
    }

    /**
     * @param url the test manager's URL
     * @return this session
     */
    public TestSession setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * @param username the user to authenticate as, with the password
     * @return this session
     */
    public TestSession setUsername(String username) {
        this.username = username;
        return this;
    }

    /**
     * @param password the user's password
     * @return this session
     */
    public TestSession setPassword(String password) {
        this.password = password;
        return this;
    }

    /**
     * @param project the project the test belongs to
     * @return this session
     */
    public TestSession setProject(String project) {
        this.project = project;
        return this;
    }

    /**
     * @param accessKey the access key to authenticate with, instead of user and password
     * @return this session
     */
    public TestSession setAccessKey(String accessKey) {
        // When set, user and password are not sent at all.
        this.accessKey = accessKey;
        return this;
    }

    /**
     * @return the id the manager gave the test, or null when it is not registered
     */
    public String getManagerTestId() {
        return managerTestId;
    }
}
