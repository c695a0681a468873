package com.dravator.util;

import com.dravator.jdbc.DataEndMarker;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * A row already rendered as one line of text, held as its only value.
 */
public class FlattenedRow implements Row {

    private final String line;

    public FlattenedRow(String line) {
        this.line = line;
    }

    @Override
    public boolean isDataEndMarker() {
        return false;
    }

    @Override
    public <V> V fold(Function<? super List<Object>, ? extends V> leftFn,
            Function<? super DataEndMarker, ? extends V> rightFn) {
        return leftFn.apply(Collections.singletonList(line));
    }
}
