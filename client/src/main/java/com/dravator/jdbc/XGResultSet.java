/*
 * Reads one query's rows through a single Transport. next() sends FETCH with the fetch size
 * whenever the buffered batch runs out, then converts each raw row into current, where every
 * getter reads. Column type names from the metadata steer conversion: ARRAY and TUPLE values
 * become XGArray and XGTuple with their parts converted in turn, and top-level Strings may become
 * Utf8. Each result set owns its transport, a bytes-received counter registered in MetricsRegistry
 * and, when given a factory, a RowTransformer. close() sends CLOSE unless a reply has set
 * demFound, then frees all of them. Rows move forward only and cannot be updated.
 */
package com.dravator.jdbc;

import com.dravator.metrics.Metric;
import com.dravator.metrics.MetricsRegistry;
import com.dravator.metrics.PerfCounter;
import com.dravator.transport.Transport;
import com.dravator.util.Row;
import com.dravator.util.RowTransformer;
import com.dravator.util.RowTransformerFactory;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import dravator.shaded.org.apache.avro.util.Utf8;

/**
 * The rows of a query, fetched from the server in batches of the statement's fetch size.
 */
public class XGResultSet implements ResultSet {

    /**
     * Fetch summaries are logged at FINEST through this logger. The message is built inside a
     * supplier, so it costs nothing unless FINEST is enabled.
     */
    private static final Logger LOGGER = Logger.getLogger("com.dravator.jdbc");

    /** Counters of one result set. */
    public static final class Metrics {
        /**
         * Registered in MetricsRegistry by the constructor, handed to the transport through
         * setBytesRecvCounter, and removed from the registry by identity in close().
         */
        public final PerfCounter bytesRecv;

        Metrics(PerfCounter bytesRecv) {
            this.bytesRecv = bytesRecv;
        }
    }

    /** Hands out the current row. */
    public final class Cursor {
        /**
         * The current row, passed through the transformer when the result set has one. The row
         * wraps the result set's own values without a copy, and a transformer may change them.
         */
        public Row rowUnsafe() throws SQLException {
            // Needs a current row: current is null before the first next() and after next()
            // returns false, and Arrays.asList cannot wrap a null array. The view is fixed-size
            // over the very array the getters read.
            Row row = Row.of(Arrays.asList(current));
            return transformer == null ? row : transformer.transform(row);
        }
    }

    /**
     * Returned by getStatement, and closed along with this result set only after
     * closeStatementOnCloseRS(true).
     */
    private final XGStatement statement;
    /**
     * Owned by this result set: every FETCH and CLOSE goes through it, and close() closes it even
     * when CLOSE fails.
     */
    private final Transport transport;
    /**
     * Gives the column type names, by 1-based index, that next() converts with, and the column
     * names that findColumn searches.
     */
    private final XGResultSetMetaData metaData;
    /**
     * Sent with each FETCH and reported by getFetchSize. setFetchSize throws, so this value holds
     * for the result set's whole life.
     */
    private final int fetchSize;
    private final RowTransformerFactory transformerFactory;
    /**
     * Taken from the factory once in the constructor and given back in close(). It is null when no
     * factory was passed, and rowUnsafe then returns rows unchanged.
     */
    private final RowTransformer transformer;
    private final Metrics metrics;
    private final Cursor cursor = new Cursor();
    /**
     * The raw rows of the last FETCH reply. Starting empty with position 0 makes the first next()
     * fetch.
     */
    private List<Object[]> batch = new ArrayList<>();
    /**
     * Index of the next row to hand out within batch; once it reaches batch.size(), the next call
     * fetches again.
     */
    private int position;
    /**
     * Incremented before each fetch, so the first summary carries NO_SEQUENCE_NUMBER + 1. It
     * numbers fetches only for the log line.
     */
    private long sequenceNumber = FetchSummary.NO_SEQUENCE_NUMBER;
    /**
     * Copied from each FETCH reply. Once true, next() stops fetching after the batch is used up,
     * and close() does not send CLOSE.
     */
    private boolean demFound;
    /**
     * Converted values of the row under the cursor. It is null before the first row and after the
     * end, which getObject reports as no current row.
     */
    private Object[] current;
    /**
     * Set by every getObject call, including the ones made inside getString, getInt and the other
     * typed getters, so it describes the last column read by any getter.
     */
    private boolean wasNull;
    private boolean closed;
    private boolean closeStatementOnClose;
    /**
     * These flags are read at conversion time, not when set: a change applies from the next row
     * that next() converts, and the row already in current keeps its form.
     */
    private boolean quoteArrayVarchars;
    private boolean stringAsUtf8;

