package com.dravator.jdbc;

/**
 * Marks the end of a result set's data.
 */
public final class DataEndMarker {

    @Override
    public String toString() {
        return "DEM";
    }
}
