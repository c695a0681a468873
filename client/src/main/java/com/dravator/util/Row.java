package com.dravator.util;

import com.dravator.jdbc.DataEndMarker;

import java.util.List;
import java.util.function.Function;

import dravator.shaded.com.ibm.asyncutil.util.Either;

/**
 * One row of a result set, as its column values, or the marker that ends the data.
 */
public interface Row extends Either<List<Object>, DataEndMarker> {

    boolean isDataEndMarker();

    /** A row of column values; the list is used as it is, and transformers may change it. */
    static Row of(List<Object> values) {
        return new Row() {
            @Override
            public boolean isDataEndMarker() {
                return false;
            }

            @Override
            public <V> V fold(Function<? super List<Object>, ? extends V> leftFn,
                    Function<? super DataEndMarker, ? extends V> rightFn) {
                return leftFn.apply(values);
            }
        };
    }
}