    /**
     * Sends nothing to the server; the first request waits for the first next(). The counter's
     * path is tagged with the statement's query id, or an empty string when there is none, and
     * with the process-wide session id.
     */
    XGResultSet(XGStatement statement, Transport transport, XGResultSetMetaData metaData, int fetchSize,
            RowTransformerFactory transformerFactory) {
        this.statement = statement;
        this.transport = transport;
        this.metaData = metaData;
        this.fetchSize = fetchSize;
        this.transformerFactory = transformerFactory;
        this.transformer = transformerFactory == null ? null : transformerFactory.acquire();
        this.metrics = new Metrics(MetricsRegistry.instance().getCounter(
                Metric.MetricPath.create("resultset.bytesRecv", Arrays.asList(
                        Metric.NamedTag.of(Metric.Tag.QUERY_ID, statement.getQueryId().orElse("")),
                        Metric.NamedTag.of(Metric.Tag.CLIENT_SESSION_ID, XGConnection.sessionID))),
                PerfCounter.ThreadingModel.MULTI_THREADED, Metric.DataType.LONG,
                Metric.CounterType.INCREMENTAL_VALUE, Metric.Units.UNITLESS));
        // Done last, once metrics exists. The same finally block in close() closes this transport
        // and unregisters the counter.
        transport.setBytesRecvCounter(metrics.bytesRecv);
    }

    /**
     * Returns the same Cursor on every call; its rowUnsafe reads whichever row is current at the
     * moment it is called.
     */
    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Never empty here, because metrics is final and set in the constructor.
     */
    public Optional<Metrics> getMetrics() {
        return Optional.of(metrics);
    }

    /** Whether closing this result set also closes its statement. */
    public void closeStatementOnCloseRS(boolean close) {
        // Read only in close(). True makes close() also close the statement, after the transport
        // is closed and the transformer is released.
        this.closeStatementOnClose = close;
    }

    /** Whether VARCHAR elements are quoted in an array's text. */
    public void setQuoteArrayVarchars(boolean quote) {
        this.quoteArrayVarchars = quote;
    }

    /** Whether VARCHAR and CHAR values come as avro Utf8 rather than String. */
    public void returnStringAsUtf8(boolean utf8) {
        // convert applies this only to top-level values, so Strings inside arrays and tuples stay
        // String even when the flag is true.
        this.stringAsUtf8 = utf8;
    }

