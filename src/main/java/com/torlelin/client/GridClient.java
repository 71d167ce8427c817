package com.torlelin.client;

import com.torlelin.client.log.ILogger;
import com.torlelin.client.log.Level;
import com.torlelin.manager.api.ManagerPublisher;
import com.torlelin.manager.api.ManagerPublisherFactory;
import com.torlelin.manager.api.TestSession;
import com.torlelin.manager.api.TestSessionFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContextBuilder;
import org.boon.json.JsonFactory;
import org.boon.json.ObjectMapper;

/**
 * The GridClient is for interacting with TestMonitor and getting devices from the grid
 */
public class GridClient {

    private static final String REST_API_PREFIX = "/api/v1/grid";
    private static final String REST_API_LOCK_DEVICE = "/wait-for-device";
    private static final String REST_API_GET_DEVICES = "/get-devices-information";
    private static final String REST_API_RELEASE_DEVICE = "/release-device";

    private ILogger logger;
    private String userName;
    private String password;
    private String accessKey;
    private String projectName;
    private boolean isSecured;
    private String domain;
    private int port;
    private String url;

    private Level loggerLevel = null;
    private String managerUrl;
    private Object lockReserve = new Object();
    private Object lockRelease = new Object();

    private HttpClientContext context= HttpClientContext.create();

    /**
     * Creates a new instance of <i>GridClient</i>
     *
     * @param userName    enter userName of cloud or testMonitor
     * @param password    enter password of cloud or testMonitor
     * @param projectName enter project name of cloud
     * @see GridClient#GridClient(String accessKey, String url)
     */
    private GridClient(String userName, String password, String projectName) {
        initDefaultLogger();
        // The logger reads loggerLevel each time it logs, so setting the level after creating the
        // logger still takes effect.
        loggerLevel = Level.INFO;
        this.userName = userName;
        this.password = password;
        this.accessKey = null;
        this.projectName = projectName;
    }

    /**
     * Creates a new instance of <i>GridClient</i>
     *
     * @param userName    enter userName of cloud or testMonitor
     * @param password    enter password of cloud or testMonitor
     * @param projectName enter project name of cloud
     * @param domain      enter domain of testMonitor or Grid
     * @param port        enter port of testMonitor or Grid
     * @param isSecured   enter secured flag (true: https, false: http)
     * @see GridClient#GridClient(String accessKey, String domain, int port, boolean isSecured)
     */
    public GridClient(String userName, String password, String projectName, String domain, int port, boolean isSecured) {
        // Delegation comes first so the logger and credentials exist before the address fields are
        // filled.
        this(userName, password, projectName);
        this.isSecured = isSecured;
        this.domain = domain;
        this.port = port;
        this.url = buildURL(this.domain, this.port, this.isSecured);
    }

    /**
     * Creates a new instance of <i>GridClient</i>
     *
     * @param userName    enter userName of cloud or testMonitor
     * @param password    enter password of cloud or testMonitor
     * @param projectName enter project name of cloud
     * @param url      enter full url of testMonitor or Grid
     * @see GridClient#GridClient(String accessKey, String url)
     */
    public GridClient(String userName, String password, String projectName, String url) {
        this(userName, password, projectName);
        boolean protocol = true;
        URL uri;
        try {
            if(!url.startsWith("http")) {
                protocol = false;
                uri = new URL("http://"+url);
            } else {
                uri = new URL(url);
            }
        } catch (MalformedURLException e) {
            // A malformed URL makes the constructor fail with an unchecked exception wrapping the
            // cause.
            throw new RuntimeException(e);

        }
        this.domain = uri.getHost();
        // URL reports -1 when no port is written, so the scheme's default port is used, 80 for
        // http and 443 for https.
        this.port = uri.getPort() != -1 ? uri.getPort() : uri.getDefaultPort();
        // Without a scheme the URL was parsed as http, so only port 443 marks it secured. For
        // example "host:443" gives true and "host:8080" gives false, while an explicit scheme
        // decides by itself.
        this.isSecured = (protocol ? "https".equals(uri.getProtocol()) : port==443);
        this.url = buildURL(this.domain, this.port, this.isSecured);
    }

