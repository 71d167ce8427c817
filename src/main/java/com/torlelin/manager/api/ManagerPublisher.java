/*
 * Registers a test with the test manager over its REST API and keeps the session it was built
 * with; a publisher holding a null session stays disabled and makes no request. register sends the
 * test's name and project as JSON, authenticating with a bearer access key when one is set and
 * with Basic user and password otherwise. The id in the answer is stored on the session as its
 * manager test id. Every failure is logged at ERROR instead of thrown, so a failed registration
 * leaves that id unchanged.
 */
package com.torlelin.manager.api;

import com.torlelin.client.Utils;
import com.torlelin.client.log.ILogger;
import com.torlelin.client.log.Level;

import java.nio.charset.Charset;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.boon.json.JsonFactory;
import org.boon.json.ObjectMapper;

/**
 * Publishes a test to the test manager. A publisher without a session is disabled.
 */
public class ManagerPublisher {

    private static final String REST_API_TESTS = "/api/v1/tests";

    private final ILogger logger = Utils.initDefaultLogger(Level.INFO);
    private final TestSession testSession;

    ManagerPublisher(TestSession testSession) {
        this.testSession = testSession;
    }

    /**
     * @return the published test's session, or null when the publisher is disabled
     */
    public TestSession getTestSession() {
        return testSession;
    }

    // Registers the test by its name and project; the id the manager answers becomes the
    // session's manager test id.
    void register() {
        ObjectMapper mapper = JsonFactory.create();
        Map<String, Object> test = new HashMap<String, Object>();
        test.put("name", testSession.testName);
        test.put("project", testSession.project);
        CloseableHttpClient client = HttpClientBuilder.create().build();
        try {
            HttpPost post = new HttpPost(testSession.url + REST_API_TESTS);
            // The access key takes precedence; user and password are sent only when no key is set.
            if (testSession.accessKey != null) {
                post.setHeader("Authorization", "Bearer " + testSession.accessKey);
            } else {
                // For user "user" and password "pw" this is "user:pw", sent as "Basic
                // dXNlcjpwdw==".
                String credentials = testSession.username + ":" + testSession.password;
                post.setHeader("Authorization", "Basic "
                        + Base64.getEncoder().encodeToString(credentials.getBytes(Charset.forName("UTF-8"))));
            }
            post.setEntity(new StringEntity(mapper.toJson(test), ContentType.APPLICATION_JSON));
            HttpResponse response = client.execute(post);
            // The status code is not looked at; success is judged by the body alone.
            Object answer = mapper.fromJson(IOUtils.toString(response.getEntity().getContent(), "UTF-8"));
            // Any answer that is not a JSON object, such as a list or a plain string, yields no id
            // and is treated as a refusal.
            Object id = answer instanceof Map<?, ?> ? ((Map<?, ?>) answer).get("id") : null;
            if (id != null) {
                // Converted with toString, so a numeric id 42 is stored as "42".
                testSession.managerTestId = id.toString();
            } else {
                logger.log(Level.ERROR, "The test manager refused the test '" + testSession.testName + "': " + answer, null);
            }
        } catch (Exception e) {
            logger.log(Level.ERROR, "Failed to register the test with the test manager at " + testSession.url, e);
        } finally {
            IOUtils.closeQuietly(client);
        }
    }
}
