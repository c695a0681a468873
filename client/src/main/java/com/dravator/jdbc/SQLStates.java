/*
 * A fixed set of SQL state templates, each pairing a five-character SQLSTATE, a numeric vendor
 * code and a message. The instance methods and newGenericException build a fresh SQLException from
 * these fields on each call.
 */
package com.dravator.jdbc;

import java.sql.SQLException;

/**
 * The SQL states that the driver reports. Each constant is a template: clone() and
 * cloneAndSpecify give a new SQLException carrying its state and code.
 */
public final class SQLStates {

    public static final SQLStates OK = new SQLStates("00000", 0, "OK");
    public static final SQLStates GENERIC_ERROR = new SQLStates("HY000", 1, "General error");
    public static final SQLStates CONNECTION_FAILURE = new SQLStates("08001", 2, "Unable to connect to the server");
    public static final SQLStates CONNECTION_CLOSED = new SQLStates("08003", 3, "Connection is closed");
    public static final SQLStates OPERATION_CANCELED = new SQLStates("HY008", 5, "Operation canceled");
    public static final SQLStates INVALID_ARGUMENT = new SQLStates("HY024", 6, "Invalid argument");

    private final String sqlState;
    private final int sqlCode;
    private final String message;

    private SQLStates(String sqlState, int sqlCode, String message) {
        this.sqlState = sqlState;
        this.sqlCode = sqlCode;
        this.message = message;
    }

    public int getSqlCode() {
        return sqlCode;
    }

    @Override
    public SQLException clone() {
        // Returns a new exception on each call, so each throw gets its own stack trace.
        return new SQLException(message, sqlState, sqlCode);
    }

    /**
     * Appends the detail after a colon: CONNECTION_FAILURE.cloneAndSpecify("timeout") gives
     * "Unable to connect to the server: timeout" with state 08001 and code 2.
     */
    public SQLException cloneAndSpecify(String detail) {
        return new SQLException(message + ": " + detail, sqlState, sqlCode);
    }

    public static SQLException newGenericException(Exception e) {
        // Keeps e as the cause and puts its message after GENERIC_ERROR's text, with state HY000
        // and code 1.
        return new SQLException(GENERIC_ERROR.message + ": " + e.getMessage(), GENERIC_ERROR.sqlState,
                GENERIC_ERROR.sqlCode, e);
    }
}
