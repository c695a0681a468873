/*
 * Runs SQL text on the server, opening a new Transport from the connection for each execution.
 * execute sends EXEC, reads a first reply carrying the query id, then a second reply that is
 * either an update count or column metadata. For metadata it builds an XGResultSet and hands it
 * the transport. Otherwise it closes the transport itself. The statement tracks at most one result
 * set, which execute, getMoreResults and close each close before moving on. A transformer factory
 * set through transformNextResultSet is consumed by the next execution that returns rows. cancel
 * can run from another thread, sending the last seen query id over a separate transport.
 */
package com.dravator.jdbc;

import com.dravator.transport.Transport;
import com.dravator.util.ParquetTransformerFactory;
import com.dravator.util.RowTransformerFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Optional;

/**
 * Runs SQL on the server, each query on a socket of its own.
 */
public class XGStatement implements Statement {

    private final XGConnection connection;
    /**
     * Passed to each XGResultSet at creation, so a change affects only result sets created
     * afterwards.
     */
    private int fetchSize = 1000;
    /**
     * Volatile because cancel may read it from another thread while execute writes it; it is never
     * cleared, so until a new id arrives it still holds the previous query's id.
     */
    private volatile String queryId;
    private RowTransformerFactory nextTransformerFactory;
    private XGResultSet resultSet;
    /**
     * -1 means the last execution produced no count, either because it returned rows or because
     * nothing has run yet.
     */
    private long updateCount = -1;
    private boolean closed;

    XGStatement(XGConnection connection) {
        this.connection = connection;
    }

    /** The next result set hands every row through a transformer acquired from this factory. */
    public void transformNextResultSet(RowTransformerFactory factory) {
        this.nextTransformerFactory = factory;
    }

    /** The server's id of the last query this statement ran, once the server has given it. */
    public Optional<String> getQueryId() {
        return Optional.ofNullable(queryId);
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        if (closed) {
            throw SQLStates.CONNECTION_CLOSED.cloneAndSpecify("statement is closed");
        }
        // Closing the previous result set first releases its resources before a new transport
        // opens and keeps getResultSet from returning a stale set.
        closeResultSet();
        updateCount = -1;
        Transport transport = connection.openTransport();
        try {
            transport.send("EXEC", sql, connection.queryProperties());
            // Storing the id before waiting for the second reply lets cancel target the query
            // while the server is still working on it.
            queryId = (String) transport.receive()[1];
            Object[] reply = transport.receive();
            // A COUNT reply means no result set will take the transport, so it is closed here
            // before returning.
            if ("COUNT".equals(reply[0])) {
                updateCount = (Long) reply[1];
                transport.close();
                return false;
            }
            // Reply elements 1 to 5 are column names, type names, nullability, precision and
            // scale, in that order.
            XGResultSetMetaData metaData = new XGResultSetMetaData((String[]) reply[1], (String[]) reply[2],
                    (int[]) reply[3], (int[]) reply[4], (int[]) reply[5]);
            // Taking the factory and clearing the field makes it apply to this result set alone; a
            // COUNT reply or a failure before this point leaves it set for the next execution.
            RowTransformerFactory factory = nextTransformerFactory;
            nextTransformerFactory = null;
            if (factory instanceof ParquetTransformerFactory) {
                ((ParquetTransformerFactory) factory).initializeIfNeeded(metaData);
            }
            // The transport is handed to the result set and not closed here.
            resultSet = new XGResultSet(this, transport, metaData, fetchSize, factory);
            return true;
        } catch (SQLException | RuntimeException e) {
            transport.close();
            throw e;
        }
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        // A COUNT reply has already closed its transport, so only the error is left to raise.
        if (!execute(sql)) {
            throw SQLStates.INVALID_ARGUMENT.cloneAndSpecify("the statement returned no result set");
        }
        return resultSet;
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        return (int) executeLargeUpdate(sql);
    }

    @Override
    public long executeLargeUpdate(String sql) throws SQLException {
        // The unwanted result set is closed at once so its transport is released before the error
        // is thrown.
        if (execute(sql)) {
            closeResultSet();
            throw SQLStates.INVALID_ARGUMENT.cloneAndSpecify("the statement returned a result set");
        }
        return updateCount;
    }

    /** Asks the server, on a socket of its own, to stop this statement's running query. */
    @Override
    public void cancel() throws SQLException {
        // Reading the volatile field once means the null check and the CANCEL call see the same
        // id; with no id yet, nothing is sent.
        String id = queryId;
        if (id != null) {
            // The executing transport belongs to the running query or its result set, so the
            // cancel request goes over a new one, which try-with-resources closes.
            try (Transport transport = connection.openTransport()) {
                transport.call("CANCEL", id);
            }
        }
    }

    private void closeResultSet() throws SQLException {
        if (resultSet != null) {
            // The field is cleared before close is called, so a close that throws still leaves no
            // result set recorded.
            XGResultSet open = resultSet;
            resultSet = null;
            open.close();
        }
    }

    @Override
    public ResultSet getResultSet() {
        return resultSet;
    }

    @Override
    public int getUpdateCount() {
        return (int) updateCount;
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        // Each execution yields a single result, so this closes it and reports no further results;
        // updateCount -1 together with false marks the end.
        closeResultSet();
        updateCount = -1;
        return false;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        if (rows < 0) {
            throw SQLStates.INVALID_ARGUMENT.cloneAndSpecify("fetch size " + rows);
        }
        // Zero restores the default of 1000; negative sizes are rejected.
        fetchSize = rows == 0 ? 1000 : rows;
    }

    @Override
    public int getFetchSize() {
        return fetchSize;
    }

    @Override
    public void close() throws SQLException {
        // Repeated calls do nothing; the connection stays open, and later execute calls throw
        // CONNECTION_CLOSED.
        if (!closed) {
            closed = true;
            closeResultSet();
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    /**
     * Every method from here to the end throws SQLFeatureNotSupportedException, including batches,
     * warnings, query timeouts and the wrapper methods.
     */
    @Override
    public void addBatch(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void clearBatch() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void clearWarnings() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean execute(String arg0, int[] arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean execute(String arg0, String[] arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean execute(String arg0, int arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int[] executeBatch() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int executeUpdate(String arg0, int[] arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int executeUpdate(String arg0, String[] arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int executeUpdate(String arg0, int arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getFetchDirection() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getMaxFieldSize() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getMaxRows() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean getMoreResults(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getQueryTimeout() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getResultSetConcurrency() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getResultSetType() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isPoolable() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isWrapperFor(Class<?> arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setCursorName(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setEscapeProcessing(boolean arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setFetchDirection(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setMaxFieldSize(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setMaxRows(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setPoolable(boolean arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setQueryTimeout(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T unwrap(Class<T> arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
}
