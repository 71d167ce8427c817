/*
 * Checks whether a server answers at a given host and port by handing a ping to a
 * JavaClientInternals built from those settings, and reports any failure as one InternalException.
 */
package com.torlelin.client;

/**
 * provides Java lite client for pinging the server.
 */
public class PingJavaClient extends JavaClientBase {

    private JavaClientInternals internals;

    PingJavaClient(String host, int port, boolean secured) {
        internals = new JavaClientInternals(host, port, secured, false, this);
    }

    PingJavaClient(String host, int port, boolean secured, String sessionId, String urlPrefix) {
        internals = new JavaClientInternals(host, port, secured, sessionId, urlPrefix, this);
    }

	/**
	 * Every exception from the ping becomes an InternalException with a null cause and a fixed
	 * external-host message.
	 */
	public void pingServer() {
        try {
            internals.pingServer();
        } catch (Exception e) {
            throw new InternalException(null, "Connectivity Exception, Failed to connect to External Host",
                    InternalException.INTERNAL_ERROR);
        }
	}

    @Override
    protected String getClientType() {
        return "JavaPing";
    }

	@Override
	protected String getVersion() {
		return "11.3";
	}
}
