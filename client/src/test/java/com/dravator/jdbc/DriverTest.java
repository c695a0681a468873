/*
 * Exercises the JDBC driver against a live server. It reads back a table with one column of each
 * type, one full row and one row that is null except for i. It checks SQLStates for a wrong
 * password and a failing query, cancels a running query, and reads rows through the extract and
 * Parquet transformers. It also tests XGMatrix validation and ordering, and fetches from two open
 * result sets on one connection. setUp creates the table once, and all tests share its connection.
 */
package com.dravator.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravator.TestServers;
import com.dravator.cli.extract.ExtractConfiguration;
import com.dravator.util.ExtractTransformerFactory;
import com.dravator.util.FlattenedRow;
import com.dravator.util.ParquetRowTransformer;
import com.dravator.util.ParquetTransformerFactory;
import com.dravator.util.Row;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DriverTest {

    private static Connection connection;

    @BeforeAll
    static void setUp() throws Exception {
        connection = TestServers.connect("driver");
        // The second insert sets only i (to NULL), so that row is all nulls and, with NULLS LAST,
        // comes second.
        TestServers.run(connection, "CREATE TABLE t (b TINYINT, s SMALLINT, i INT, l BIGINT, f REAL, d DOUBLE, "
                + "n NUMERIC(10, 2), ok BOOLEAN, c CHAR(2), v VARCHAR(20), dt DATE, tm TIME, ts TIMESTAMP, "
                + "bin BINARY(2), vb VARBINARY(4), u UUID, a INT ARRAY, r ROW(x INT, y VARCHAR(5)))",
                "INSERT INTO t VALUES (1, 2, 3, 4, 1.5, 2.5, 12.34, TRUE, 'ab', 'text', DATE '2024-01-02', "
                + "TIME '10:11:12', TIMESTAMP '2024-01-02 10:11:12.5', X'0102', X'03', "
                + "'123e4567-e89b-12d3-a456-426614174000', ARRAY[1, NULL, 3], ROW(7, 'q'))",
                "INSERT INTO t (i) VALUES (NULL)");
    }

    @Test
    void readsRowsBackWithDravatorTypesAndJdkValues() throws Exception {
        ResultSet rs = connection.createStatement().executeQuery("SELECT * FROM t ORDER BY i NULLS LAST");
        ResultSetMetaData md = rs.getMetaData();
        List<String> types = new ArrayList<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            types.add(md.getColumnTypeName(i));
        }
        // Metadata reports the driver's own type names (BYTE, SHORT, LONG, TUPLE(...)), not the
        // SQL names used in CREATE TABLE.
        assertEquals(List.of("BYTE", "SHORT", "INT", "LONG", "FLOAT", "DOUBLE", "NUMERIC", "BOOLEAN", "CHAR",
                "VARCHAR", "DATE", "TIME", "TIMESTAMP", "BINARY", "VARBINARY", "UUID", "ARRAY(INT)",
                "TUPLE(INT, VARCHAR)"), types);
        // Column 7 is n NUMERIC(10, 2).
        assertEquals(10, md.getPrecision(7));
        assertEquals(2, md.getScale(7));
        assertTrue(rs.next());
        // INT comes back as Integer and BIGINT as Long, by label or by index.
        assertEquals(3, rs.getObject("i"));
        assertEquals(4L, rs.getObject(4));
        assertEquals(new BigDecimal("12.34"), rs.getObject(7));
        assertEquals(true, rs.getObject(8));
        assertEquals("text", rs.getString(10));
        assertEquals(java.sql.Date.valueOf("2024-01-02"), rs.getObject(11));
        assertEquals(java.sql.Time.valueOf("10:11:12"), rs.getObject(12));
        assertEquals(java.sql.Timestamp.valueOf("2024-01-02 10:11:12.5"), rs.getObject(13));
        assertArrayEquals(new byte[] {1, 2}, rs.getBytes(14));
        assertEquals(UUID.fromString("123e4567-e89b-12d3-a456-426614174000"), rs.getObject(16));
        // INT ARRAY maps to XGArray, and the NULL element stays null in the Object[].
        XGArray array = (XGArray) rs.getObject(17);
        assertEquals("INT", array.getBaseTypeName());
        assertArrayEquals(new Object[] {1, null, 3}, (Object[]) array.getArray());
        // ROW(x INT, y VARCHAR(5)) maps to XGTuple with element types in declaration order.
        XGTuple tuple = (XGTuple) rs.getObject(18);
        assertArrayEquals(new String[] {"INT", "VARCHAR"}, tuple.getElementTypes());
        assertArrayEquals(new Object[] {7, "q"}, tuple.getAttributes());
        assertTrue(rs.next());
        // For a null INT, getInt gives 0, so wasNull is what tells it apart from a stored zero.
        assertEquals(0, rs.getInt(3));
        assertTrue(rs.wasNull());
        assertFalse(rs.next());
        rs.close();
    }

    @Test
    void wrongPasswordAndFailingQueryAreSqlExceptions() throws Exception {
        SQLException refused = assertThrows(SQLException.class,
                () -> TestServers.connect("driver", TestServers.ADMIN, "wrong"));
        // 28000 is the standard SQLState for invalid authorization.
        assertEquals("28000", refused.getSQLState());
        SQLException failed = assertThrows(SQLException.class,
                () -> connection.createStatement().executeQuery("SELECT * FROM no_such_table"));
        assertTrue(failed.getMessage().contains("no_such_table"), failed.getMessage());
    }

    @Test
    void cancelEndsARunningQuery() throws Exception {
        XGStatement statement = (XGStatement) connection.createStatement();
        // A cross join of two 100000-row ranges is run on another thread so this thread can cancel
        // it.
        CompletableFuture<ResultSet> running = CompletableFuture.supplyAsync(() -> {
            try {
                return statement.executeQuery("SELECT SUM(a.\"X\" * b.\"X\") FROM SYSTEM_RANGE(1, 100000) a, "
                        + "SYSTEM_RANGE(1, 100000) b");
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
        // Sent until the query ends, since the server may not have started it at the first try.
        while (!running.isDone()) {
            statement.cancel();
            Thread.sleep(100);
        }
        // join wraps the failure in a CompletionException around the lambda's RuntimeException,
        // hence two getCause calls to reach the SQLException.
        Exception e = assertThrows(Exception.class, running::join);
        assertEquals(SQLStates.OPERATION_CANCELED.clone().getSQLState(), ((SQLException) e.getCause().getCause()).getSQLState());
    }

    @Test
    void transformedResultSetsHandTransformedRows() throws Exception {
        // NULL_FORMAT makes nulls print as the text NULL; FILE_PREFIX is given a placeholder
        // value.
        ExtractConfiguration config = new ExtractConfiguration(Map.of("FILE_PREFIX", "unused", "NULL_FORMAT", "NULL"));
        XGStatement statement = (XGStatement) connection.createStatement();
        // Set before each query that should yield transformed rows; the Parquet query below sets
        // its own factory.
        statement.transformNextResultSet(new ExtractTransformerFactory(config));
        XGResultSet rs = (XGResultSet) statement.executeQuery("SELECT i, v FROM t ORDER BY i NULLS LAST");
        rs.next();
        // rowUnsafe gives the transformed row. Its left side holds one CSV line per row, e.g. i=3,
        // v="text" becomes "3,text".
        Row row = rs.getCursor().rowUnsafe();
        assertInstanceOf(FlattenedRow.class, row);
        assertEquals(List.of("3,text"), row.left().get());
        rs.next();
        assertEquals(List.of("NULL,NULL"), rs.getCursor().rowUnsafe().left().get());
        rs.close();

        statement.transformNextResultSet(new ParquetTransformerFactory(config));
        rs = (XGResultSet) statement.executeQuery("SELECT i, v FROM t ORDER BY i NULLS LAST");
        // v is compared through toString, since the Parquet record need not hold a java String.
        rs.returnStringAsUtf8(true);
        rs.next();
        ParquetRowTransformer.DravatorParquetRow record = (ParquetRowTransformer.DravatorParquetRow) rs.getCursor().rowUnsafe();
        assertEquals(3, record.get("i"));
        assertEquals("text", record.get("v").toString());
        rs.close();
    }

    @Test
    void matrixTypesAndRules() throws Exception {
        // getType equals what name2Type gives for the same type name; an unknown name fails in the
        // constructor.
        assertEquals(XGResultSetMetaData.name2Type("DOUBLE"), new XGMatrix("DOUBLE", new Object[][] {{1.0}}).getType());
        assertThrows(SQLException.class, () -> new XGMatrix("NOT_A_TYPE", new Object[][] {{1}}));
        SQLException ragged = assertThrows(SQLException.class,
                () -> new XGMatrix("INT", new Object[][] {{1, 2, 3}, {4, 5, 6}, {7, 8}}));
        // Row indexes count from 0, so row 2 is the third row, whose length 2 differs from the
        // first row's 3.
        assertEquals("Matrix row 2 has different length than first row.", ragged.getMessage());
        assertEquals("Matrix row 0 is null.", assertThrows(SQLException.class,
                () -> new XGMatrix("INT", new Object[][] {null, {1}})).getMessage());
        // A non-numeric element passes construction and fails only when flattened.
        assertThrows(SQLException.class, () -> new XGMatrix("INT", new Object[][] {{1, "x"}}).getFlattened());
        // Flattening reads row by row into doubles: {{1,2},{3,4}} gives 1,2,3,4.
        assertArrayEquals(new double[] {1, 2, 3, 4}, new XGMatrix("INT", new Object[][] {{1, 2}, {3, 4}}).getFlattened());

        XGMatrix oneRow = new XGMatrix("INT", new Object[][] {{9, 9, 9}});
        XGMatrix twoRows = new XGMatrix("INT", new Object[][] {{1}, {2}});
        XGMatrix withNull = new XGMatrix("INT", new Object[][] {{null, 5}});
        XGMatrix small = new XGMatrix("INT", new Object[][] {{1, 5}});
        XGMatrix freed = new XGMatrix("INT", null);
        // One row of 9s sorts before two rows of 1 and 2, so here fewer rows ranks first
        // regardless of values. A null element sorts before 1, elements compare in order (5 < 6),
        // a matrix with null data sorts first, and any matrix is greater than null.
        assertTrue(oneRow.compareTo(twoRows) < 0);
        assertTrue(withNull.compareTo(small) < 0);
        assertTrue(small.compareTo(new XGMatrix("INT", new Object[][] {{1, 6}})) < 0);
        assertTrue(freed.compareTo(small) < 0);
        assertEquals(1, small.compareTo(null));
    }

    @Test
    void statementsOfOneConnectionRunAtOnce() throws Exception {
        Statement first = connection.createStatement();
        Statement second = connection.createStatement();
        // A fetch size of 1 makes each result set go back to the server for later rows while the
        // other statement's results are still open.
        first.setFetchSize(1);
        second.setFetchSize(1);
        ResultSet a = first.executeQuery("SELECT \"X\" FROM SYSTEM_RANGE(1, 3)");
        ResultSet b = second.executeQuery("SELECT \"X\" * 10 FROM SYSTEM_RANGE(1, 3)");
        long sum = 0;
        // A non-short-circuit & advances both result sets each pass: (1+2+3) + (10+20+30) = 66.
        while (a.next() & b.next()) {
            sum += a.getLong(1) + b.getLong(1);
        }
        assertEquals(66, sum);
    }
}
