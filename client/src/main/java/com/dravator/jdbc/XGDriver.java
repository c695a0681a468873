/*
 * Registers an instance with DriverManager when the class loads. It turns a matching URL into an
 * XGConnection, which logs in once before it is returned, and declines other URLs with null so
 * DriverManager can try other drivers.
 */
package com.dravator.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The JDBC driver for jdbc:dravator://host:port/database URLs.
 */
public class XGDriver implements Driver {

    private static final Pattern URL = Pattern.compile("jdbc:dravator://([^:/]+):(\\d+)/([^/?;]+)");

    static {
        try {
            // A failure becomes ExceptionInInitializerError, so the class fails to load instead of
            // existing unregistered.
            DriverManager.registerDriver(new XGDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        Matcher m = URL.matcher(url);
        if (!m.matches()) {
            // JDBC asks a driver to answer null for a URL that is not its own.
            return null;
        }
        // Group 2 holds only digits, but a port too large for an int, such as 99999999999, makes
        // parseInt throw NumberFormatException.
        return new XGConnection(m.group(1), Integer.parseInt(m.group(2)), m.group(3), info);
    }

    @Override
    public boolean acceptsURL(String url) {
        return URL.matcher(url).matches();
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
