package com.dravator.jdbc;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * A simple, bounded (2D) mathematical matrix class.
 */
public final class XGMatrix implements Comparable<XGMatrix> {

    // metadata fields
    private final String baseTypeName;
    private final byte type;
    // matrix rows and columns
    private final Object[][] matrix;

    /**
     * 
     * @param typeName
     *            - type of all elements
     * @param elements
     *            - the matrix rows, which are copied
     * @throws SQLException
     *             if the type name is null, or a row is null or differs in length from the first row
     */
    public XGMatrix(final String typeName, final Object[][] elements) throws SQLException {
        // A null type name is rejected before trim() would fail on it. The trimmed name feeds both
        // name2Type and getSQLTypeName.
        if (typeName == null) {
            throw new SQLException("Matrix type name cannot be null.");
        }
        baseTypeName = typeName.trim();

        // Copy matrix to prevent unplanned mutation.
        if (elements != null && elements.length > 0) {
            // Rows are copied one level deep. Later writes to the caller's row arrays do not reach
            // this matrix, but the element objects are shared.
            matrix = new Object[elements.length][];
            for (int i = 0; i < elements.length; i++) {
                if (elements[i] != null) {
                    matrix[i] = Arrays.copyOf(elements[i], elements[i].length);
                }
            }
        } else {
            // if null or empty, just set it to the same
            matrix = elements;
        }

        // Validation reads the caller's array after the copy is made. The first row fixes the
        // column count, so rows of lengths 3, 3, 2 fail at row 2. A null first row gives numCols 0
        // and then fails at row 0.
        if (elements != null && elements.length > 0) {
            numRows = elements.length;
            numCols = elements[0] != null ? elements[0].length : 0;
            for (int i = 0; i < numRows; i++) {
                if (elements[i] == null) {
                    throw new SQLException("Matrix row " + i + " is null.");
                } else if (elements[i].length != numCols) {
                    throw new SQLException("Matrix row " + i + " has different length than first row.");
                }
            }
        } else {
            // Null or empty input gives a 0x0 matrix. Only null input also leaves matrix null; the
            // accessors then report it as freed, and toString prints NULL.
            numRows = 0;
            numCols = 0;
        }

        // parse all complex types
        type = XGResultSetMetaData.name2Type(baseTypeName);
    }

    private final int numRows;
    private final int numCols;

    public int getRows() {
        return numRows;
    }

    public int getCols() {
        return numCols;
    }

    public String getBaseTypeName() {
        return baseTypeName;
    }

    public byte getType() {
        return type;
    }

    /**
     * Gets matrix data as a 2D array representation (defensive copy).
     */
    public Object[][] getArray() throws SQLException {
        if (matrix == null) {
            throw new SQLException("This Matrix has been freed.");
        }
        Object[][] copy = new Object[numRows][];
        for (int i = 0; i < numRows; i++) {
            if (matrix[i] != null) {
                copy[i] = Arrays.copyOf(matrix[i], matrix[i].length);
            }
        }
        return copy;
    }

    /**
     * Gets matrix data as a flattened 1D double array (row-major order).
     * 
     * @return flattened array of doubles
     * @throws SQLException
     *             if matrix has been freed or an element is not a number
     */
    public double[] getFlattened() throws SQLException {
        if (matrix == null) {
            throw new SQLException("This Matrix has been freed.");
        }
        // Row-major layout: element [i][j] lands at i * numCols + j, so in a 2x3 matrix [1][2]
        // goes to index 5.
        double[] result = new double[numRows * numCols];
        int idx = 0;
        for (int i = 0; i < numRows; i++) {
            for (int j = 0; j < numCols; j++) {
                Object val = matrix[i][j];
                // A null element fails here too. Any bad element aborts the whole call, with no
                // partial result.
                if (!(val instanceof Number))
                    throw new SQLException("Matrix element is not a number: " + val);
                result[idx++] = ((Number) val).doubleValue();
            }
        }
        return result;
    }

    public Object getElement(int row, int col) throws SQLException {
        if (matrix == null) {
            throw new SQLException("This Matrix has been freed.");
        }
        // Bounds are checked here, so callers get an SQLException instead of
        // ArrayIndexOutOfBoundsException.
        if (row < 0 || row >= numRows || col < 0 || col >= numCols) {
            throw new SQLException("Matrix index out of bounds: [" + row + "," + col + "]");
        }
        return matrix[row][col];
    }

    public boolean isVector() {
        return numRows == 1 || numCols == 1;
    }

    public String getSQLTypeName() {
        return "MATRIX<" + baseTypeName + ">";
    }

    @Override
    public String toString() {
        if (matrix == null) {
            return "NULL";
        }
        StringBuilder str = new StringBuilder();
        // A 2x2 matrix of 1, 2, 3, 4 prints as {{1,2},{3,4}}, and a 0x0 matrix prints {{}}.
        str.append("{{");
        // iterate in row-major order
        for (int i = 0; i < numRows; i++) {
            if (i > 0) {
                str.append("},{");
            }
            for (int j = 0; j < numCols; j++) {
                if (j > 0) {
                    str.append(',');
                }
                Object val = matrix[i][j];
                if (val == null) {
                    str.append("NULL");
                } else {
                    // Just use toString()
                    str.append(val.toString());
                }
            }
        }
        str.append("}}");
        return str.toString();
    }

    @Override
    public int hashCode() {
        if (matrix == null) {
            return 0;
        }
        // Only the elements count, matching equals. The base type name affects neither hash nor
        // equality.
        return Arrays.deepHashCode(matrix);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        XGMatrix other = (XGMatrix) obj;
        return Arrays.deepEquals(matrix, other.matrix);
    }

    @Override
    public int compareTo(XGMatrix other) {
        if (other == null)
            return 1;
        if (matrix == null && other.matrix == null)
            return 0;
        // Freed (null) matrices sort first. After that the order is row count, then column count,
        // then elements in row-major order.
        if (matrix == null)
            return -1;
        if (other.matrix == null)
            return 1;

        // compare row counts
        int rowCompare = Integer.compare(numRows, other.numRows);
        if (rowCompare != 0)
            return rowCompare;

        // compare col counts
        int colCompare = Integer.compare(numCols, other.numCols);
        if (colCompare != 0)
            return colCompare;

        // compare elements
        for (int i = 0; i < numRows; i++) {
            for (int j = 0; j < numCols; j++) {
                Object thiselem = matrix[i][j];
                Object otherelem = other.matrix[i][j];

                // Handle nulls (null < non-null)
                if (thiselem == null && otherelem == null)
                    continue;
                if (thiselem == null)
                    return -1;
                if (otherelem == null)
                    return 1;

                // attempt to compare elements if comparable, else do so lexicographically
                if (thiselem instanceof Comparable && otherelem.getClass().equals(thiselem.getClass())) {
                    @SuppressWarnings("unchecked")
                    Comparable<Object> c = (Comparable<Object>) thiselem;
                    int cmp = c.compareTo(otherelem);
                    if (cmp != 0)
                        return cmp;
                } else {
                    // otherwise lexicographical comparison as a fallback measure
                    int cmp = thiselem.toString().compareTo(otherelem.toString());
                    if (cmp != 0)
                        return cmp;
                }
            }
        }

        return 0;
    }
}
