package com.torlelin.client.log;

/**
 * Logging levels, from the most verbose to the most severe. The default loggers compare levels by
 * this declaration order.
 */
public enum Level {
    /**
     * Compared by ordinal; inserting a constant shifts every later level.
     */
    ALL, DEBUG, INFO, WARN, ERROR, FATAL
}
