/*
 * Drains rows from a blocking queue into a series of Parquet files in one subdirectory, starting a
 * new file when a row limit or a byte target is reached. writeData runs the loop; newWriter opens
 * each file and enters an epoch token keyed by file index, and closeWriter removes that token and
 * closes it once the file's stream has closed. Rotated files are closed on the finalization pool,
 * the last one on the calling thread. Errors from the loop and from closing collect in
 * delayedExceptions and surface as one IOException after awaitAllHandlesClosed has waited for
 * every token.
 */
package com.dravator.cli.extract;

import com.dravator.jdbc.DataEndMarker;
import com.dravator.jdbc.XGResultSetMetaData;
import com.dravator.util.CompletableFutures;
import com.dravator.util.ParquetRowTransformer;
import com.dravator.util.Row;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import dravator.shaded.com.ibm.asyncutil.locks.AsyncEpoch;
import dravator.shaded.com.ibm.asyncutil.util.Either;
import dravator.shaded.com.ibm.asyncutil.util.StageSupport;
import dravator.shaded.org.apache.avro.Schema;

public class ParquetResultSetExtractor extends ResultSetExtractor
{
    private static final Logger LOGGER = Logger.getLogger("com.dravator.jdbc");
    /**
     * Avro schema passed to the factory for every file this extractor opens.
     */
    private final Schema schema;

    public ParquetResultSetExtractor(final ExtractConfiguration config, final Schema schema,
            final AtomicBoolean extractFailed, final ExtractCoordinator coordinator)
    {
        super(config, extractFailed, coordinator);
        this.schema = schema;
    }

