package com.dravator.metrics;

import java.util.concurrent.atomic.LongAdder;

/**
 * A counter of long values.
 */
public class PerfCounter extends Metric<Long> {

    /** Whether the counter is updated from one thread or from many. */
    public enum ThreadingModel {
        SINGLE_THREADED, MULTI_THREADED
    }

    private final LongAdder shared = new LongAdder();
    private final ThreadingModel threadingModel;
    private long single;

    PerfCounter(MetricPath path, ThreadingModel threadingModel, CounterType counterType, Units units) {
        super(path, counterType, units);
        this.threadingModel = threadingModel;
    }

    /** A counter that belongs to no registry, for values nobody reads. */
    public static PerfCounter dummy() {
        return new PerfCounter(MetricPath.create("dummy", java.util.Collections.emptyList()),
                ThreadingModel.MULTI_THREADED, CounterType.INCREMENTAL_VALUE, Units.UNITLESS);
    }

    public void incValue(long delta) {
        if (threadingModel == ThreadingModel.SINGLE_THREADED) {
            single += delta;
        } else {
            shared.add(delta);
        }
    }

    public void decValue(long delta) {
        incValue(-delta);
    }

    @Override
    public Long get() {
        return threadingModel == ThreadingModel.SINGLE_THREADED ? single : shared.sum();
    }
}
