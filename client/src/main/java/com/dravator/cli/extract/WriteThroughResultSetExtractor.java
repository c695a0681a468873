/*
 * Drains rows from a blocking queue in batches on the calling thread, turns each row into text and
 * appends it with the record delimiter to the current delimited writer. It rolls to a new file
 * when a row-count or byte-size limit is reached. Retired writers are closed on finalizationPool
 * while writing continues, and each open writer holds an AsyncEpoch token in openHandles until its
 * close finishes, so awaitAllHandlesClosed can wait for every close. Errors from any step are
 * collected in delayedExceptions and the shared extractFailed flag is raised so sibling tasks stop
 * too.
 */
package com.dravator.cli.extract;

import com.dravator.cli.extract.RecordExtractorFactory.DelimitedWriterHandle;
import com.dravator.jdbc.DataEndMarker;
import com.dravator.jdbc.XGResultSetMetaData;
import com.dravator.util.CompletableFutures;
import com.dravator.util.Row;

import java.io.IOException;
import java.io.Writer;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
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

/**
 * Receives rows from a BlockingQueue and drains, transforms, and writes the rows to one or more delimited files.
 *
 */
public class WriteThroughResultSetExtractor extends ResultSetExtractor {

    private static final Logger LOGGER = Logger.getLogger("com.dravator.jdbc");
    /**
     * Column names in result-set order, filled by parseHeader and written as the header line by
     * startNewWriter.
     */
    private final ArrayList<String> headers = new ArrayList<>();

    /**
     * Creates an extractor with the provided {@code ExtractConfiguration}
     * 
     * @param config            configures the features of this {@code ResultSetExtractor}
     * @param extractFailed     this extractor will monitor this flag and terminate execution if it is set to true
     * @param coordinator       this extractor will report incremental file and row counts to this class
     */
    public WriteThroughResultSetExtractor(ExtractConfiguration config, AtomicBoolean extractFailed,
            ExtractCoordinator coordinator) {
        super(config, extractFailed, coordinator);
    }

