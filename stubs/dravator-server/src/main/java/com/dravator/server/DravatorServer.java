/*
 * Listens on a loopback port and gives each accepted socket a daemon thread that reads Object[]
 * requests and answers LOGIN, EXEC, FETCH, CLOSE and CANCEL against in-memory H2 databases, one
 * per database name, each kept alive by an administrator connection. EXEC registers its statement
 * under a new "q" id in a map shared by all sessions, so CANCEL from another socket can flag and
 * cancel it. FETCH returns up to the requested number of rows and closes the query once the rows
 * run out. Any SQLException becomes an ERROR reply, and HY008 is used when the query was canceled.
 */
package com.dravator.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Array;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Dravator database server, which can't be had here. It listens on a loopback
 * port and runs each query on an embedded, in-memory H2 database (one per database name, opened
 * with DATABASE_TO_LOWER=TRUE), answering in the driver's wire protocol: one Object[] of JDK
 * values per message, written with object streams (see com.dravator.transport.Transport).
 * Users and passwords are checked by H2; an empty user logs in with the security token of the
 * settings. Column types are reported by their Dravator names.
 */
public final class DravatorServer implements Closeable {

    private static final Pattern DUMMY_TABLE = Pattern.compile("(?i)\\bsys\\.dummy(\\d+)\\b");

    private final Properties settings;
    private final ServerSocket serverSocket;
    /** One administrator connection per database, which also keeps the database alive. */
    private final Map<String, Connection> databases = new ConcurrentHashMap<>();
    private final Map<String, Query> queries = new ConcurrentHashMap<>();
    private final AtomicLong queryCounter = new AtomicLong();

    /** A running or open query, which CANCEL reaches by its id. */
    private static final class Query {
        final Statement statement;
        volatile boolean canceled;

        Query(Statement statement) {
            this.statement = statement;
        }
    }

    public DravatorServer(Properties settings) throws IOException {
        this.settings = settings;
        this.serverSocket = new ServerSocket(Integer.parseInt(settings.getProperty("port", "0")), 50,
                InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "dravator-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Starts the server with the settings file given (default stubs/dravator-server/server.properties). */
    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/dravator-server/server.properties")) {
            settings.load(in);
        }
        DravatorServer server = new DravatorServer(settings);
        System.out.println("Dravator server stand-in listening on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread session = new Thread(() -> serve(socket), "dravator-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                // the server socket was closed
            }
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        for (Connection admin : databases.values()) {
            try {
                admin.createStatement().execute("SHUTDOWN");
            } catch (SQLException ignored) {
                // already gone
            }
        }
        databases.clear();
    }