    /**
     * Creates a new instance of <i>GridClient</i>
     *
     * @param accessKey  enter the access key of Testmonitor for Authentication
     * @param url    enter full url of testMonitor or Grid
     * @see GridClient#GridClient(String userName, String password, String projectName, String url)
     */
    public GridClient(String accessKey, String url) {
        // This delegates with null credentials and sets the key afterwards, so URL parsing and the
        // default logger are already in place.
        this(null, null, null, url);
        this.accessKey = accessKey;
    }

    /**
     * Creates a new instance of <i>GridClient</i>
     *
     * @param accessKey  enter the access key of Testmonitor for Authentication
     * @param domain      enter domain of testMonitor or Grid
     * @param port        enter port of testMonitor or Grid
     * @param isSecured   enter secured flag (true: https, false: http)
     * @see GridClient#GridClient(String userName, String password, String projectName, String domain, int port, boolean isSecured)
     */
    public GridClient(String accessKey, String domain, int port, boolean isSecured) {
        // The key is set after delegation. Its presence later suppresses Basic authentication in
        // getHttpClientContext.
        this(null, null, null, domain, port, isSecured);
        this.accessKey = accessKey;
    }

    private static String buildURL(String domain, int port, boolean isSecured) {
        StringBuilder sb = new StringBuilder();
        sb.append(isSecured ? "https://" : "http://");
        sb.append(domain);
        sb.append(":");
        sb.append(port);
        return sb.toString();
    }

    public static void main(String[] args) {
    }

    private String getFullURL(String request) {
        StringBuilder sb = new StringBuilder();
        sb.append(this.url);
        sb.append(REST_API_PREFIX);
        sb.append(request);
        return sb.toString();
    }

    private HttpClientContext getHttpClientContext() {
        // The auth scheme registry is never set here, so while no access key is given, fresh Basic
        // credentials and an auth cache are installed on every request. With an access key, the
        // Bearer header is used instead.
        if(context.getAuthSchemeRegistry() == null && this.accessKey == null)
        {
            // The cache entry is keyed by host, port and scheme, so these must match the request
            // URL built in buildURL, or the preemptive header is not sent.
            HttpHost targetHost = new HttpHost(this.domain, this.port, isSecured ? "https":"http");
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            credsProvider.setCredentials(
                    AuthScope.ANY,
                    new UsernamePasswordCredentials(this.userName, this.password));
            AuthCache authCache = new BasicAuthCache();

            // Generate BASIC scheme object and add it to the local auth cache
            BasicScheme basicAuth = new BasicScheme();
            // Registering a BasicScheme for the target host in the auth cache makes HttpClient
            // send Basic credentials preemptively, without waiting for a 401 challenge.
            authCache.put(targetHost, basicAuth);

            context.setCredentialsProvider(credsProvider);
            context.setAuthCache(authCache);
        }
        return context;
    }

    protected String getVersion() {
        // Sent to the server as the gridClientVersion form field on every lock request.
        return "11.3";
    }

    protected String getVersionWithBuild() {
        return "11.3.5";
    }

