package com.torlelin.client.file.transfer;

/**
 * Where the files of a session are transferred: the execution host, the session, and the URL path
 * prefix the host is served under.
 */
public class ConnectionInfo {

    /**
     * Read directly by FileTransferService to build transfer URLs; nothing here checks the values,
     * and the session id goes into a query parameter.
     */
    final String host;
    final String sessionId;
    final int port;
    final String urlPathPrefix;
    final boolean secured;

    /**
     * Creates a new instance of <i>ConnectionInfo</i>
     *
     * @param host          the execution host
     * @param sessionId     the session's id, as the host names its files (no colons)
     * @param port          the host's port
     * @param urlPathPrefix the URL path prefix of the host, or empty
     * @param secured       true: https, false: http
     */
    public ConnectionInfo(String host, String sessionId, int port, String urlPathPrefix, boolean secured) {
        this.host = host;
        this.sessionId = sessionId;
        this.port = port;
        this.urlPathPrefix = urlPathPrefix;
        this.secured = secured;
    }
}
