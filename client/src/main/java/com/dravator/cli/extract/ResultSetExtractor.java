package com.dravator.cli.extract;

import com.dravator.jdbc.DataEndMarker;
import com.dravator.jdbc.XGResultSetMetaData;
import com.dravator.util.CompletableFutures;
import com.dravator.util.Functions;
import com.dravator.util.Row;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import dravator.shaded.com.ibm.asyncutil.locks.AsyncEpoch;
import dravator.shaded.com.ibm.asyncutil.util.Either;

/**
 * Base for format-specific writers of one partition's rows. Each instance owns its own counters,
 * open-handle epoch and finalization pool.
 */
public abstract class ResultSetExtractor
{
    /** Factory for creating the file writers. */
    protected final RecordExtractorFactory recordExtractorFactory;

    /** Configuration for the extract operation. */
    protected final ExtractConfiguration extractConfig;

    /** Flag indicating whether a fatal error has occurred during extraction. */
    protected final AtomicBoolean extractFailed;

    /** Coordinator for sending file-level progress updates back to the main coordinator. */
    protected final ExtractCoordinator coordinator;

    /**
     * Epoch tokens of open file handles that have not yet been closed and flushed, keyed by file index. This map is
     * used to ensure all files are properly flushed before the extract completes.
     */
    protected final Map<Integer, AsyncEpoch.EpochToken> openHandles;

    /**
     * An Epoch used to track open file handles. Handles are added to the epoch when they are opened and removed when
     * they are closed. This ensures all handles are closed and flushed before the extract completes.
     */
    protected final AsyncEpoch openEpoch;

    /**
     * A deque of exceptions that were thrown during the extract, to be rethrown as an IOException after all writers
     * have been closed.
     */
    protected final Deque<Throwable> delayedExceptions;

    /**
     * Number of rows in the current file being written. Updated as records are written; used to check if the current
     * file is full.
     */
    protected long currentRowInFile;

    /** The row index of the current row being written for the overall partition */
    protected long currentRowInPartition;

    /**
     * At most five file closes run at once per extractor; further closes wait in the pool queue.
     */
    protected static final int MAX_PARALLEL_FINALIZATIONS_PER_PARTITION = 5;
    protected final ExecutorService finalizationPool;

    ResultSetExtractor(final ExtractConfiguration config, final AtomicBoolean extractFailed, final ExtractCoordinator coordinator)
    {
        this.extractConfig = config;
        this.extractFailed = extractFailed;
        // coordinator must be non-null here, since getS3AsyncClient is called on it.
        this.recordExtractorFactory = new RecordExtractorFactory(config, coordinator.getS3AsyncClient());
        this.coordinator = coordinator;
        this.openHandles = new ConcurrentHashMap<>();
        this.openEpoch = AsyncEpoch.newUncontendedEpoch();
        this.delayedExceptions = new ConcurrentLinkedDeque<>();
        this.currentRowInFile = 0L;
        this.currentRowInPartition = 0L;
        this.finalizationPool = Executors.newFixedThreadPool(MAX_PARALLEL_FINALIZATIONS_PER_PARTITION);
    }

    /**
     * Writes all rows from the queue to files in the specified subdirectory.
     * Handles file rotation, progress tracking, and parallel writer finalization.
     *
     * @param rows The queue of rows to write; terminated by a DataEndMarker
     * @param subDirectory The subdirectory path for output files
     * @param filePrefix Prefix for generated filenames within this partition
     * @param metaData Metadata describing the result set schema
     * @throws IllegalStateException if the writer is in an invalid state
     * @throws IOException if writing to underlying storage fails
     * @throws SQLException if data cannot be extracted or written
     */
    public abstract void writeData(BlockingQueue<Either<Row, DataEndMarker>> rows, final String subDirectory, final String filePrefix,
            final XGResultSetMetaData metaData) throws IllegalStateException, IOException, SQLException;

    /**
     * Starts a new file writer for the specified partition and file index.
     * Called when rotating to a new file within the same partition.
     *
     * @param fileIndex Sequential file number within the partition (0-based)
     * @param subDirectory The subdirectory path for output files
     * @param baseFilePrefix Prefix for generated filenames
     * @return A new writer instance for the specified partition and file index
     * @throws IOException if the writer cannot be created or opened
     */
    protected abstract RecordExtractorFactory.WriterHandle startNewWriter(int fileIndex, String subDirectory,
            String baseFilePrefix) throws IOException;

    /**
     * Extracts a String value from a Row, assuming it contains exactly one field.
     *
     * @param row The row to unpack
     * @return the single String value in the row
     * @throws AssertionError if the row contains a number of fields other than
     *         one
     */
    protected static String unpack(final Row row)
    {
        final List<Object> fmt = row.fold(Functions::identity, ign -> null);
        // Only checked when assertions are enabled; otherwise the first field is returned and any
        // others are ignored.
        assert fmt.size() == 1;
        return (String) fmt.get(0);
    }
    
    /**
     * Checks for and throws any delayed I/O exceptions that occurred during record writing.
     * Delayed exceptions accumulate when file closure operations fail or when writes fail.
     * Any further exceptions are attached to the first one as suppressed exceptions.
     *
     * @throws IOException if delayed exceptions exist; wraps the first exception as cause
     */
    protected void checkAndThrow() throws IOException
    {
        // The first exception stays in the deque, and later ones are merged into it as suppressed.
        // Repeat calls therefore throw again with the same cause.
        if (!delayedExceptions.isEmpty())
        {
            final Iterator<Throwable> it = delayedExceptions.iterator();
            final Throwable cause = it.next();
            while (it.hasNext())
            {
                final Throwable next = it.next();
                // addSuppressed rejects the exception itself, so the same instance recorded twice
                // is skipped.
                if (cause != next)
                {
                    cause.addSuppressed(next);
                }
                it.remove();
            }
            throw new IOException("Extract failed: " + cause.getMessage(), cause);
        }
    }

    /**
     * Blocks until all file handles opened by this extractor are closed. If the extract has failed, waits at most five
     * seconds and shuts down the finalization pool when the wait does not succeed.
     *
     * @throws IOException if waiting for the handles to close fails
     */
    protected void awaitAllHandlesClosed() throws IOException
    {
        // Terminating stops new handles from entering. The future completes once every open token
        // is closed.
        final CompletableFuture<Boolean> termination = openEpoch.terminate().toCompletableFuture();
        
        if (extractFailed.get())
        {
            try
            {
                // A failed extract waits at most five seconds. If the wait fails, the pool is
                // stopped and the method returns without throwing.
                CompletableFutures.blockingGet(termination, 5, TimeUnit.SECONDS);
            }
            catch (final IOException e)
            {
                Logger.getLogger("com.dravator.jdbc").warning("Interrupted waiting for file handles to close during cancellation");
                finalizationPool.shutdownNow();
            }
            catch (final SQLException e)
            {
                Logger.getLogger("com.dravator.jdbc").warning("Timed out or failed waiting for file handles to close during cancellation: " + e.getMessage());
                finalizationPool.shutdownNow();
            }
        }
        else
        {
            try
            {
                // On the normal path the wait has no time limit.
                CompletableFutures.blockingGet(termination);
            }
            catch (final SQLException e)
            {
                throw new IOException("Awaiting handle closure failed", e);
            }
        }
    }
}