    private String PostRequest(String request, List<BasicNameValuePair> params) {
        String json = "";
        CloseableHttpClient client = null;
        if(this.isSecured) {
            // Trust the certificates of the default trust store, and check the host name
            try {
                SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial((KeyStore) null, null).build();

                client = HttpClients.custom().setSSLContext(sslContext).build();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                throw new InternalException(e, "SSL connection to cloud server failed, NoSuchAlgorithmException",
                        InternalException.INTERNAL_ERROR);
            } catch (KeyManagementException e) {
                e.printStackTrace();
                throw new InternalException(e, "SSL connection to cloud server failed, KeyManagementException",
                        InternalException.INTERNAL_ERROR);
            } catch (KeyStoreException e) {
                e.printStackTrace();
                throw new InternalException(e, "SSL connection to cloud server failed, KeyStoreException",
                        InternalException.INTERNAL_ERROR);
            }
        }
        else {
            client = HttpClientBuilder.create().build();
        }
        try {
            HttpPost post = new HttpPost(getFullURL(request));
            // The projectName header is sent only when non-empty, and the Bearer header only when
            // an access key exists.
            if(this.projectName != null && !this.projectName.isEmpty())
                post.setHeader("projectName", this.projectName);
            if(this.accessKey != null)
                post.setHeader("Authorization", "Bearer "+ this.accessKey);

            post.setEntity(new UrlEncodedFormEntity(params));
            HttpResponse response = client.execute(post, getHttpClientContext());
            // On an IOException the error is logged and the empty string is returned, so callers
            // see "" instead of an exception.
            json = IOUtils.toString(response.getEntity().getContent());
        } catch (IOException ex) {
            logger.log(Level.ERROR, "Post request " + request + " failed, "
                            + "Failed to get response from server\n"
                            + "Please verify your domain, port and secured flag are correct."
                    , ex);
        } finally {
            // A new client is built and closed for every request, so no connection is reused
            // between calls.
            IOUtils.closeQuietly(client);
        }
        return json;
    }

    private String GetRequest(String request) {
        String json = "";
        CloseableHttpClient client = null;
        if(this.isSecured) {
            // Trust the certificates of the default trust store, and check the host name
            try {
                SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial((KeyStore) null, null).build();

                client = HttpClients.custom().setSSLContext(sslContext).build();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                throw new InternalException(e, "SSL connection to cloud server failed, NoSuchAlgorithmException",
                        InternalException.INTERNAL_ERROR);
            } catch (KeyManagementException e) {
                e.printStackTrace();
                throw new InternalException(e, "SSL connection to cloud server failed, KeyManagementException",
                        InternalException.INTERNAL_ERROR);
            } catch (KeyStoreException e) {
                e.printStackTrace();
                throw new InternalException(e, "SSL connection to cloud server failed, KeyStoreException",
                        InternalException.INTERNAL_ERROR);
            }
        }
        else {
            client = HttpClientBuilder.create().build();
        }
        try {
            HttpGet get = new HttpGet(getFullURL(request));
            if(this.projectName != null && !this.projectName.isEmpty())
                get.setHeader("projectName", this.projectName);
            if(this.accessKey != null)
                get.setHeader("Authorization", "Bearer "+ this.accessKey);

            HttpResponse response = client.execute(get, getHttpClientContext());
            // Failures are handled as in PostRequest: logged, with "" returned.
            json = IOUtils.toString(response.getEntity().getContent());
        } catch (IOException e) {
            logger.log(Level.ERROR, "Get request " + request + " failed", e);
        } finally {
            IOUtils.closeQuietly(client);
        }
        return json;
    }

    /**
     * Gets a device which matches the device query.
     * This method will search for device to execute
     * and will timeout after the time specified in the <i><b>timeout</b></i> parameter.
     * In case the method has found a device,
     * the returned client will be locked and may be performed commands.
     * To release the device from execution,
     * use the <i>releaseDeviceFromExecution</i> method of GridClient.
     *
     * @param testName               String name of test
     * @param deviceQuery            the string device query to find the device
     * @param releaseDevice          boolean true: release device after run, false: reserve the device in GridMonitor
     * @param reservationTimeInMinutes int the time allowed for testing in TestMonitor
     * @param timeout                determines how long GridClient will try to find a device before giving up
     * @return an instance of Client class which have the methods to communicate with the
     * remote device. If no device found to match the <i>deviceQuery</i> the method returns null
     * @see ExecutionClient
     */
    public Client lockDeviceForExecution(String testName, String deviceQuery, int reservationTimeInMinutes, long timeout)
    {
        return lockDeviceForExecution(testName, deviceQuery, true, reservationTimeInMinutes, timeout);
    }

