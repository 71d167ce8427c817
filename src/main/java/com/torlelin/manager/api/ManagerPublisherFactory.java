package com.torlelin.manager.api;

/**
 * Creates publishers to the test manager.
 */
public class ManagerPublisherFactory {

    /**
     * Creates a publisher, registering the session's test with the manager.
     *
     * @param testSession the test's session, or null for a disabled publisher that reaches no server
     * @return the publisher
     */
    public static ManagerPublisher create(TestSession testSession) {
        ManagerPublisher publisher = new ManagerPublisher(testSession);
        // A null session makes no request; a failed registration still returns a publisher, its
        // session without a manager id.
        if (testSession != null) {
            publisher.register();
        }
        return publisher;
    }
}