    private void serve(Socket socket) {
        Connection connection = null;
        String database = null;
        ResultSet open = null;
        String openId = null;
        try (Socket s = socket) {
            ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream()));
            out.flush();
            ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(s.getInputStream()));
            while (true) {
                Object[] request = (Object[]) in.readObject();
                try {
                    switch ((String) request[0]) {
                        case "LOGIN":
                            database = (String) request[1];
                            connection = login(database, (String) request[2], (String) request[3]);
                            send(out, "OK");
                            break;
                        case "EXEC":
                            openId = "q" + queryCounter.incrementAndGet();
                            open = execute(connection, database, openId, (String) request[1], out);
                            if (open == null) {
                                queries.remove(openId);
                            }
                            break;
                        case "FETCH":
                            Query query = queries.get(openId);
                            if (query == null || query.canceled) {
                                throw new SQLException("Statement was canceled", "HY008", 5);
                            }
                            List<Object[]> rows = new ArrayList<>();
                            boolean end = false;
                            int max = (Integer) request[1];
                            int columns = open.getMetaData().getColumnCount();
                            while (rows.size() < max && !(end = !open.next())) {
                                Object[] row = new Object[columns];
                                for (int i = 0; i < row.length; i++) {
                                    row[i] = value(open.getObject(i + 1));
                                }
                                rows.add(row);
                            }
                            if (end) {
                                closeQuery(openId);
                            }
                            send(out, "ROWS", rows, end);
                            break;
                        case "CLOSE":
                            closeQuery(openId);
                            send(out, "OK");
                            break;
                        case "CANCEL":
                            Query target = queries.get((String) request[1]);
                            if (target != null) {
                                target.canceled = true;
                                target.statement.cancel();
                            }
                            send(out, "OK");
                            break;
                        default:
                            throw new SQLException("Unknown request " + request[0], "08P01", 7);
                    }
                } catch (SQLException e) {
                    if (openId != null && queries.containsKey(openId) && queries.get(openId).canceled) {
                        e = new SQLException("Statement was canceled", "HY008", 5, e);
                    }
                    closeQuery(openId);
                    send(out, "ERROR", e.getSQLState(), e.getMessage(), e.getErrorCode());
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            // the client went away
        } finally {
            closeQuery(openId);
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException ignored) {
                    // already gone
                }
            }
        }
    }

    private static void send(ObjectOutputStream out, Object... message) throws IOException {
        out.writeObject(message);
        out.reset();
        out.flush();
    }

    private void closeQuery(String id) {
        Query query = id == null ? null : queries.remove(id);
        if (query != null) {
            try {
                query.statement.close();
            } catch (SQLException ignored) {
                // already closed
            }
        }
    }

    private Connection login(String database, String user, String password) throws SQLException {
        String url = "jdbc:h2:mem:" + database + ";DATABASE_TO_LOWER=TRUE";
        String adminUser = settings.getProperty("admin.user");
        String adminPassword = settings.getProperty("admin.password");
        synchronized (databases) {
            if (!databases.containsKey(database)) {
                Connection admin = DriverManager.getConnection(url + ";DB_CLOSE_DELAY=-1", adminUser, adminPassword);
                admin.createStatement().execute("CREATE SCHEMA IF NOT EXISTS sys");
                databases.put(database, admin);
            }
        }
        if (user.isEmpty()) {
            if (!password.equals(settings.getProperty("security.token"))) {
                throw new SQLException("Invalid security token", "28000", 4);
            }
            return DriverManager.getConnection(url, adminUser, adminPassword);
        }
        return DriverManager.getConnection(url, user, password);
    }

    /** Runs the SQL; a result set is described and kept open for FETCH, an update is counted. */
    private ResultSet execute(Connection connection, String database, String id, String sql,
            ObjectOutputStream out) throws SQLException, IOException {
        createDummyTables(databases.get(database), sql);
        Statement statement = connection.createStatement();
        queries.put(id, new Query(statement));
        send(out, "QUERY_ID", id);
        if (!statement.execute(sql)) {
            send(out, "COUNT", statement.getLargeUpdateCount());
            statement.close();
            return null;
        }
        ResultSet rs = statement.getResultSet();
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        String[] names = new String[n];
        String[] types = new String[n];
        int[] nullable = new int[n];
        int[] precision = new int[n];
        int[] scale = new int[n];
        for (int i = 0; i < n; i++) {
            names[i] = md.getColumnLabel(i + 1);
            types[i] = typeName(md.getColumnTypeName(i + 1));
            nullable[i] = md.isNullable(i + 1);
            precision[i] = md.getPrecision(i + 1);
            scale[i] = md.getScale(i + 1);
        }
        send(out, "COLUMNS", names, types, nullable, precision, scale);
        return rs;
    }

    /** The system tables sys.dummyN that a query names: N rows, with c1 = 1..N. */
    private void createDummyTables(Connection admin, String sql) throws SQLException {
        Matcher m = DUMMY_TABLE.matcher(sql);
        while (m.find()) {
            synchronized (databases) {
                try (Statement statement = admin.createStatement()) {
                    String table = "sys.dummy" + Long.parseLong(m.group(1));
                    statement.execute("CREATE TABLE IF NOT EXISTS " + table + " (c1 BIGINT)");
                    statement.execute("INSERT INTO " + table + " SELECT \"X\" FROM SYSTEM_RANGE(1, "
                            + Long.parseLong(m.group(1)) + ") WHERE NOT EXISTS (SELECT 1 FROM " + table + ")");
                }
            }
        }
    }

    /** H2's type name as Dravator names it: INTEGER is INT, INTEGER ARRAY is ARRAY(INT), ... */
    static String typeName(String h2Type) {
        String type = h2Type.trim().toUpperCase();
        if (type.endsWith(" ARRAY")) {
            return "ARRAY(" + typeName(type.substring(0, type.length() - " ARRAY".length())) + ")";
        }
        if (type.startsWith("ROW(")) {
            StringBuilder tuple = new StringBuilder("TUPLE(");
            String fields = type.substring(4, type.length() - 1);
            int depth = 0;
            int start = 0;
            for (int i = 0; i <= fields.length(); i++) {
                char c = i < fields.length() ? fields.charAt(i) : ',';
                depth += c == '(' ? 1 : c == ')' ? -1 : 0;
                if (c == ',' && depth == 0) {
                    String field = fields.substring(start, i).trim();
                    // "NAME" TYPE: the name is dropped.
                    String fieldType = field.startsWith("\"") ? field.substring(field.indexOf('"', 1) + 1) : field;
                    tuple.append(start == 0 ? "" : ", ").append(typeName(fieldType));
                    start = i + 1;
                }
            }
            return tuple.append(')').toString();
        }
        type = type.replaceAll("\\(.*\\)", "").trim();
        switch (type) {
            case "TINYINT": return "BYTE";
            case "SMALLINT": return "SHORT";
            case "INTEGER": return "INT";
            case "BIGINT": return "LONG";
            case "REAL": return "FLOAT";
            case "DOUBLE PRECISION": return "DOUBLE";
            case "DECIMAL": return "NUMERIC";
            case "CHARACTER": return "CHAR";
            case "CHARACTER VARYING": return "VARCHAR";
            case "BINARY VARYING": return "VARBINARY";
            case "TIMESTAMP WITH TIME ZONE": return "TIMESTAMP";
            default: return type;
        }
    }

    /** Values as JDK types: an array becomes Object[], a row the Object[] of its fields. */
    private static Object value(Object value) throws SQLException {
        if (value instanceof Array) {
            Object[] elements = (Object[]) ((Array) value).getArray();
            for (int i = 0; i < elements.length; i++) {
                elements[i] = value(elements[i]);
            }
            return elements;
        }
        if (value instanceof ResultSet) {
            ResultSet row = (ResultSet) value;
            row.next();
            Object[] fields = new Object[row.getMetaData().getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = value(row.getObject(i + 1));
            }
            return fields;
        }
        return value;
    }
}