    public Client lockDeviceForExecution(String testName, String deviceQuery, boolean releaseDevice, int reservationTimeInMinutes, long timeout)
    {
        // Lock calls on one GridClient run one at a time. Release uses its own monitor and never
        // takes this one, so nesting lockReserve then lockRelease on failure cannot deadlock.
        synchronized (lockReserve) {

            long startTime = System.currentTimeMillis();
            String status = null;
            String message = null;
            Map<String, Object> map = null;
            Map<String, Object> data = null;
            String ehmHostOrIp = null;
            String ehmPort = null;
            String ehmExternalHostOrIp = null;
            String ehmExternalPort = null;
            String sessionId = null;
            String urlPathPrefix = "";
            Client client = null;
            boolean ehmSecured = false;

            // The timeout is in milliseconds of wall time since entry. A timeout of zero or less
            // sends no request and returns null.
            while(timeout > (System.currentTimeMillis()-startTime)) {
                // send request
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(4);
                params.add(new BasicNameValuePair("testName", testName));
                params.add(new BasicNameValuePair("deviceQuery", deviceQuery));
                params.add(new BasicNameValuePair("reservationTimeInMinutes", ""+reservationTimeInMinutes));
                params.add(new BasicNameValuePair("gridClientVersion", getVersion()));
                params.add(new BasicNameValuePair("releaseDevice", ""+releaseDevice));
                // After a QUEUED reply the server's session id is sent back, so later polls refer
                // to the same queue entry instead of starting a new one.
                if (sessionId != null && !sessionId.isEmpty())
                    params.add(new BasicNameValuePair("sessionId", sessionId));

                String json = PostRequest(REST_API_LOCK_DEVICE, params);

                // parse response
                ObjectMapper mapper = JsonFactory.create();
                Object obj = mapper.fromJson(json);
                // A reply that is not a JSON object is skipped, and the request is sent again at
                // once with no pause.
                if (obj instanceof Map<?, ?>)
                {
                    map = (Map<String, Object>) obj;
                    status = map.get("status").toString();
                    if (status != null && !status.isEmpty()) {
                        message = (String)map.get("message");

                        // A SUCCESS reply with missing or empty data also falls through and polls
                        // again at once without sleeping.
                        if (status.equals("SUCCESS")) {
                            data = (Map<String, Object>) map.get("data");
                            if (data != null && !data.isEmpty()) {
                                // Only the first manager URL received is kept. createPublisher
                                // depends on it being set here.
                                if(managerUrl == null || managerUrl.trim().isEmpty()) {
                                    managerUrl = (String) data.get("managerUrl");
                                }
                                sessionId = (String) data.get("sessionId");
                                ehmHostOrIp = (String) data.get("ehmHostOrIp");
                                ehmPort = (String) data.get("ehmPort");
                                ehmExternalHostOrIp = (String) data.get("ehmExternalHostOrIp");
                                ehmExternalPort = (String) data.get("ehmExternalPort");
                                Object securedFlag = data.get("ehmSecured");
                                if (securedFlag != null)
                                    ehmSecured = Boolean.valueOf(securedFlag.toString());
                                Object urlPrefixObj = data.get("ehmUrlPrefix");
                                if (urlPrefixObj != null)
                                    urlPathPrefix = urlPrefixObj.toString();

                                // With a URL prefix the session is reached through the grid's own
                                // host, port and scheme, so the node's internal and external
                                // addresses are ignored.
                                if (urlPathPrefix != null && !urlPathPrefix.isEmpty()) {
                                    ehmHostOrIp = this.domain;
                                    ehmPort = "" + this.port;
                                    ehmSecured = this.isSecured;
                                } else if ((!ehmHostOrIp.equals(ehmExternalHostOrIp) || !ehmPort.equals(ehmExternalPort))
                                        && (ehmExternalHostOrIp != null && !ehmExternalHostOrIp.isEmpty())
                                        && (ehmExternalPort != null && !ehmExternalPort.isEmpty())) {
                                    // The external address replaces the internal one only when it
                                    // differs, is complete, and answers a ping. Otherwise the
                                    // internal address stays in use.
                                    PingJavaClient pingExternalClient = new PingJavaClient(ehmExternalHostOrIp, Integer.parseInt(ehmExternalPort), ehmSecured, sessionId, urlPathPrefix);
                                    try {
                                        pingExternalClient.pingServer();
                                        ehmHostOrIp = ehmExternalHostOrIp;
                                        ehmPort = ehmExternalPort;
                                    } catch(Exception e) {
                                        logger.log(Level.ERROR, "Failed to connect to ExternalHost, try to use Internal address", null);
                                    }
                                }

                                // ehmPort must be a decimal string, or parseInt throws before any
                                // lock is attempted.
                                client = new ExecutionClient(this, ehmHostOrIp, Integer.parseInt(ehmPort), ehmSecured, sessionId, urlPathPrefix);
                                String scheme = (ehmSecured ? "https" : "http") + "://";
                                String link = "Link for view: " + scheme + ehmHostOrIp + ":" + ehmPort  + urlPathPrefix;
                                message = message.replace("Link for view: ", link);
                                logger.log(Level.INFO, message, null);

                                logger.log(Level.INFO, "The method lockDeviceForExecution creating client, HostOrIp: " + ehmHostOrIp + ", Port: " + ehmPort + ", secure: " + ehmSecured, null);
                                logger.log(Level.INFO, "Client version: " + getVersionWithBuild(), null);

                                // The lock wait is the larger of the time spent so far and 20000
                                // ms. For example 5000 ms elapsed gives 20000, and 45000 ms gives
                                // 45000.
                                long currentExecutionTime = System.currentTimeMillis() - startTime;
                                //Wait at least 20 seconds for the device to be locked
                                int timeToLockDevice = (int)Math.max(currentExecutionTime,20000);
                                logger.log(Level.DEBUG, "The method lockPreReservedDevice run with timeout '" + timeToLockDevice + "'", null);
                                try {
                                    client.lockPreReservedDevice(timeToLockDevice);
                                } catch(Exception ex) {
                                    // A failed lock releases the grid session first so the device
                                    // is not left reserved, then the failure is rethrown.
                                    releaseDeviceFromExecution(client);
                                    logger.log(Level.ERROR, "The method lockPreReservedDevice failed, Grid Node was released", null);
                                    throw new InternalException(ex, "The method lockPreReservedDevice failed, Grid Node was released.",
                                            InternalException.INTERNAL_ERROR);
                                }

                                logger.log(Level.INFO, "The method lockDeviceForExecution success with sessionId '" + sessionId + "'", null);
                                return client;
                            }
                        } else if (status.equals("QUEUED")) {
                            try {
                                data = (Map<String, Object>) map.get("data");
                                if (data != null && !data.isEmpty()) {
                                    // The queued message is logged at INFO only on the first
                                    // QUEUED reply, before a session id is known. Later polls log
                                    // at DEBUG.
                                    if(sessionId == null || sessionId.isEmpty()) {
                                        logger.log(Level.INFO, "The method lockDeviceForExecution queued with sessionId '" + data.get("sessionId") + "' \n and message: " + message, null);
                                    }
                                    sessionId = (String)data.get("sessionId");
                                }
                                logger.log(Level.DEBUG, "The method lockDeviceForExecution queued with sessionId '" + sessionId + "' \n and message: " + message, null);
                                // Queued requests are polled every 2.5 seconds. An interrupt
                                // restores the thread's flag and ends the call with an exception
                                // instead of returning null.
                                Thread.sleep(2500);
                            } catch (InterruptedException e) {
                                logger.log(Level.DEBUG, "Interrupted waiting for first ping", e);
                                Thread.currentThread().interrupt();
                                throw new InternalException(e, "The method lockDeviceForExecution was interrupted while queued",
                                        InternalException.INTERNAL_ERROR);
                            }
                        } else {
                            // Any status other than SUCCESS or QUEUED ends the call immediately
                            // with no retry.
                            String errorMessage = "The lockDeviceForExecution failed with error: '" + message + "'";
                            logger.log(Level.ERROR, errorMessage, null);
                            throw new InternalException(null, errorMessage, InternalException.INTERNAL_ERROR);
                        }
                    }
                }
            }

            logger.log(Level.WARN, "The method lockDeviceForExecution with device query '" + deviceQuery
                    + "' command was timeout", null);
            // Reaching the timeout returns null rather than throwing.
            return null;
        }
    }

