/*
 * Unchecked exception that RequestDatabase throws when a SQL write fails.
 */
package com.quatera.meghna.exception;

public final class RequestException extends RuntimeException {
    public RequestException(String string, int errorCode) {
        super(string);
    }
}
