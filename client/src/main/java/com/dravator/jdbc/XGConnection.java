/*
 * Holds one server endpoint, a database name and a private copy of the login properties, and opens
 * a new Transport logged in with those credentials on every call to openTransport. The constructor
 * opens and closes one transport at once, so a bad login fails at connect time. openTransport and
 * queryProperties are package-private, for use by other classes of this package. The volatile
 * closed flag is the only state besides the properties: once close sets it, createStatement and
 * openTransport throw. A static random UUID, made once when the class loads, is shared by every
 * connection in the process and tags result-set metrics. Most other Connection methods throw
 * SQLFeatureNotSupportedException.
 */
package com.dravator.jdbc;

import com.dravator.transport.Transport;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * A session with the server. Each statement runs on a socket of its own, logged in with this
 * connection's credentials, so that statements of one connection run at once.
 */
public class XGConnection implements Connection {

    /** The connection properties the driver reads, by their key. */
    public enum ConnectionProperty {
        /**
         * Each constant holds the exact key looked up in the connection's Properties. Properties
         * keys are case-sensitive, so a property supplied as "User" is not read as the user name.
         */
        USER("user"), PASSWORD("password"), FORCE("force"), DISTRIBUTE_WORK("distributeWork");

        private final String key;

        ConnectionProperty(String key) {
            this.key = key;
        }

        /**
         * openTransport and queryProperties compare against this string, never against the
         * constant's name. Renaming a constant changes nothing on the wire, but changing a key
         * changes which property is read.
         */
        public String key() {
            return key;
        }
    }

    /** This client process's session id, which its metrics are tagged with. */
    public static final String sessionID = UUID.randomUUID().toString();

    /**
     * Host, port and database come from the URL that XGDriver matched and never change, so every
     * Transport this connection opens dials the same endpoint.
     */
    private final String host;
    private final int port;
    private final String database;
    /**
     * getProperties hands out this same object, so edits made through it change the credentials of
     * later transports and the properties sent with later queries.
     */
    private final Properties properties;
    /**
     * Volatile because close may run on one thread while other threads call openTransport or
     * createStatement; without it those threads might keep seeing false. Nothing resets it once it
     * is true.
     */
    private volatile boolean closed;

    /**
     * Copies info instead of keeping it, so later changes the caller makes to its own Properties
     * object do not reach this connection.
     */
    XGConnection(String host, int port, String database, Properties info) throws SQLException {
        this.host = host;
        this.port = port;
        this.database = database;
        this.properties = new Properties();
        this.properties.putAll(info);
        // Logs in once, so that a refused login fails here.
        openTransport().close();
    }

    /** The properties that statements send with their queries; changes apply to later queries. */
    public Properties getProperties() {
        return properties;
    }

    /**
     * Every call opens a fresh Transport, and the caller owns it and must close it. A missing user
     * or password is sent as an empty string, never null.
     */
    Transport openTransport() throws SQLException {
        // Checked before anything is opened, so a closed connection opens no new socket.
        if (closed) {
            throw SQLStates.CONNECTION_CLOSED.clone();
        }
        return Transport.open(host, port, database, properties.getProperty(ConnectionProperty.USER.key(), ""),
                properties.getProperty(ConnectionProperty.PASSWORD.key(), ""));
    }

    /** The properties sent with a query, the password left out. */
    HashMap<String, String> queryProperties() {
        // Builds a new map on each call, so callers may change it freely. stringPropertyNames
        // lists only entries whose key and value are both Strings, so other entries are dropped
        // too; for example {user=a, password=b, force=true} yields {user=a, force=true}.
        HashMap<String, String> sent = new HashMap<>();
        for (String name : properties.stringPropertyNames()) {
            if (!name.equals(ConnectionProperty.PASSWORD.key())) {
                sent.put(name, properties.getProperty(name));
            }
        }
        return sent;
    }

    /**
     * The closed check here makes createStatement fail at once on a closed connection, rather than
     * only when a transport is next requested.
     */
    @Override
    public Statement createStatement() throws SQLException {
        if (closed) {
            throw SQLStates.CONNECTION_CLOSED.clone();
        }
        return new XGStatement(this);
    }

    /**
     * Only sets the flag: transports already handed out, and result sets reading from them, stay
     * open until their owners close them. A second call has no further effect.
     */
    @Override
    public void close() {
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    /**
     * Always reports autocommit on, in line with setAutoCommit, commit and rollback all throwing:
     * there is no client-side transaction to end.
     */
    @Override
    public boolean getAutoCommit() {
        return true;
    }

    @Override
    public String getCatalog() {
        return database;
    }

    /**
     * abort, like most methods below, throws SQLFeatureNotSupportedException, the JDBC exception
     * callers can catch to detect an operation a driver does not offer.
     */
    @Override
    public void abort(Executor arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void clearWarnings() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void commit() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Array createArrayOf(String arg0, Object[] arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Blob createBlob() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Clob createClob() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public NClob createNClob() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Only the no-argument createStatement works. The overloads that take a result-set type,
     * concurrency or holdability throw, so callers cannot ask for other result-set kinds.
     */
    @Override
    public Statement createStatement(int arg0, int arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Statement createStatement(int arg0, int arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Struct createStruct(String arg0, Object[] arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public String getClientInfo(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getHoldability() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Throws. The only catalog information this connection gives is the database name from
     * getCatalog.
     */
    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public String getSchema() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * isValid throws instead of probing the server. Logins are checked only in the constructor and
     * each time openTransport opens a transport.
     */
    @Override
    public boolean isValid(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isWrapperFor(Class<?> arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public String nativeSQL(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public CallableStatement prepareCall(String arg0, int arg1, int arg2, int arg3) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public CallableStatement prepareCall(String arg0, int arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public CallableStatement prepareCall(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public PreparedStatement prepareStatement(String arg0, int[] arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public PreparedStatement prepareStatement(String arg0, String[] arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public PreparedStatement prepareStatement(String arg0, int arg1, int arg2, int arg3) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public PreparedStatement prepareStatement(String arg0, int arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public PreparedStatement prepareStatement(String arg0, int arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Every prepareStatement and prepareCall overload throws, so SQL can only be run as plain text
     * through createStatement.
     */
    @Override
    public PreparedStatement prepareStatement(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void releaseSavepoint(Savepoint arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void rollback() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void rollback(Savepoint arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setAutoCommit(boolean arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setCatalog(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Both setClientInfo methods throw SQLClientInfoException rather than
     * SQLFeatureNotSupportedException, because the interface declares only that exception for
     * them.
     */
    @Override
    public void setClientInfo(String arg0, String arg1) throws SQLClientInfoException {
        throw new SQLClientInfoException();
    }

    @Override
    public void setClientInfo(Properties arg0) throws SQLClientInfoException {
        throw new SQLClientInfoException();
    }

    @Override
    public void setHoldability(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setNetworkTimeout(Executor arg0, int arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setReadOnly(boolean arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Savepoint setSavepoint(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setSchema(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setTransactionIsolation(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * unwrap and isWrapperFor throw, so reaching getProperties from a plain Connection takes an
     * explicit cast to XGConnection.
     */
    @Override
    public <T> T unwrap(Class<T> arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
}