    /**
     * Gets information about all devices available on the grid.
     * All information the grid knows about the devices.
     *
     * @return json string of all devices on the grid
     */
    public synchronized String getDevicesInformation() {
        String res = "";
        String json = GetRequest(REST_API_GET_DEVICES);
        ObjectMapper mapper = JsonFactory.create();
        Object obj = mapper.fromJson(json);
        // The "data" member is returned as its toString form. A missing member or a non-object
        // reply yields "".
        if (obj != null && obj instanceof Map<?, ?>) {
            Map<? extends String, ? extends Object> map = (Map) obj;
            Object data = map.get("data");
            res = data != null? data.toString() : "";
        } else {
            logger.log(Level.ERROR, "getDevicesInformation command return wrong response.", null);
        }
        return res != null ? res : "";
    }


    /**
     * Releases the device from execution by using the sessionId in the given client.
     * Warning: This method expects the given client to represent a locked device on the grid.
     * Passing an invalid client will result in an exception being thrown.
     *
     * @param client
     *            to be released
     * @return string response from releasing the given client.
     */
    public String releaseDeviceFromExecution(Client client) {
        synchronized (lockRelease) {
            String sessionId = null;
            String json = null;
            // Only an ExecutionClient carries a session id. Null or any other Client type ends in
            // an exception.
            if (client != null && client instanceof ExecutionClient) {
                ExecutionClient executorClient = (ExecutionClient) client;
                sessionId = executorClient.getSessionId();
            }
            if (sessionId != null && !sessionId.isEmpty()) {
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(1);
                params.add(new BasicNameValuePair("sessionId", sessionId));
                // The server reply is returned as-is, or "" if the request failed.
                json = PostRequest(REST_API_RELEASE_DEVICE, params);
            }
            else {
                logger.log(Level.ERROR, "The method releaseDeviceFromExecution failed, client is invalid.", null);
                throw new InternalException(null, "The method releaseDeviceFromExecution failed, client is invalid.",
                        InternalException.INTERNAL_ERROR);
            }
            return json;
        }
    }

