/*
 * Interactive SQL shell over JDBC: a JLine loop reads each line, strips one trailing semicolon,
 * and sends it to connect, extract or plain statement execution, printing results or errors to the
 * writer. One open Connection is shared by every command; until a connect succeeds, every other
 * command only prints a usage hint. An extract command parses its leading NAME=value options into
 * an ExtractConfiguration and hands the query to an ExtractCoordinator running on a driver
 * statement.
 */
package com.dravator.cli;

import com.dravator.cli.extract.ExtractConfiguration;
import com.dravator.cli.extract.ExtractCoordinator;
import com.dravator.cli.extract.wrappers.ByteArrayWrapperFactory;
import com.dravator.jdbc.XGConnection;
import com.dravator.jdbc.XGStatement;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dravator.shaded.org.apache.commons.lang3.StringUtils;
import dravator.shaded.org.jline.reader.EndOfFileException;
import dravator.shaded.org.jline.reader.LineReader;
import dravator.shaded.org.jline.reader.LineReaderBuilder;
import dravator.shaded.org.jline.reader.UserInterruptException;
import dravator.shaded.org.jline.terminal.Terminal;
import dravator.shaded.org.jline.terminal.TerminalBuilder;

/**
 * The shell: reads commands with JLine, passwords masked on screen and in history.
 * <pre>
 * connect to jdbc:dravator://host:port/database user NAME using PASSWORD   (or password=PASSWORD)
 * extract NAME=value ... query                                            (values quoted when they hold spaces)
 * any SQL statement
 * quit
 * </pre>
 */
public final class DravatorShell {

    /**
     * Groups: 1 is the JDBC URL, 2 the optional user, 3 the password after "using" (which may hold
     * spaces and runs to the end of the line), and 4 the password after "password=". Both password
     * forms may be absent.
     */
    private static final Pattern CONNECT = Pattern.compile(
            "(?i)connect\\s+to\\s+(\\S+)(?:\\s+user\\s+(\\S+))?(?:\\s+using\\s+(.+)|\\s+password=(.+))?");
    /**
     * One option with its trailing whitespace. Group 1 is the name and group 2 the value, which is
     * either a single-quoted string with '' for an embedded quote, a double-quoted string, or a
     * run of non-space characters that may be empty.
     */
    private static final Pattern OPTION = Pattern.compile("([A-Za-z0-9_]+)=('(?:[^']|'')*'|\"[^\"]*\"|\\S*)\\s*");

    private final LineReader reader;
    private final PrintWriter out;
    /**
     * Null until the first successful connect; each later connect replaces it and closes the old
     * one.
     */
    private Connection connection;

    public DravatorShell(LineReader reader, PrintWriter out) {
        this.reader = reader;
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        Terminal terminal = TerminalBuilder.builder().system(true).build();
        LineReader reader = LineReaderBuilder.builder().terminal(terminal)
                .variable(LineReader.HISTORY_FILE, Paths.get(System.getProperty("user.home"), ".dravator_history"))
                .build();
        new DravatorShell(reader, terminal.writer()).run();
    }

    /** Reads and runs commands until quit or the end of input. */
    public void run() {
        // Turns off JLine's '!' history expansion so SQL such as a != b reaches the database
        // unchanged.
        reader.setOpt(LineReader.Option.DISABLE_EVENT_EXPANSION);
        PasswordMaskingCallback masking = new PasswordMaskingCallback(true);
        while (true) {
            String line;
            try {
                // The callback is JLine's mask argument, which filters both what is shown on
                // screen and what goes into history.
                line = reader.readLine("dravator> ", null, masking, null);
            } catch (UserInterruptException e) {
                continue;
            } catch (EndOfFileException e) {
                break;
            }
            // Only one trailing semicolon is removed: "select 1 ;" becomes "select 1", and "quit;"
            // also quits.
            String command = StringUtils.removeEnd(line.trim(), ";").trim();
            if (command.equalsIgnoreCase("quit")) {
                break;
            }
            if (command.isEmpty()) {
                continue;
            }
            try {
                run(command);
            } catch (SQLException | RuntimeException e) {
                out.println("Error: " + e.getMessage());
            }
            out.flush();
        }
        out.flush();
    }

