/*
 * Unchecked exception for an extract option name or value that is rejected, with a message and an
 * optional cause.
 */
package com.dravator.cli;

/**
 * An option value that doesn't parse.
 */
public class ParseException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
