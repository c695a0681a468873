/*
 * Describes the columns of one result set from five parallel arrays given at construction. Each is
 * indexed by zero-based position, while the JDBC methods take one-based column numbers and convert
 * them through index. Column types are kept as Dravator type-name strings, and getColumnType
 * reaches a java.sql.Types value by parsing the base name with name2Type and using the resulting
 * code as a one-past index into SQL_TYPES, so the two static tables must keep the same order and
 * length. elementTypes splits composite type names into their parts. Members beyond names, types,
 * nullability, precision and scale throw SQLFeatureNotSupportedException.
 */
package com.dravator.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The columns of a result set as the server describes them, with their Dravator type names.
 */
public class XGResultSetMetaData implements ResultSetMetaData {

    /** Dravator type names; a name's type code is its index here, plus one. */
    private static final List<String> TYPE_NAMES = Arrays.asList("BYTE", "SHORT", "INT", "LONG", "FLOAT",
            "DOUBLE", "NUMERIC", "BOOLEAN", "CHAR", "VARCHAR", "DATE", "TIME", "TIMESTAMP", "BINARY", "VARBINARY",
            "UUID", "ARRAY", "TUPLE");

    /** The java.sql.Types of each Dravator type, in the order of TYPE_NAMES. */
    private static final int[] SQL_TYPES = {Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.REAL,
        Types.DOUBLE, Types.NUMERIC, Types.BOOLEAN, Types.CHAR, Types.VARCHAR, Types.DATE, Types.TIME,
        Types.TIMESTAMP, Types.BINARY, Types.VARBINARY, Types.OTHER, Types.ARRAY, Types.STRUCT};

    /**
     * Entry i of each array describes column i + 1; the arrays are stored as passed, not copied,
     * and the column count comes from names alone, so the other four must be at least as long.
     */
    private final String[] names;
    private final String[] types;
    private final int[] nullable;
    private final int[] precision;
    private final int[] scale;

    XGResultSetMetaData(String[] names, String[] types, int[] nullable, int[] precision, int[] scale) {
        this.names = names;
        this.types = types;
        this.nullable = nullable;
        this.precision = precision;
        this.scale = scale;
    }

    /** The type code of a Dravator type name; "ARRAY(INT)" is an ARRAY. */
    public static byte name2Type(String typeName) throws SQLException {
        // Trimming and upper-casing let " array(int) " match, and only the text before the first
        // '(' is looked up: "ARRAY(INT)" gives base "ARRAY" at index 16, so code 17, and
        // "NUMERIC(10,2)" gives index 6, so code 7; codes run from 1 to 18 and fit in a byte.
        String base = typeName.trim().toUpperCase();
        int paren = base.indexOf('(');
        int index = TYPE_NAMES.indexOf(paren < 0 ? base : base.substring(0, paren).trim());
        if (index < 0) {
            // The message quotes the caller's text as given, before trimming or case change.
            throw SQLStates.INVALID_ARGUMENT.cloneAndSpecify("unknown type " + typeName);
        }
        return (byte) (index + 1);
    }

    /** The element types of "ARRAY(T)" or "TUPLE(T1, T2, ...)", split at their top-level commas. */
    static String[] elementTypes(String typeName) {
        // Taking the first '(' and the last ')' keeps nested parentheses inside the extracted text
        // intact.
        String inner = typeName.substring(typeName.indexOf('(') + 1, typeName.lastIndexOf(')'));
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < inner.length(); i++) {
            char c = inner.charAt(i);
            // Depth counts open parentheses so commas inside nested types are skipped: "TUPLE(INT,
            // ARRAY(TUPLE(INT, LONG)))" has inner text "INT, ARRAY(TUPLE(INT, LONG))" and splits
            // into "INT" and "ARRAY(TUPLE(INT, LONG))".
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                parts.add(inner.substring(start, i).trim());
                start = i + 1;
            }
        }
        // The last part has no comma after it, so it is added once the loop ends; "ARRAY(INT)"
        // yields the single element "INT".
        parts.add(inner.substring(start).trim());
        return parts.toArray(new String[0]);
    }

    /** Each column's name with its Dravator type name, in column order. */
    public Map<String, String> getCols2Types() {
        // A LinkedHashMap keeps column order; a duplicate column name overwrites the earlier type
        // but keeps the first position, so the map can hold fewer entries than there are columns.
        Map<String, String> cols2Types = new LinkedHashMap<>();
        for (int i = 0; i < names.length; i++) {
            cols2Types.put(names[i], types[i]);
        }
        return cols2Types;
    }

    /**
     * Turns a one-based column number into an array index, rejecting 0 and numbers past the end
     * with INVALID_ARGUMENT; with three columns, 3 maps to 2 and 4 throws.
     */
    private int index(int column) throws SQLException {
        if (column < 1 || column > names.length) {
            throw SQLStates.INVALID_ARGUMENT.cloneAndSpecify("no column " + column);
        }
        return column - 1;
    }

    @Override
    public int getColumnCount() {
        return names.length;
    }

    @Override
    public String getColumnName(int column) throws SQLException {
        return names[index(column)];
    }

    @Override
    public String getColumnLabel(int column) throws SQLException {
        // No separate alias is held, so the label is always the column name.
        return getColumnName(column);
    }

    @Override
    public String getColumnTypeName(int column) throws SQLException {
        return types[index(column)];
    }

    @Override
    public int getColumnType(int column) throws SQLException {
        // "VARCHAR" gives code 10 and SQL_TYPES[9], Types.VARCHAR; "UUID" maps to Types.OTHER and
        // "TUPLE(...)" to Types.STRUCT; a type name not in TYPE_NAMES throws here.
        return SQL_TYPES[name2Type(getColumnTypeName(column)) - 1];
    }

    @Override
    public int isNullable(int column) throws SQLException {
        return nullable[index(column)];
    }

    @Override
    public int getPrecision(int column) throws SQLException {
        return precision[index(column)];
    }

    @Override
    public int getScale(int column) throws SQLException {
        return scale[index(column)];
    }

    /**
     * Every method from here to the end throws SQLFeatureNotSupportedException, including
     * isWrapperFor and unwrap.
     */
    @Override
    public String getCatalogName(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public String getColumnClassName(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getColumnDisplaySize(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public String getSchemaName(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public String getTableName(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isAutoIncrement(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isCaseSensitive(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isCurrency(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isDefinitelyWritable(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isReadOnly(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isSearchable(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isSigned(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isWrapperFor(Class<?> arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isWritable(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T unwrap(Class<T> arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
}
