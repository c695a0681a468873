/*
 * A read-only java.sql.Array over an element array and a type name. getArray returns a copy,
 * getBaseType converts the name through XGResultSetMetaData, and toString renders the elements in
 * brackets. The index, type-map and ResultSet views throw SQLFeatureNotSupportedException, and
 * free does nothing.
 */
package com.dravator.jdbc;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;

/**
 * An ARRAY(T) value: its elements and the Dravator name of their type.
 */
public class XGArray implements Array {

    private final String baseTypeName;
    private final Object[] elements;
    /**
     * Affects only toString, and only when the base type is VARCHAR or CHAR.
     */
    private final boolean quoteVarchars;

    public XGArray(String baseTypeName, Object[] elements, boolean quoteVarchars) {
        this.baseTypeName = baseTypeName;
        this.elements = elements;
        this.quoteVarchars = quoteVarchars;
    }

    @Override
    public String getBaseTypeName() {
        return baseTypeName;
    }

    @Override
    public int getBaseType() throws SQLException {
        return XGResultSetMetaData.name2Type(baseTypeName);
    }

    @Override
    public Object getArray() {
        // A shallow copy: a caller can't reorder or replace the held elements, but mutable
        // elements are shared.
        return elements.clone();
    }

    /** "[1, 2, NULL]"; VARCHAR and CHAR elements are quoted when the result set asked for it. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("[");
        // The type-name comparison is exact and case-sensitive.
        boolean quote = quoteVarchars && (baseTypeName.equals("VARCHAR") || baseTypeName.equals("CHAR"));
        for (int i = 0; i < elements.length; i++) {
            if (i > 0) {
                text.append(", ");
            }
            if (elements[i] == null) {
                text.append("NULL");
            } else if (quote) {
                // Embedded double quotes get a backslash, so the elements a, b"c and null give
                // ["a", "b\"c", NULL].
                text.append('"').append(elements[i].toString().replace("\"", "\\\"")).append('"');
            } else {
                text.append(elements[i]);
            }
        }
        return text.append(']').toString();
    }

    @Override
    public Object getArray(Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Object getArray(long index, int count) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getResultSet(long index, int count) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void free() {
    }
}
