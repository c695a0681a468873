package com.dravator.metrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named, tagged value that the client tracks in-process.
 *
 * @param <T> the type of the value read through {@link #get()}
 */
public abstract class Metric<T extends Number> {

    public enum Tag {
        QUERY_ID, CLIENT_SESSION_ID
    }

    public enum DataType {
        LONG
    }

    public enum CounterType {
        /** The value is what the metric holds now. */
        INSTANTANEOUS_VALUE,
        /** The value only grows, as a running total. */
        INCREMENTAL_VALUE
    }

    public enum Units {
        UNITLESS, NANOSECONDS, MILLISECONDS
    }

    public static final class NamedTag {
        private final Tag tag;
        private final String value;

        private NamedTag(Tag tag, String value) {
            this.tag = tag;
            this.value = value;
        }

        public static NamedTag of(Tag tag, String value) {
            return new NamedTag(tag, value);
        }

        @Override
        public String toString() {
            return tag + "=" + value;
        }
    }

    /** A metric's name with its tags, e.g. "extract.rowsWritten{QUERY_ID=q1}". */
    public static final class MetricPath {
        private final String name;
        private final List<NamedTag> tags;

        private MetricPath(String name, List<NamedTag> tags) {
            this.name = name;
            this.tags = Collections.unmodifiableList(new ArrayList<>(tags));
        }

        public static MetricPath create(String name, List<NamedTag> tags) {
            return new MetricPath(name, tags);
        }

        @Override
        public String toString() {
            return name + tags.toString().replace('[', '{').replace(']', '}');
        }
    }

    private final MetricPath path;
    private final CounterType counterType;
    private final Units units;

    protected Metric(MetricPath path, CounterType counterType, Units units) {
        this.path = path;
        this.counterType = counterType;
        this.units = units;
    }

    public MetricPath getPath() {
        return path;
    }

    public abstract T get();

    @Override
    public String toString() {
        return String.format("%s=%s %s (%s)", path, get(), units, counterType);
    }
}
