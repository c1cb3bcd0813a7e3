package com.dalnozo.sdk;

/**
 * Simple logger receiving a tag and a message, similar to the native android Log class.
 */
public interface Logger {
    void logError(String tag, String msg);

    void logDebug(String tag, String msg);

    void logWarning(String tag, String msg);
}
