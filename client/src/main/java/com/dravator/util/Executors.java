package com.dravator.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

/**
 * The executors that the utilities hand work to.
 */
public final class Executors {

    private Executors() {
    }

    public static Executor commonPool() {
        return ForkJoinPool.commonPool();
    }
}