    /**
     * Serves rows from batch until it runs out, then fetches, and loops again if a reply held no
     * rows. With fetch size 100 and 250 rows, replies of 100, 100 and 50 rows, the last with
     * demFound true, give 250 true results and then false with no fourth FETCH. If the 50-row
     * reply had demFound false, one more FETCH would be sent, and an empty reply with demFound
     * true would end the loop.
     */
    @Override
    public boolean next() throws SQLException {
        checkOpen();
        while (position >= batch.size()) {
            if (demFound) {
                current = null;
                return false;
            }
            // The reply is read as follows: element 1 is the list of raw rows and element 2 is the
            // demFound flag; element 0 is not read.
            Object[] reply = transport.call("FETCH", fetchSize);
            @SuppressWarnings("unchecked")
            List<Object[]> rows = (List<Object[]>) reply[1];
            FetchSummary summary = new FetchSummary();
            summary.setSequenceNumber(++sequenceNumber);
            summary.setNumRows(rows.size());
            summary.setDemFound((Boolean) reply[2]);
            LOGGER.log(Level.FINEST, () -> String.format("query %s fetched %s", statement.getQueryId().orElse(""), summary));
            // Every row of a reply that sets demFound is still returned; the flag only stops
            // further fetches once those rows are used up.
            batch = rows;
            position = 0;
            demFound = summary.isDemFound();
        }
        Object[] raw = batch.get(position++);
        // A new array for each row, so a Row already taken from rowUnsafe keeps the previous row's
        // values after the cursor moves.
        current = new Object[raw.length];
        for (int i = 0; i < raw.length; i++) {
            // Types are looked up at i + 1 because metadata columns are numbered from 1 while the
            // raw row is indexed from 0.
            current[i] = convert(raw[i], metaData.getColumnTypeName(i + 1), true);
        }
        return true;
    }

    /** Arrays become XGArray and tuples XGTuple, their elements converted in turn. */
    private Object convert(Object value, String typeName, boolean topLevel) {
        // Null passes through at every depth, so a null array element stays null inside XGArray.
        if (value == null) {
            return null;
        }
        // Type names are matched by prefix. Every element of an array is converted with the first
        // type that elementTypes returns.
        if (typeName.startsWith("ARRAY(")) {
            String elementType = XGResultSetMetaData.elementTypes(typeName)[0];
            // Elements are converted into a clone, so the raw array still held in batch is left
            // unchanged.
            Object[] elements = ((Object[]) value).clone();
            for (int i = 0; i < elements.length; i++) {
                // With topLevel false, nested Strings never become Utf8, while nested ARRAY and
                // TUPLE types are still converted recursively.
                elements[i] = convert(elements[i], elementType, false);
            }
            return new XGArray(elementType, elements, quoteArrayVarchars);
        }
        if (typeName.startsWith("TUPLE(")) {
            String[] elementTypes = XGResultSetMetaData.elementTypes(typeName);
            Object[] attributes = ((Object[]) value).clone();
            for (int i = 0; i < attributes.length; i++) {
                // Attribute i takes type i, so the value and its type list must have the same
                // length.
                attributes[i] = convert(attributes[i], elementTypes[i], false);
            }
            return new XGTuple(elementTypes, attributes);
        }
        // Any top-level String becomes Utf8 when the flag is set, whatever the column's type name
        // is. Other types and nested Strings pass through unchanged.
        if (topLevel && stringAsUtf8 && value instanceof String) {
            return new Utf8((String) value);
        }
        return value;
    }

    /**
     * Only next() and getObject, and through it the typed getters, call this. findColumn,
     * getMetaData, getStatement and getFetchSize keep working after close.
     */
    private void checkOpen() throws SQLException {
        if (closed) {
            // Uses the CONNECTION_CLOSED state with its own message, so a closed result set
            // reports the same state as a closed connection.
            throw SQLStates.CONNECTION_CLOSED.cloneAndSpecify("result set is closed");
        }
    }

