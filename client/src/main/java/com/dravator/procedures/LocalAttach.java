package com.dravator.procedures;

import com.dravator.jdbc.XGConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class LocalAttach {

    /**
     * Internal utility used to open a JDBC connection to the given database on localhost, authenticating with a
     * security token.
     */
    static Connection doLocalAttach(int port, String database, String b64SecurityToken) throws SQLException {
        // Local connection.
        String url = "jdbc:dravator://localhost:" + port + "/" + database;

        // Add required connection properties
        Properties prop = new Properties();
        // Authentication rests on the token alone. The user name is empty, and the base64 token
        // goes in the password property.
        prop.setProperty(XGConnection.ConnectionProperty.USER.key(), "");
        prop.setProperty(XGConnection.ConnectionProperty.PASSWORD.key(), b64SecurityToken);
        prop.setProperty(XGConnection.ConnectionProperty.FORCE.key(), "true");

        // Resolved through DriverManager, so a driver accepting jdbc:dravator URLs has to be
        // registered.
        return DriverManager.getConnection(url, prop);
    }
}
