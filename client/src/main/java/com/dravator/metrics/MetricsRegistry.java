/*
 * Keeps the process's counters and gauges in concurrent maps keyed by the text of each metric's
 * path, so two paths that print the same share one entry.
 */
package com.dravator.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * The process's counters and gauges, by path.
 */
public final class MetricsRegistry {

    private static final MetricsRegistry INSTANCE = new MetricsRegistry();

    private final Map<String, PerfCounter> counters = new ConcurrentHashMap<>();
    private final Map<String, Gauge> gauges = new ConcurrentHashMap<>();

    private MetricsRegistry() {
    }

    public static MetricsRegistry instance() {
        return INSTANCE;
    }

    /** The counter at this path, created on first use. */
    public PerfCounter getCounter(Metric.MetricPath path, PerfCounter.ThreadingModel threadingModel,
            Metric.DataType dataType, Metric.CounterType counterType, Metric.Units units) {
        // Only the first call for a path builds the counter; later calls get that same counter,
        // and their threading model, counter type and units are ignored.
        return counters.computeIfAbsent(path.toString(), k -> new PerfCounter(path, threadingModel, counterType, units));
    }

    public void registerGauge(Gauge gauge) {
        gauges.put(gauge.getPath().toString(), gauge);
    }

    public void removeGauge(Gauge gauge) {
        // The two-argument remove drops the entry only while it still maps to this gauge, so a
        // newer gauge registered at the same path stays.
        gauges.remove(gauge.getPath().toString(), gauge);
    }

    public void removeIf(Predicate<Metric<?>> predicate) {
        counters.values().removeIf(predicate::test);
    }
}
