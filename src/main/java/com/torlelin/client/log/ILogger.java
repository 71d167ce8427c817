package com.torlelin.client.log;

/**
 * Receives the messages the client logs.
 */
public interface ILogger {

    /**
     * Logs a message.
     *
     * @param level   the message's level
     * @param message the message
     * @param trw     the throwable to print with it, or null
     */
    void log(Level level, Object message, Throwable trw);
}
