/*
 * Static helpers to pass as method references where a function, predicate or Void callback is
 * needed but no logic is.
 */
package com.dravator.util;

import java.util.function.Function;

/**
 * Small functions for method references.
 */
public final class Functions {

    private Functions() {
    }

    public static <T> T identity(T t) {
        return t;
    }

    public static <T> boolean alwaysFalse(T t) {
        return false;
    }

    public static <T, V> Function<T, V> constant(V value) {
        return ignored -> value;
    }

    public static Void noopBoxedVoid() {
        return null;
    }
}