    /**
     * A second call returns at once. closed is set first, so if CLOSE fails the result set still
     * counts as closed, the cleanup in finally still runs, and the CLOSE error then reaches the
     * caller.
     */
    @Override
    public void close() throws SQLException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            // CLOSE is sent only when no FETCH reply has set demFound.
            if (!demFound) {
                transport.call("CLOSE");
            }
        } finally {
            transport.close();
            // Removes by identity, so only this result set's counter goes, even if another counter
            // carries the same tags.
            MetricsRegistry.instance().removeIf(m -> m == metrics.bytesRecv);
            if (transformer != null) {
                transformerFactory.release(transformer);
            }
            // The statement is closed last, after this result set's own resources.
            if (closeStatementOnClose) {
                statement.close();
            }
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public ResultSetMetaData getMetaData() {
        return metaData;
    }

    @Override
    public Statement getStatement() {
        return statement;
    }

    @Override
    public int findColumn(String columnLabel) throws SQLException {
        // Compares column names, not labels, ignoring case, and returns the first match; with two
        // columns named ID, the second cannot be reached by name. It reads only metaData, so it
        // also works after close.
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            if (metaData.getColumnName(i).equalsIgnoreCase(columnLabel)) {
                return i;
            }
        }
        // An unknown name fails with INVALID_ARGUMENT instead of returning a sentinel index.
        throw SQLStates.INVALID_ARGUMENT.cloneAndSpecify("no column " + columnLabel);
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        checkOpen();
        // Before the first next() and after next() returns false, there is no row to read.
        if (current == null) {
            throw SQLStates.INVALID_ARGUMENT.cloneAndSpecify("no current row");
        }
        // Bounds come from the row itself, 1 to current.length, so index 0 or one past the last
        // column fails with INVALID_ARGUMENT.
        if (columnIndex < 1 || columnIndex > current.length) {
            throw SQLStates.INVALID_ARGUMENT.cloneAndSpecify("no column " + columnIndex);
        }
        Object value = current[columnIndex - 1];
        // Updated on every successful read, so wasNull() reflects the column last read through any
        // getter.
        wasNull = value == null;
        return value;
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException {
        // Resolves the name first, so an unknown name fails with INVALID_ARGUMENT even on a closed
        // result set, before getObject's open check runs.
        return getObject(findColumn(columnLabel));
    }

    @Override
    public boolean wasNull() {
        return wasNull;
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        Object value = getObject(columnIndex);
        // Uses toString of the converted value, so XGArray, XGTuple and Utf8 values are rendered
        // by their own toString.
        return value == null ? null : value.toString();
    }

    @Override
    public String getString(String columnLabel) throws SQLException {
        return getString(findColumn(columnLabel));
    }

    /**
     * Shared by the numeric getters: Number values are returned as they are, and other values are
     * parsed from their trimmed text. " 42 " gives 42, while "abc", or a Boolean whose text is
     * "true", fails with INVALID_ARGUMENT.
     */
    private Number number(int columnIndex) throws SQLException {
        Object value = getObject(columnIndex);
        if (value == null || value instanceof Number) {
            return (Number) value;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            throw SQLStates.INVALID_ARGUMENT.cloneAndSpecify("not a number: " + value);
        }
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        Number value = number(columnIndex);
        // SQL NULL reads as 0, so use wasNull() to tell it from a real zero. intValue narrows: a
        // Long 4294967297 gives 1, and a BigDecimal 3.9 gives 3.
        return value == null ? 0 : value.intValue();
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        Number value = number(columnIndex);
        // NULL reads as 0. longValue drops any fraction, so text "7.8" parsed as a BigDecimal
        // gives 7.
        return value == null ? 0 : value.longValue();
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        Number value = number(columnIndex);
        // NULL reads as 0.0. A BigDecimal with more significant digits than a double can hold is
        // rounded.
        return value == null ? 0 : value.doubleValue();
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        Number value = number(columnIndex);
        // Other Number types go through toString, so a Double 0.1 gives BigDecimal 0.1 rather than
        // its longer exact binary value, and an Integer 7 gives 7.
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        Object value = getObject(columnIndex);
        // Booleans come back as stored, and NULL reads as false. Any other value is true when
        // getInt is non-zero: 2 gives true, 0.5 gives false because intValue drops the fraction,
        // and "yes" fails with INVALID_ARGUMENT. This path reads the column twice.
        return value instanceof Boolean ? (Boolean) value : value != null && getInt(columnIndex) != 0;
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        // This getter and the date, time, timestamp and array getters below only cast: NULL gives
        // null, and a value of another type raises ClassCastException, not SQLException.
        return (byte[]) getObject(columnIndex);
    }

    @Override
    public Date getDate(int columnIndex) throws SQLException {
        return (Date) getObject(columnIndex);
    }

    @Override
    public Time getTime(int columnIndex) throws SQLException {
        return (Time) getObject(columnIndex);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        return (Timestamp) getObject(columnIndex);
    }

    @Override
    public Array getArray(int columnIndex) throws SQLException {
        return (Array) getObject(columnIndex);
    }

    @Override
    public int getFetchSize() {
        // Reports the size given at construction, the same one each FETCH sends.
        return fetchSize;
    }

    /**
     * absolute, first, last, previous and the other movement methods throw: batch holds only the
     * latest reply and rows already passed are dropped, so only next() can move the cursor.
     */
    @Override
    public boolean absolute(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void afterLast() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void beforeFirst() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void cancelRowUpdates() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void clearWarnings() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void deleteRow() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean first() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Label getters other than getObject(String) and getString(String) throw; resolve the label
     * with findColumn and call the index form instead.
     */
    @Override
    public Array getArray(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public InputStream getAsciiStream(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public InputStream getAsciiStream(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * The scale-taking getBigDecimal forms throw; only getBigDecimal(int) returns a value.
     */
    @Override
    public BigDecimal getBigDecimal(String arg0, int arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public BigDecimal getBigDecimal(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public BigDecimal getBigDecimal(int arg0, int arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public InputStream getBinaryStream(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public InputStream getBinaryStream(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Blob getBlob(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Blob getBlob(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean getBoolean(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * getByte, getShort and getFloat throw by index and by label; read with getInt, getLong or
     * getDouble and narrow the result in the caller.
     */
    @Override
    public byte getByte(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public byte getByte(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public byte[] getBytes(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Reader getCharacterStream(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Reader getCharacterStream(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Clob getClob(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Clob getClob(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * getConcurrency, getType and getHoldability throw rather than report the read-only,
     * forward-only behaviour that the other methods show.
     */
    @Override
    public int getConcurrency() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public String getCursorName() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Date getDate(String arg0, Calendar arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Date getDate(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Date getDate(int arg0, Calendar arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public double getDouble(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getFetchDirection() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public float getFloat(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public float getFloat(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getHoldability() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getInt(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public long getLong(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Reader getNCharacterStream(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Reader getNCharacterStream(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public NClob getNClob(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public NClob getNClob(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public String getNString(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public String getNString(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T getObject(String arg0, Class<T> arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Object getObject(String arg0, Map<String, Class<?>> arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Typed getObject forms throw; the plain getObject returns the converted value, whose class
     * the caller must check.
     */
    @Override
    public <T> T getObject(int arg0, Class<T> arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Object getObject(int arg0, Map<String, Class<?>> arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Ref getRef(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Ref getRef(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * getRow throws. The position field counts rows within the current batch only, not from the
     * start of the result.
     */
    @Override
    public int getRow() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public RowId getRowId(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public RowId getRowId(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public SQLXML getSQLXML(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public SQLXML getSQLXML(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public short getShort(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public short getShort(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * The Calendar forms throw. getDate, getTime and getTimestamp by index return the stored
     * object as it is, with no time-zone shift.
     */
    @Override
    public Time getTime(String arg0, Calendar arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Time getTime(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Time getTime(int arg0, Calendar arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Timestamp getTimestamp(String arg0, Calendar arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Timestamp getTimestamp(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Timestamp getTimestamp(int arg0, Calendar arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getType() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public URL getURL(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public URL getURL(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public InputStream getUnicodeStream(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public InputStream getUnicodeStream(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void insertRow() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isBeforeFirst() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isFirst() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isLast() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * unwrap and isWrapperFor throw, so getCursor, getMetrics and the flag setters are reachable
     * only by casting to XGResultSet.
     */
    @Override
    public boolean isWrapperFor(Class<?> arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean last() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void moveToInsertRow() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean previous() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void refreshRow() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean relative(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean rowDeleted() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean rowInserted() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean rowUpdated() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setFetchDirection(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Throws; fetchSize is final, so every FETCH of this result set sends the size fixed at
     * construction.
     */
    @Override
    public void setFetchSize(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T unwrap(Class<T> arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Every update method throws: values live only in current, as converted copies of a fetched
     * row, and this class sends no changes to the server.
     */
    @Override
    public void updateArray(String arg0, Array arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateArray(int arg0, Array arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateAsciiStream(String arg0, InputStream arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateAsciiStream(String arg0, InputStream arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateAsciiStream(String arg0, InputStream arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateAsciiStream(int arg0, InputStream arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateAsciiStream(int arg0, InputStream arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateAsciiStream(int arg0, InputStream arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBigDecimal(String arg0, BigDecimal arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBigDecimal(int arg0, BigDecimal arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBinaryStream(String arg0, InputStream arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBinaryStream(String arg0, InputStream arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBinaryStream(String arg0, InputStream arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBinaryStream(int arg0, InputStream arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBinaryStream(int arg0, InputStream arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBinaryStream(int arg0, InputStream arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBlob(String arg0, InputStream arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBlob(String arg0, InputStream arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBlob(String arg0, Blob arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBlob(int arg0, InputStream arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBlob(int arg0, InputStream arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBlob(int arg0, Blob arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBoolean(String arg0, boolean arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBoolean(int arg0, boolean arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateByte(String arg0, byte arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateByte(int arg0, byte arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBytes(String arg0, byte[] arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateBytes(int arg0, byte[] arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateCharacterStream(String arg0, Reader arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateCharacterStream(String arg0, Reader arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateCharacterStream(String arg0, Reader arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateCharacterStream(int arg0, Reader arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateCharacterStream(int arg0, Reader arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateCharacterStream(int arg0, Reader arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateClob(String arg0, Reader arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateClob(String arg0, Reader arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateClob(String arg0, Clob arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateClob(int arg0, Reader arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateClob(int arg0, Reader arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateClob(int arg0, Clob arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateDate(String arg0, Date arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateDate(int arg0, Date arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateDouble(String arg0, double arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateDouble(int arg0, double arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateFloat(String arg0, float arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateFloat(int arg0, float arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateInt(String arg0, int arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateInt(int arg0, int arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateLong(String arg0, long arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateLong(int arg0, long arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNCharacterStream(String arg0, Reader arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNCharacterStream(String arg0, Reader arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNCharacterStream(int arg0, Reader arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNCharacterStream(int arg0, Reader arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNClob(String arg0, Reader arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNClob(String arg0, Reader arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNClob(String arg0, NClob arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNClob(int arg0, Reader arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNClob(int arg0, Reader arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNClob(int arg0, NClob arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNString(String arg0, String arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNString(int arg0, String arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNull(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateNull(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateObject(String arg0, Object arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateObject(String arg0, Object arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateObject(int arg0, Object arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateObject(int arg0, Object arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateRef(String arg0, Ref arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateRef(int arg0, Ref arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * updateRow, insertRow and the other row operations throw for the same reason.
     */
    @Override
    public void updateRow() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateRowId(String arg0, RowId arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateRowId(int arg0, RowId arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateSQLXML(String arg0, SQLXML arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateSQLXML(int arg0, SQLXML arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateShort(String arg0, short arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateShort(int arg0, short arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateString(String arg0, String arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateString(int arg0, String arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateTime(String arg0, Time arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateTime(int arg0, Time arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Timestamp and time updates throw too; these values can only be read, through getTime(int)
     * and getTimestamp(int), which cast without a Calendar.
     */
    @Override
    public void updateTimestamp(String arg0, Timestamp arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void updateTimestamp(int arg0, Timestamp arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
}