    private void run(String command) throws SQLException {
        Matcher connect = CONNECT.matcher(command);
        if (connect.matches()) {
            Properties properties = new Properties();
            // A missing user is sent as an empty string. The password is trimmed and unquoted, so
            // using 'p w' sends p w.
            properties.setProperty(XGConnection.ConnectionProperty.USER.key(), StringUtils.defaultString(connect.group(2)));
            String password = connect.group(3) != null ? connect.group(3) : connect.group(4);
            properties.setProperty(XGConnection.ConnectionProperty.PASSWORD.key(), unquote(StringUtils.defaultString(password).trim()));
            // The new connection is opened before the old one is closed, so a failed connect
            // leaves the previous connection in use.
            Connection opened = DriverManager.getConnection(connect.group(1), properties);
            if (connection != null) {
                connection.close();
            }
            connection = opened;
            out.println("Connected to " + connect.group(1));
        } else if (connection == null) {
            out.println("Not connected: use connect to jdbc:dravator://host:port/database user NAME using PASSWORD");
        } else if (StringUtils.startsWithIgnoreCase(command, "extract ")) {
            extract(command.substring("extract ".length()).trim());
        } else {
            try (Statement statement = connection.createStatement()) {
                if (statement.execute(command)) {
                    print(statement.getResultSet());
                } else {
                    out.println(statement.getUpdateCount() + " row(s) affected");
                }
            }
        }
    }

    /** Options by name, then the query: extract FILE_PREFIX=out/data HEADER_MODE=FIRST_FILE SELECT ... */
    private void extract(String arguments) throws SQLException {
        Map<String, String> options = new LinkedHashMap<>();
        Matcher option = OPTION.matcher(arguments);
        int queryStart = 0;
        // Options must follow one another from the start with nothing in between, and the first
        // text that isn't NAME=value ends them. Example: "FILE_PREFIX=out/data
        // HEADER_MODE=FIRST_FILE SELECT 1" gives two options and the query "SELECT 1".
        while (option.find(queryStart) && option.start() == queryStart) {
            options.put(option.group(1), unquote(option.group(2)));
            queryStart = option.end();
        }
        String query = arguments.substring(queryStart).trim();
        ExtractConfiguration config = new ExtractConfiguration(options);
        // The cast requires a connection from the Dravator driver; otherwise the
        // ClassCastException is reported by the read loop.
        try (XGStatement statement = (XGStatement) connection.createStatement()) {
            new ExtractCoordinator(query, config, statement, true).extract();
        }
        out.println("Extract done.");
    }

    private void print(ResultSet rs) throws SQLException {
        int columns = rs.getMetaData().getColumnCount();
        List<String> names = new ArrayList<>();
        for (int i = 1; i <= columns; i++) {
            names.add(rs.getMetaData().getColumnName(i));
        }
        out.println(String.join(" | ", names));
        long rows = 0;
        while (rs.next()) {
            List<String> values = new ArrayList<>();
            for (int i = 1; i <= columns; i++) {
                // A byte[] value prints as upper-case hex, so {0x0A, 0xFF} prints as 0AFF. SQL
                // NULL prints as null through String.valueOf.
                Object value = rs.getObject(i);
                values.add(value instanceof byte[]
                        ? ByteArrayWrapperFactory.getWrapper((byte[]) value, ExtractConfiguration.BinaryFormat.HEX).toString()
                        : String.valueOf(value));
            }
            out.println(String.join(" | ", values));
            rows++;
        }
        out.println(rows + " row(s)");
    }

    /** 'it''s' is it's, "a b" is a b; anything else is kept as it is. */
    private static String unquote(String value) {
        // A value is unquoted only when it is at least two characters long and has matching quotes
        // at both ends. A lone ' or "x' is kept as it is.
        if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
            return value.substring(1, value.length() - 1).replace("''", "'");
        }
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }
}