    /**
     * Drains the BlockingQueue of rows, transforms the rows, and writes to one or more delimited files.
     * Blocks until the last of all rows have been processed and the extract files are closed.
     * 
     * @param rows                a queue of rows to retrieve and write to file
     * @param subDirectory        the extract files should be a sub directory of this name
     * @param filePrefix          the prefix of each extract file name
     * @param metaData            used to generate the header line if desired
     * @throws IllegalStateException    if a writer cannot be opened or its headers cannot be written
     * @throws IOException              if an I/O error occurs
     * @throws SQLException             if the column metadata cannot be read
     */
    @Override
    public void writeData(
        final BlockingQueue<Either<Row, DataEndMarker>> rows,
        String subDirectory,
        String filePrefix,
        XGResultSetMetaData metaData
    ) throws IllegalStateException, IOException, SQLException {
        boolean success = true;
        // Must run before the first newWriter call, because startNewWriter writes headers from
        // this list.
        parseHeader(metaData);
        int fileIndex = 0;

        final Integer maxRowsPerFile = extractConfig.getMaxRowsPerFile();
        final Long targetFileSizeMb = extractConfig.getTargetFileSizeMb();

        // Post-increment means the first file gets index 0 and fileIndex then holds the next
        // index, which is why metric calls pass fileIndex - 1.
        DelimitedWriterHandle currentWriter = newWriter(fileIndex++, subDirectory, filePrefix);
        // With FIRST_FILE the header counts toward maxRowsPerFile in the first file only: with a
        // limit of 1000 the first file holds the header plus 999 rows, while later files start at
        // 0 because newWriter resets the counter.
        currentRowInFile = extractConfig.getHeaderMode() == ExtractConfiguration.HeaderMode.FIRST_FILE
            ? 1
            : 0;

        try {
            LOGGER.info("Starting write to directory " + subDirectory);

            if (coordinator != null) {
                // Reports file 0 as opened with zero rows before any data arrives.
                coordinator.updateFileMetrics(subDirectory, fileIndex - 1, 0, 0);
            }

            // Local buffer so the shared queue is touched once per batch of up to 100000 entries
            // instead of once per row.
            Queue<Either<Row, DataEndMarker>> drainedRows = new ArrayDeque<>(100000);
            Either<Row, DataEndMarker> currentRow = null;
            do {
                // Testing extractFailed here as well lets a failure elsewhere end this task even
                // while the local buffer is empty.
                if (!drainedRows.isEmpty() || extractFailed.get()) {
                    if (extractFailed.get()) {
                        throw new SQLException("Another task of this extract failed, closing write task for " + subDirectory);
                    }
    
                    // Cannot be null: this branch is only reached with a non-empty buffer once the
                    // failure check has passed.
                    currentRow = drainedRows.poll();
                    // A Right value is the end marker; any entries after it in the buffer are not
                    // written.
                    if (currentRow.isRight()) {
                        if (coordinator != null) {
                            coordinator.updateFileMetrics(subDirectory, fileIndex - 1, currentRowInPartition + rows.size(),
                                    currentRowInPartition);
                        }
                        break;
                    }

                    // The limit is checked before writing, so a new file is opened only when
                    // another row is ready. A file may pass the byte target by up to one row, e.g.
                    // a target of 64 compares against 67108864 bytes.
                    if (
                        (maxRowsPerFile != null && currentRowInFile >= maxRowsPerFile) ||
                        (targetFileSizeMb != null && currentWriter.getBytesWritten() >= targetFileSizeMb * 1024 * 1024)
                    ) {
                        // We close the writer here as soon as possible, but asynchronously
                        final DelimitedWriterHandle writerToClose = currentWriter;
                        // Copied into final locals so the async lambda keeps this writer and count
                        // even after currentWriter is reassigned.
                        final long rowsWritten = currentRowInFile;
                        // Closing runs on finalizationPool so slow finalization does not hold up
                        // writing; closeWriter releases the writer's epoch token when it is done.
                        CompletableFuture.runAsync(() -> closeWriter(writerToClose, rowsWritten), finalizationPool);
                        currentWriter = newWriter(fileIndex++, subDirectory, filePrefix);
                        if (coordinator != null) {
                            coordinator.updateFileMetrics(subDirectory, fileIndex - 1, currentRowInPartition + rows.size(),
                                    currentRowInPartition);
                        }
                    }
    
                    final String row = unpack(currentRow.left().get());
                    final Writer unformattedSink = currentWriter.getUnformattedSink();
                    unformattedSink.append(row);
                    unformattedSink.append(extractConfig.getRecordDelimiter());
                    ++currentRowInFile;
                    ++currentRowInPartition;
                    // Progress is sent every 1000 rows; the total estimate adds rows still waiting
                    // in the shared queue but not those already in the local buffer.
                    if (
                        (coordinator != null)
                            && ((currentRowInPartition % 1000) == 0)
                    ) {
                        coordinator.updateFileMetrics(
                                subDirectory,
                                fileIndex - 1,
                                currentRowInPartition + rows.size(),
                                currentRowInPartition
                        );
                    }
                } else {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new SQLException("Extract interrupted by user");
                    }

                    // Moves up to 100000 waiting entries into the local buffer; a zero result
                    // means the producer has nothing ready yet.
                    if (rows.drainTo(drainedRows, 100000) == 0) {
                        // If we sleep here, we are opting to save resources at the expense of latency
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag cleared by sleep before converting the
                            // interruption to an SQLException.
                            Thread.currentThread().interrupt();
                            throw new SQLException("Extract interrupted during sleep", e);
                        }
                    }
                }
            } while (true);
        } catch (Throwable t) {
            // Any throwable, including the SQLExceptions thrown above, ends the loop; raising
            // extractFailed stops other tasks and makes closeWriter abort instead of finalizing.
            LOGGER.log(Level.SEVERE, "Caught exception, stopping extract", t);
            success = false;
            extractFailed.set(true);
            delayedExceptions.add(t);
        } finally {
            // Rows written so far are added to the metrics whether or not the loop succeeded.
            extractConfig.getMetrics().ifPresent(metrics -> metrics.rowsWritten.incValue(currentRowInPartition));
            // The last writer is closed on this thread; if extractFailed is set this takes the
            // abort path.
            closeWriter(currentWriter, currentRowInFile);
        }

        try {
            LOGGER.info("Waiting for all file handles to close");
            // Blocks until the closes started above, both async and inline, have released their
            // tokens.
            awaitAllHandlesClosed();
            checkAndThrow();
        } catch (IOException e) {
            success = false;
            extractFailed.set(true);
            throw e;
        } finally {
            if (extractConfig.getMetrics().isPresent()) {
                // Double division means zero compressed bytes yields NaN or Infinity in the ratio
                // rather than an exception.
                ExtractMetrics metrics = extractConfig.getMetrics().orElseThrow(IllegalStateException::new);
                LOGGER.info(String.format(
                        "Completed extract to subdirectory \"%s\"%s, numSeconds=%s, numRows=%s, numFiles=%d, numBytes=%d, compressionRatio=%s",
                        subDirectory, success ? "" : " (F)", metrics.timeElapsed.get() / 1000, metrics.rowsWritten.get(),
                        metrics.filesWritten.get(), metrics.getCompressedBytesWritten(),
                        metrics.getUncompressedBytesWritten().doubleValue() / metrics.getCompressedBytesWritten().doubleValue()
                ));
            } else {
                LOGGER.info(String.format("Completed extract to subdirectory \"%s\"%s", subDirectory, success ? "" : " (F)"));
            }

            // After a failure, pending close tasks are cancelled; otherwise queued closes are
            // allowed to finish.
            if (extractFailed.get()) {
                // Cancel any outstanding close operations
                finalizationPool.shutdownNow();
            } else {
                // Attempt a graceful termination so that any remaining close operations have an opportunity to complete
                finalizationPool.shutdown();
            }
        }
    }

    /**
     * JDBC columns are numbered from 1, hence the loop bounds.
     */
    private void parseHeader(final ResultSetMetaData resultSetMetaData) throws SQLException {
        int colCount = resultSetMetaData.getColumnCount();
        for (int i = 1; i <= colCount; i++) {
            headers.add(resultSetMetaData.getColumnName(i));
        }
    }

    /**
     * Checks for errors from earlier async closes before opening anything, so a failed close stops
     * rollover; non-IO errors are wrapped so callers only see IOException.
     */
    private DelimitedWriterHandle newWriter(final int fileIndex, String subDirectory, String baseFilePrefix) throws IOException {
        try {
            checkAndThrow();
        } catch (Throwable t) {
            LOGGER.log(Level.WARNING, () -> String.format("Stopping extract, cause: %s", t.getMessage()));
            if (t instanceof IOException) {
                throw (IOException) t;
            } else {
                throw new IOException(t);
            }
        }

        LOGGER.fine(() -> String.format("Opening file %d", fileIndex));

        final DelimitedWriterHandle writer = startNewWriter(fileIndex, subDirectory, baseFilePrefix);
        try {
            // Each new file starts its row count at 0; writeData overrides this for the first file
            // in FIRST_FILE mode.
            currentRowInFile = 0;
            extractConfig.getMetrics().ifPresent(metrics -> metrics.filesOpen.incValue(1));
            // enter yields an empty result once the epoch has been terminated, which becomes
            // IllegalStateException and is handled below.
            openHandles.put(fileIndex, openEpoch.enter().orElseThrow(IllegalStateException::new));
            return writer;
        } catch (Throwable t) {
            try {
                // To avoid file handle leaks if "enter" fails
                writer.getWriter().close();
            } catch (IllegalStateException ex) {
                t.addSuppressed(ex);
            }
            throw t;
        }
    }

    @Override
    protected DelimitedWriterHandle startNewWriter(int fileIndex, String subDirectory, String baseFilePrefix) throws IOException {
        final DelimitedWriterHandle newWriter = recordExtractorFactory.createDelimitedWriter(fileIndex, subDirectory, baseFilePrefix);

        // ALL_FILES writes headers to every file; FIRST_FILE writes them only to index 0; any
        // other mode writes none.
        if (
            extractConfig.getHeaderMode() == ExtractConfiguration.HeaderMode.ALL_FILES
                || (extractConfig.getHeaderMode() == ExtractConfiguration.HeaderMode.FIRST_FILE && fileIndex == 0)
        ) {
            newWriter.getWriter().writeHeaders(headers);
        }

        return newWriter;
    }

    private void closeWriter(final DelimitedWriterHandle handle, final long rowsWritten) {
        // Removing the token makes closing idempotent: a second call for the same index finds null
        // and does nothing.
        final AsyncEpoch.EpochToken token = openHandles.remove(handle.getIndex());
        if (token != null) {
            // Without a token the writer was already closed; nothing to do then

            LOGGER.fine(() -> String.format("Closing file %d. Wrote %d rows", handle.getIndex(), rowsWritten));

            // On cancellation the file is aborted and its sink closed, and the token is released
            // immediately instead of waiting for stream completion.
            if (extractFailed.get()) {
                handle.abortIfAsync();
                try {
                    handle.getUnformattedSink().close();
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, String.format("Failed to close sink for file %d during cancellation", handle.getIndex()), e);
                } finally {
                    LOGGER.fine(() -> String.format("Aborted file %d due to extract cancellation", handle.getIndex()));
                    extractConfig.getMetrics().ifPresent(metrics -> {
                        metrics.filesOpen.decValue(1);
                        // Aborted files still count as written so filesOpen and filesWritten stay
                        // balanced.
                        metrics.filesWritten.incValue(1);
                    });
                    token.close();
                }
                return;
            }

            try {
                handle.getWriter().close();
            } catch (IllegalStateException e) {
                // The cause is stored when present so the recorded error is the underlying failure
                // rather than the wrapper.
                if (e.getCause() != null) {
                    delayedExceptions.add(e.getCause());
                } else {
                    delayedExceptions.add(e);
                }
                return;
            } finally {
                // This runs even after the catch returns, so the token is always released; when no
                // close stage exists, voidStage completes at once.
                handle.onStreamClosed().orElseGet(StageSupport::voidStage).whenComplete((ignored, ex) -> {
                    if (ex != null) {
                        LOGGER.log(Level.WARNING, String.format("Closed file %d exceptionally, cause=%s", handle.getIndex(), ex.getMessage()), ex);
                        // ExecutionException wrappers are stripped so the recorded error is the
                        // real close failure.
                        delayedExceptions.add(CompletableFutures.unwrapThrowable(ex, ExecutionException.class));
                    } else {
                        LOGGER.fine(() -> String.format("Closed file %d ", handle.getIndex()));
                    }
                    extractConfig.getMetrics().ifPresent(metrics -> {
                        metrics.filesOpen.decValue(1);
                        metrics.filesWritten.incValue(1);
                    });
                    token.close();
                });
            }
        }
    }
}