    private void initDefaultLogger() {
        logger = new ILogger() {

            @Override
            public void log(Level level, Object msg, Throwable trw) {
                // A null level is printed to stderr whatever loggerLevel is set to.
                if (level == null) {
                    System.err.println("Message logged with null Level: " + msg);
                    return;
                }
                Date date = new Date();
                // Filtering relies on the declaration order of Level, and messages at or above
                // loggerLevel are printed.
                if (level.compareTo(loggerLevel) >= 0) { // check if logger level is below this level
                    switch (level) {
                        case ALL:
                        case DEBUG:
                        case INFO:
                            System.out.println(date + " [" + Thread.currentThread().getName() + "] " + msg);
                            if (trw != null) {
                                trw.printStackTrace(System.out);
                            }
                            break;
                        case ERROR:
                        case FATAL:
                        case WARN:
                            System.err.println(date + " [" + Thread.currentThread().getName() + "] " + msg);
                            if (trw != null) {
                                trw.printStackTrace(System.err);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        };
    }

    /**
     * Create a manager publisher which is nulled publisher when disabled
     * @return ManagerPublisher
     */
    public ManagerPublisher createPublisher(String testName, Client client) {
        // managerUrl is set only by a successful lockDeviceForExecution, so calling this earlier
        // returns the publisher built from null.
        if(managerUrl != null && !managerUrl.trim().isEmpty())
        {
            TestSession testSession = TestSessionFactory.create(testName) //
                    .setUrl(managerUrl).setUsername(this.userName).setPassword(this.password)
                    .setProject(this.projectName).setAccessKey(this.accessKey);
            ManagerPublisher managerPublisher = ManagerPublisherFactory.create(testSession);
            String testId = managerPublisher.getTestSession().getManagerTestId();
            // The manager test id is stored on the client only when it is non-blank.
            if(testId != null && !testId.trim().isEmpty())
                client.setProperty("manager.test.id", testId);
            return managerPublisher;
        }
        else {
            System.err.println("GridClient: manager url is missing, will fail to publish");
            return ManagerPublisherFactory.create(null);
        }
    }
}
