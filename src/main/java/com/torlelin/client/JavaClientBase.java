package com.torlelin.client;

/**
 * Base of the clients that call an execution host; they tell the host who is calling.
 */
public abstract class JavaClientBase {

    /**
     * @return the type of client that the calls are made by
     */
    protected abstract String getClientType();

    /**
     * @return the version of the client
     */
    protected abstract String getVersion();
}
