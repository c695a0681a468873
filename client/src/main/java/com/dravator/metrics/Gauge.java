package com.dravator.metrics;

import java.util.function.Supplier;

/**
 * A metric whose value is computed when it is read.
 */
public class Gauge extends Metric<Long> {

    private final Supplier<Long> supplier;

    public Gauge(MetricPath path, Supplier<Long> supplier, CounterType counterType, Units units) {
        super(path, counterType, units);
        this.supplier = supplier;
    }

    @Override
    public Long get() {
        return supplier.get();
    }
}
