/*
 * Collects one extract's counters and an elapsed-time gauge, each tagged with the query id and the
 * client session id, and wraps output streams so the bytes passing through them are counted. The
 * constructor takes every counter from the MetricsRegistry singleton and registers the gauge, so
 * removeAll must run once the extract is done to unregister them. Extractor code in this package
 * updates the package-visible counters directly, while byte counts arrive only through streams
 * returned by the two wrap methods.
 */
package com.dravator.cli.extract;

import com.dravator.jdbc.XGConnection;
import com.dravator.metrics.Gauge;
import com.dravator.metrics.Metric;
import com.dravator.metrics.MetricsRegistry;
import com.dravator.metrics.PerfCounter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ExtractMetrics
{
    /**
     * Package-visible so extractors in this package can update and read them; filesWritten,
     * filesOpen and rowsWritten are created as INSTANTANEOUS_VALUE counters, the rest as
     * INCREMENTAL_VALUE.
     */
    final PerfCounter filesWritten;
    final PerfCounter rowsWritten;
    final PerfCounter filesOpen;
    final PerfCounter mpuPartsOpen;
    final PerfCounter mpuPartsUploaded;
    final PerfCounter mpuRTT;
    final Gauge timeElapsed;
    private final PerfCounter uncompressedBytesWritten;
    private final PerfCounter compressedBytesWritten;

    /**
     * Every metric path is built from its name plus the same two tags: queryId and the static
     * XGConnection.sessionID.
     */
    public ExtractMetrics(final String queryId, final ExtractConfiguration.LocationType locationType,
            final PerfCounter.ThreadingModel threadingModel)
    {
        this.filesWritten = MetricsRegistry.instance()
                .getCounter(Metric.MetricPath.create("extract.filesWritten",
                        Arrays.asList(Metric.NamedTag.of(Metric.Tag.QUERY_ID, queryId),
                                Metric.NamedTag.of(Metric.Tag.CLIENT_SESSION_ID, XGConnection.sessionID))),
                        threadingModel, Metric.DataType.LONG, Metric.CounterType.INSTANTANEOUS_VALUE,
                        Metric.Units.UNITLESS);

        this.filesOpen = MetricsRegistry.instance()
                .getCounter(Metric.MetricPath.create("extract.filesOpen",
                        Arrays.asList(Metric.NamedTag.of(Metric.Tag.QUERY_ID, queryId),
                                Metric.NamedTag.of(Metric.Tag.CLIENT_SESSION_ID, XGConnection.sessionID))),
                        threadingModel, Metric.DataType.LONG, Metric.CounterType.INSTANTANEOUS_VALUE,
                        Metric.Units.UNITLESS);

        this.rowsWritten = MetricsRegistry.instance().getCounter(Metric.MetricPath.create("extract.rowsWritten",
                Arrays.asList(Metric.NamedTag.of(Metric.Tag.QUERY_ID, queryId),
                        Metric.NamedTag.of(Metric.Tag.CLIENT_SESSION_ID, XGConnection.sessionID))),
                threadingModel, Metric.DataType.LONG, Metric.CounterType.INSTANTANEOUS_VALUE, Metric.Units.UNITLESS);

        // Multipart-upload counters are registered only for S3 targets; other location types get
        // PerfCounter.dummy() objects, so the three fields are never null and removeAll needs no
        // branch.
        if (locationType == ExtractConfiguration.LocationType.S3)
        {
            this.mpuPartsUploaded = MetricsRegistry.instance()
                    .getCounter(Metric.MetricPath.create("extract.mpu.partsUploaded",
                            Arrays.asList(Metric.NamedTag.of(Metric.Tag.QUERY_ID, queryId),
                                    Metric.NamedTag.of(Metric.Tag.CLIENT_SESSION_ID, XGConnection.sessionID))),
                            threadingModel, Metric.DataType.LONG, Metric.CounterType.INCREMENTAL_VALUE,
                            Metric.Units.UNITLESS);

            this.mpuPartsOpen = MetricsRegistry.instance().getCounter(Metric.MetricPath.create("extract.mpu.partsOpen",
                    Arrays.asList(Metric.NamedTag.of(Metric.Tag.QUERY_ID, queryId),
                            Metric.NamedTag.of(Metric.Tag.CLIENT_SESSION_ID, XGConnection.sessionID))),
                    threadingModel, Metric.DataType.LONG, Metric.CounterType.INCREMENTAL_VALUE, Metric.Units.UNITLESS);

            this.mpuRTT = MetricsRegistry.instance().getCounter(Metric.MetricPath.create("extract.mpu.rtt",
                    Arrays.asList(Metric.NamedTag.of(Metric.Tag.QUERY_ID, queryId),
                            Metric.NamedTag.of(Metric.Tag.CLIENT_SESSION_ID, XGConnection.sessionID))),
                    threadingModel, Metric.DataType.LONG, Metric.CounterType.INCREMENTAL_VALUE,
                    Metric.Units.NANOSECONDS);
        }
        else
        {
            this.mpuPartsOpen = PerfCounter.dummy();
            this.mpuPartsUploaded = PerfCounter.dummy();
            this.mpuRTT = PerfCounter.dummy();
        }

        this.uncompressedBytesWritten = MetricsRegistry.instance()
                .getCounter(Metric.MetricPath.create("extract.uncompressedBytesWritten",
                        Arrays.asList(Metric.NamedTag.of(Metric.Tag.QUERY_ID, queryId),
                                Metric.NamedTag.of(Metric.Tag.CLIENT_SESSION_ID, XGConnection.sessionID))),
                        threadingModel, Metric.DataType.LONG, Metric.CounterType.INCREMENTAL_VALUE,
                        Metric.Units.UNITLESS);
        this.compressedBytesWritten = MetricsRegistry.instance()
                .getCounter(Metric.MetricPath.create("extract.compressedBytesWritten",
                        Arrays.asList(Metric.NamedTag.of(Metric.Tag.QUERY_ID, queryId),
                                Metric.NamedTag.of(Metric.Tag.CLIENT_SESSION_ID, XGConnection.sessionID))),
                        threadingModel, Metric.DataType.LONG, Metric.CounterType.INCREMENTAL_VALUE,
                        Metric.Units.UNITLESS);

        // The start time is captured once; the gauge recomputes now minus start on every read, so
        // a read 12500 ms later yields 12500.
        final long startTime = System.currentTimeMillis();
        this.timeElapsed = new Gauge(Metric.MetricPath.create("extract.timeElapsed",
                Arrays.asList(Metric.NamedTag.of(Metric.Tag.QUERY_ID, queryId),
                        Metric.NamedTag.of(Metric.Tag.CLIENT_SESSION_ID, XGConnection.sessionID))),
                () -> System.currentTimeMillis() - startTime, Metric.CounterType.INCREMENTAL_VALUE,
                Metric.Units.MILLISECONDS);
        MetricsRegistry.instance().registerGauge(timeElapsed);
    }

    /**
     * Puts all eight counter fields in a set, removes every registry entry found in it, then
     * unregisters the gauge.
     */
    public void removeAll()
    {
        final Set<Metric<?>> all = new HashSet<>();
        all.add(filesWritten);
        all.add(rowsWritten);
        all.add(filesOpen);
        all.add(mpuPartsOpen);
        all.add(mpuPartsUploaded);
        all.add(uncompressedBytesWritten);
        all.add(compressedBytesWritten);
        all.add(mpuRTT);
        MetricsRegistry.instance().removeIf(all::contains);
        MetricsRegistry.instance().removeGauge(timeElapsed);
    }

    /**
     * Every stream wrapped here feeds the same compressedBytesWritten counter, so the counter sums
     * over all such streams; the extractor's log divides the uncompressed total by this one to get
     * the ratio.
     */
    public OutputStream wrapCompressedStream(final OutputStream delegate)
    {
        return new ByteTrackingOutputStream(compressedBytesWritten, delegate);
    }

    public OutputStream wrapUncompressedStream(final OutputStream delegate)
    {
        return new ByteTrackingOutputStream(uncompressedBytesWritten, delegate);
    }

    public Number getCompressedBytesWritten()
    {
        return compressedBytesWritten.get();
    }

    public Number getUncompressedBytesWritten()
    {
        return uncompressedBytesWritten.get();
    }

    /**
     * Forwards each write and flush to the delegate unchanged while adding the byte count to the
     * shared counter and to a per-stream total.
     */
    public static class ByteTrackingOutputStream extends OutputStream
    {
        private final PerfCounter bytesWritten;
        private final OutputStream delegate;
        /**
         * Total for this stream alone; the counter may also be increased by other streams built on
         * it.
         */
        private long bytesWrittenLong = 0L;

        private boolean closed = false;

        ByteTrackingOutputStream(final PerfCounter bytesWritten, final OutputStream delegate)
        {
            this.bytesWritten = bytesWritten;
            this.delegate = delegate;
        }

        /**
         * Guards write and flush so any call after close throws IOException; close does not check
         * it, so a second close reaches the delegate again.
         */
        private void ensureOpen() throws IOException
        {
            if (closed)
            {
                throw new IOException("Stream closed");
            }
        }

        @Override
        public void write(final int b) throws IOException
        {
            ensureOpen();
            // A null counter is tolerated; only the local total is kept then.
            if (this.bytesWritten != null)
            {
                this.bytesWritten.incValue(1);
            }
            // Counting happens before the delegate write, so bytes of a write that then throws are
            // still counted.
            this.bytesWrittenLong += 1L;
            this.delegate.write(b);
        }

        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException
        {
            ensureOpen();
            if (this.bytesWritten != null)
            {
                // Counts len as given, e.g. write(buf, 10, 50) adds 50, without checking it
                // against the array.
                this.bytesWritten.incValue(len);
            }
            this.bytesWrittenLong += len;
            this.delegate.write(b, off, len);
        }

        @Override
        public void flush() throws IOException
        {
            ensureOpen();
            this.delegate.flush();
        }

        @Override
        public void close() throws IOException
        {
        	// The flag is set first, so later writes are rejected even if the delegate's close
        	// throws.
        	closed = true;
            this.delegate.close();
        }

        public long getBytesWritten()
        {
            return bytesWrittenLong;
        }
    }
}
