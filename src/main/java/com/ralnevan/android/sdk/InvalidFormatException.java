package com.ralnevan.android.sdk;

/**
 * Thrown when the api key in the host app's manifest is missing or is not a v4 UUID. Unchecked, so
 * it passes through callers that declare nothing.
 */
public class InvalidFormatException extends RuntimeException {

    public InvalidFormatException(String message) {
        super(message);
    }
}