    @Override
    public void writeData(final BlockingQueue<Either<Row, DataEndMarker>> rows, final String subDirectory,
            final String filePrefix, final XGResultSetMetaData metaData)
            throws IllegalStateException, IOException, SQLException
    {
        boolean success = false;
        int fileIndex = 0;
        final Integer maxRowsPerFile = extractConfig.getMaxRowsPerFile();
        final Long targetFileSizeMb = extractConfig.getTargetFileSizeMb();

        // fileIndex is post-incremented, so the open file's index is fileIndex - 1: the first file
        // gets 0 and fileIndex becomes 1. This first file opens before any row arrives, so an
        // empty input still yields one file.
        RecordExtractorFactory.ParquetWriterHandle currentWriter = newWriter(fileIndex++, subDirectory, filePrefix);
        this.currentRowInFile = 0L;

        try
        {
            LOGGER.info("Starting write to directory " + subDirectory);
            if (coordinator != null)
            {
                coordinator.updateFileMetrics(subDirectory, fileIndex - 1, 0L, 0L);
            }

            // Rows move from the shared queue into this local buffer in batches of up to 100000,
            // so the queue is touched once per batch.
            final Queue<Either<Row, DataEndMarker>> drainedRows = new ArrayDeque<>(100000);
            Either<Row, DataEndMarker> currentRow = null;

            while (true)
            {
                // Refills only when the buffer is empty, sleeping 10 ms when nothing is queued;
                // once extractFailed is set this branch is skipped and the check below throws.
                if (drainedRows.isEmpty() && !extractFailed.get())
                {
                    if (Thread.currentThread().isInterrupted())
                    {
                        throw new SQLException("Extract interrupted by user");
                    }
                    final int numDrained = rows.drainTo(drainedRows, 100000);
                    if (numDrained == 0)
                    {
                        try
                        {
                            Thread.sleep(10L);
                        }
                        catch (final InterruptedException e)
                        {
                            Thread.currentThread().interrupt();
                            throw new SQLException("Extract interrupted during sleep", e);
                        }
                    }
                    continue;
                }

                if (extractFailed.get())
                {
                    throw new SQLException("Another task of this extract failed, closing write task for " + subDirectory);
                }

                currentRow = drainedRows.poll();

                // A DataEndMarker ends the partition and any rows buffered after it are dropped.
                // Progress reports pass rows written plus rows still in the shared queue, then
                // rows written.
                if (currentRow.isRight())
                {
                    if (coordinator != null)
                    {
                        coordinator.updateFileMetrics(subDirectory, fileIndex - 1,
                                this.currentRowInPartition + rows.size(), this.currentRowInPartition);
                    }
                    break;
                }

                // Checked before writing the next row, so a file holds at most maxRowsPerFile rows
                // and no empty file opens after the last row; a byte target of 128 MB means
                // 134217728 bytes.
                if (((maxRowsPerFile != null && this.currentRowInFile >= maxRowsPerFile)
                        || (targetFileSizeMb != null && currentWriter.getBytesWritten() >= (targetFileSizeMb * 1024L
                                * 1024L))))
                {
                    // Handle and row count are copied because newWriter resets currentRowInFile;
                    // the pooled close reads extractFailed when it runs, not now.
                    final RecordExtractorFactory.ParquetWriterHandle writerToClose = currentWriter;
                    final long rowsWritten = this.currentRowInFile;
                    CompletableFuture.runAsync(() -> {
                        closeWriter(writerToClose, extractFailed.get(), rowsWritten);
                    }, finalizationPool);

                    currentWriter = newWriter(fileIndex++, subDirectory, filePrefix);

                    if (coordinator != null)
                    {
                        coordinator.updateFileMetrics(subDirectory, fileIndex - 1,
                                this.currentRowInPartition + rows.size(), this.currentRowInPartition);
                    }
                }

                // Non-marker entries must be DravatorParquetRow; any other type throws
                // ClassCastException, which the catch below turns into a failed extract.
                final ParquetRowTransformer.DravatorParquetRow row = (ParquetRowTransformer.DravatorParquetRow) currentRow
                        .left().get();
                currentWriter.getWriter().write(row);
                this.currentRowInFile++;
                this.currentRowInPartition++;

                // Sends progress each time the partition count reaches a multiple of 1000.
                if (coordinator != null && (this.currentRowInPartition % 1000L == 0L))
                {
                    coordinator.updateFileMetrics(subDirectory, fileIndex - 1,
                            this.currentRowInPartition + rows.size(), this.currentRowInPartition);
                }
            }
        }
        catch (final Throwable t)
        {
            // Not rethrown here: setting extractFailed stops sibling tasks, and queuing the error
            // lets checkAndThrow raise it as an IOException after the files are closed.
            LOGGER.log(Level.SEVERE, "Caught exception, stopping extract", t);
            success = false;
            extractFailed.set(true);
            delayedExceptions.add(t);
        }
        finally
        {
            // rowsWritten gets the partition total once; the open file is closed on this thread,
            // fast-closed if the extract failed.
            extractConfig.getMetrics().ifPresent(m -> m.rowsWritten.incValue(currentRowInPartition));
            closeWriter(currentWriter, extractFailed.get(), currentRowInFile);
        }

        try
        {
            LOGGER.info("Waiting for all file handles to close");
            // Waits for every epoch token to close; checkAndThrow then raises the first queued
            // error with later ones suppressed.
            awaitAllHandlesClosed();
            checkAndThrow();
            success = true;
        }
        catch (final IOException e)
        {
            success = false;
            extractFailed.set(true);
            throw e;
        } finally {
            if(extractConfig.getMetrics().isPresent()) {
                final ExtractMetrics m = extractConfig.getMetrics().orElseThrow(IllegalStateException::new);
                // numSeconds truncates the gauge's milliseconds, so 12500 gives 12;
                // compressionRatio is uncompressed over compressed bytes, so 400 over 100 gives
                // 4.00.
                LOGGER.info(String.format(
                        "Completed extract to subdirectory \"%s\"%s, numSeconds=%d, numRows=%d, numFiles=%d, numBytes=%d, compressionRatio=%.02f",
                        subDirectory,
                        success ? "" : " (F)", m.timeElapsed.get().longValue() / 1000L,
                        m.rowsWritten.get(), m.filesWritten.get(),
                        m.getCompressedBytesWritten(), m.getUncompressedBytesWritten().doubleValue() / m.getCompressedBytesWritten().doubleValue()));
            }
            else {
                LOGGER.info(String.format(
                        "Completed extract to subdirectory \"%s\"%s",
                        subDirectory,
                        success ? "" : " (F)"
                ));
            }

            // Afterwards the pool refuses new tasks, so a later writeData on this instance would
            // fail at its first rotation.
            if (extractFailed.get())
            {
                finalizationPool.shutdownNow();
            }
            else
            {
                finalizationPool.shutdown();
            }
        }
    }

