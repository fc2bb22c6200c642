/*
 * Base outcome passed to store listeners, with a success flag, a code and a message joined into
 * one string.
 */
package com.obsalia.library.util;

/**
 * Outcome of a store call as the listener receives it. Subclasses read the fields to build their
 * own strings.
 */
public class Result {
    /**
     * The fields are protected so that subclasses can check success and choose between this format
     * and their own.
     */
    protected boolean success;
    protected int code;
    protected String message;

    public Result(boolean success, int code, String message) {
        this.success = success;
        this.code = code;
        this.message = message;
    }

    /**
     * Example: a failure with code 3 and message Timeout gives 0§3§Timeout; a null message prints
     * as null.
     */
    @Override
    public String toString() {
        // Joined with §, the flag written as 1 or 0: flag§code§message.
        return (success ? "1" : "0") + "§" + code + "§" + message;
    }
}
