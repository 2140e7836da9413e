package org.h2.message;

/**
 * A database error; its message carries the error code and the text.
 */
public class DbException extends RuntimeException {

    private static final int FEATURE_NOT_SUPPORTED = 50100;

    private DbException(int errorCode, String text) {
        // The code goes in brackets after the text, as in "Feature not supported: x [50100]", so
        // it can be found in the message.
        super(text + " [" + errorCode + "]");
    }

    public static DbException get(int errorCode, String param) {
        return new DbException(errorCode, param);
    }

    public static DbException getUnsupportedException(String message) {
        return new DbException(FEATURE_NOT_SUPPORTED, "Feature not supported: " + message);
    }
}