    private RecordExtractorFactory.ParquetWriterHandle newWriter(final int fileIndex, final String subDirectory,
            final String baseFilePrefix) throws IOException
    {
        try
        {
            // Errors queued by earlier asynchronous closes stop the extract before another file
            // opens; non-IOException errors are wrapped in one.
            checkAndThrow();
        }
        catch (final Throwable t)
        {
            LOGGER.log(Level.WARNING, () -> String.format("Stopping extract, cause: %s", t.getMessage()));
            if (t instanceof IOException)
            {
                throw (IOException) t;
            }
            throw new IOException(t);
        }

        LOGGER.fine(() -> String.format("Opening file %d", fileIndex));
        final RecordExtractorFactory.ParquetWriterHandle writer = startNewWriter(fileIndex, subDirectory,
                baseFilePrefix);
        try
        {
            this.currentRowInFile = 0L;
            extractConfig.getMetrics().ifPresent(m -> m.filesOpen.incValue(1L));

            // Entering the epoch makes awaitAllHandlesClosed wait for this file; enter yields
            // nothing once the epoch is terminated. On any failure the new writer is closed, its
            // close error suppressed onto the original.
            openHandles.put(fileIndex,
                    openEpoch.enter().orElseThrow(IllegalStateException::new));
            return writer;
        }
        catch (final Throwable t)
        {
            try
            {
                writer.getWriter().close();
            }
            catch (final IOException e)
            {
                t.addSuppressed(e);
            }
            throw t;
        }
    }

    @Override
    protected RecordExtractorFactory.ParquetWriterHandle startNewWriter(final int fileIndex,
            final String subDirectory, final String baseFilePrefix) throws IOException
    {
        return recordExtractorFactory.createParquetWriter(fileIndex, subDirectory, baseFilePrefix, schema);
    }

    private void closeWriter(final RecordExtractorFactory.ParquetWriterHandle handle, final boolean fastClose,
            final long rowsWritten)
    {
        // Removing the token first makes a repeated close of the same index do nothing.
        final AsyncEpoch.EpochToken token = openHandles.remove(handle.getIndex());
        if (token != null)
        {
            LOGGER.fine(() -> String.format("Closing file %d. Wrote %d rows", handle.getIndex(), rowsWritten));
            try
            {
                // The fast path aborts any asynchronous upload and skips writing metadata; the
                // normal path closes the writer fully.
                if (fastClose)
                {
                    LOGGER.info(() -> String.format("Fast-closing file %d (extract cancelled or failed). Skipping metadata write.", handle.getIndex()));
                    handle.abortIfAsync();
                    handle.fastClose();
                }
                else
                {
                    handle.getWriter().close();
                }
            }
            catch (final Exception e)
            {
                // The cause is queued when present, so the report shows the underlying error
                // rather than its wrapper.
                if (e.getCause() != null)
                {
                    delayedExceptions.add(e.getCause());
                }
                else
                {
                    delayedExceptions.add(e);
                }
            }
            finally
            {
                // Bookkeeping waits for the stream-closed stage, or runs at once when there is
                // none; filesWritten rises even after a failed close, and closing the token last
                // lets the epoch terminate.
                handle.onStreamClosed().orElseGet(StageSupport::voidStage).whenComplete((ign, ex) -> {
                    if (ex != null)
                    {
                        LOGGER.log(Level.WARNING,
                                String.format("Closed file %d exceptionally, cause=%s", handle.getIndex(),
                                        ex.getMessage()),
                                ex);
                        delayedExceptions.add(CompletableFutures.unwrapThrowable(ex, ExecutionException.class));
                    }
                    else
                    {
                        LOGGER.fine(() -> String.format("Closed file %d ", handle.getIndex()));
                    }
                    extractConfig.getMetrics().ifPresent(m -> {
                        m.filesOpen.decValue(1L);
                        m.filesWritten.incValue(1L);
                    });
                    token.close();
                });
            }
        }
    }
}
