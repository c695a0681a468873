/*
 * Runs a query as a parallel extract into delimited or Parquet files, on local disk or in S3. The
 * query is split into one subquery per output directory. Each subquery runs on its own statement
 * in a FetchTask, which pushes rows into a bounded queue for that partition, and a paired
 * WorkerTask drains the queue into files. extract() drives the run in order: status reporting,
 * clearing or rejecting earlier output, computing partitions, then submitting a fetch and a worker
 * per partition, where the first fetch publishes the column metadata every writer needs. A failure
 * in any task calls cancelExtract(), which sets the shared extractFailed flag, stops both pools
 * and cancels futures and running statements. A _SUCCESS marker is written only after every future
 * has completed normally.
 */
package com.dravator.cli.extract;

import com.dravator.annotations.SuppressFBWarnings;
import com.dravator.cli.ParseException;
import com.dravator.jdbc.DataEndMarker;
import com.dravator.jdbc.XGConnection;
import com.dravator.jdbc.XGResultSet;
import com.dravator.jdbc.XGResultSetMetaData;
import com.dravator.jdbc.XGStatement;
import com.dravator.metrics.PerfCounter;
import com.dravator.util.ExtractTransformerFactory;
import com.dravator.util.ParquetTransformerFactory;
import com.dravator.util.Row;
import com.dravator.util.RowTransformerFactory;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import dravator.shaded.com.ibm.asyncutil.util.Either;
import dravator.shaded.org.apache.avro.Schema;
import dravator.shaded.org.apache.commons.lang3.exception.ExceptionUtils;
import dravator.shaded.org.apache.commons.lang3.tuple.Pair;
import dravator.shaded.software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import dravator.shaded.software.amazon.awssdk.core.exception.SdkClientException;
import dravator.shaded.software.amazon.awssdk.core.sync.RequestBody;
import dravator.shaded.software.amazon.awssdk.http.nio.netty.NettyNioAsyncHttpClient;
import dravator.shaded.software.amazon.awssdk.regions.Region;
import dravator.shaded.software.amazon.awssdk.services.s3.S3AsyncClient;
import dravator.shaded.software.amazon.awssdk.services.s3.S3Client;
import dravator.shaded.software.amazon.awssdk.services.s3.S3Configuration;
import dravator.shaded.software.amazon.awssdk.services.s3.model.Delete;
import dravator.shaded.software.amazon.awssdk.services.s3.model.DeleteObjectsRequest;
import dravator.shaded.software.amazon.awssdk.services.s3.model.DeleteObjectsResponse;
import dravator.shaded.software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import dravator.shaded.software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import dravator.shaded.software.amazon.awssdk.services.s3.model.ObjectIdentifier;
import dravator.shaded.software.amazon.awssdk.services.s3.model.PutObjectRequest;
import dravator.shaded.software.amazon.awssdk.services.s3.model.S3Exception;
import dravator.shaded.software.amazon.awssdk.services.s3.model.S3Object;
import dravator.shaded.software.amazon.awssdk.services.s3.paginators.ListObjectsV2Iterable;

public class ExtractCoordinator {
    /**
     * Logs under the com.dravator.jdbc logger name rather than one derived from this package, so
     * this output follows that logger's level and handlers.
     */
    private static final Logger LOGGER = Logger.getLogger("com.dravator.jdbc");

    /**
     * Sized by the configured number of fetch queries. Its threads are daemons, so a stuck fetch
     * does not keep the JVM alive after the caller returns.
     */
    final ExecutorService fetchExecutorService;
    /**
     * Has one writer thread per available processor, whatever the configuration says. With more
     * partitions than threads, later writers wait in the pool queue while their fetch tasks fill
     * the partition queues and then stall on offer.
     */
    final ExecutorService workerExecutorService;
    final ExtractConfiguration extractConfig;
    final String query;
    final XGStatement stmt;
    /**
     * The directory part of FILE_PREFIX, ending in / so that file names can be appended directly.
     * For local storage it is an absolute path.
     */
    final String rootFolder;
    /**
     * The file name stem taken after the last / of FILE_PREFIX. It is empty in KEY and RANGE
     * modes, where FILE_PREFIX must name a folder.
     */
    final String baseFilePrefix;
    final boolean shouldTrackMetrics;
    /**
     * Chosen in the constructor from the file type and attached to every fetch statement through
     * transformNextResultSet. WorkerTask casts it back to ParquetTransformerFactory to read the
     * schema.
     */
    RowTransformerFactory transformerFactory;
    /**
     * Written by the first fetch task on a pool thread while extract() polls it on its own thread,
     * so it is volatile. Every WorkerTask passes this single value to its extractor.
     */
    volatile XGResultSetMetaData metaData;
    /**
     * Created lazily by getS3Client for listing, deleting and the _SUCCESS marker. It is closed in
     * the finally block of extract().
     */
    S3Client s3Client;
    /**
     * Built in extract() only for S3 destinations, before any worker starts. Writers reach it
     * through getS3AsyncClient().
     */
    S3AsyncClient s3AsyncClient;
    /**
     * The cross-thread cancel flag. Only cancelExtract() sets it and nothing resets it, so a
     * coordinator that has failed stays failed. Fetch loops poll it, and the extractors receive
     * the same instance.
     */
    AtomicBoolean extractFailed = new AtomicBoolean(false);
    /**
     * Holds the per-partition fetch statements. It is a concurrent set because fetch threads
     * remove their own entries while cancelExtract() and the finally block of extract() iterate
     * it.
     */
    private final Set<XGStatement> activeFetchStatements = ConcurrentHashMap.newKeySet();

    /**
     * Maps each partition directory to its fetch future. It is a plain HashMap, so every put and
     * the cancel loop lock on the map itself.
     */
    private final Map<String, Future<?>> fetchTasks = new HashMap<>();
    /**
     * The same as fetchTasks, for writer futures. Submission and put happen together under this
     * lock.
     */
    private final Map<String, Future<?>> workerTasks = new HashMap<>();
    
    /**
     * Stays null unless verbose reporting is on. stopVerboseStatusReporting treats null as nothing
     * to stop.
     */
    private ScheduledExecutorService statusReportingService;
    /**
     * Keyed by partition directory, the same key used for fetchTasks and workerTasks. extract()
     * creates each entry before its fetch starts, and updateFileMetrics may create one too.
     */
    private final ConcurrentHashMap<String, FileMetrics> fileMetricsMap = new ConcurrentHashMap<>();
    /**
     * Set only when reporting starts. Elapsed seconds and throughput are measured from it.
     */
    private volatile long extractStartTime;
    /**
     * The number of lines the previous report printed, so the next report can move the cursor up
     * over exactly that many lines and redraw them in place.
     */
    private volatile int lastOutputLineCount = 0;

    /**
     * Holds progress for one partition. Each field keeps the latest value a caller reported rather
     * than a running sum. The fields are volatile so the reporter thread sees writes made on task
     * threads without locking.
     */
    private static class FileMetrics {
        volatile int currentFileIndex = 0;
        volatile long rowsFetched = 0;
        volatile long rowsWritten = 0;
        /**
         * Stays empty until the fetch task opens its result set and reads its metrics. The counter
         * is read live at every report, so received bytes keep growing between updates.
         */
        volatile Optional<PerfCounter> bytesRecvCounter = Optional.empty();
        
        void updateFileIndex(int fileIndex) {
            this.currentFileIndex = fileIndex;
        }
        
        void updateRowsFetched(long count) {
            this.rowsFetched = count;
        }
        
        void updateRowsWritten(long count) {
            this.rowsWritten = count;
        }
        
        void setBytesRecvCounter(Optional<PerfCounter> bytesRecvCounter) {
            this.bytesRecvCounter = bytesRecvCounter;
        }
    }

    /**
     * Declared final with an empty body, so no subclass can override finalization and nothing runs
     * when an instance is collected.
     */
    @Override
    protected final void finalize() throws Throwable {
    }

    /**
     * Creates both thread pools and resolves the output location before any query runs. A
     * ParseException or IllegalArgumentException is logged and rethrown as SQLException; one
     * example is a partitioned FILE_PREFIX that lacks a trailing slash.
     */
    public ExtractCoordinator(String query, ExtractConfiguration extractConfig, XGStatement stmt,
            boolean shouldTrackMetrics) throws SQLException {
        this.extractConfig = extractConfig;
        try {
            fetchExecutorService = Executors.newFixedThreadPool(extractConfig.getNumFetchQueries(),
                    new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            Thread t = new Thread(r);
                            t.setDaemon(true);
                            return t;
                        }
                    });
            // Unlike the fetch pool, these threads are not daemons.
            workerExecutorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
            this.query = query;
            this.stmt = stmt;
            // With mode NONE and FILE_PREFIX out/data, the result is (out/, data). With KEY or
            // RANGE and out/, it is (out/, empty).
            Pair<String, String> splitFilePrefix = splitFilePrefix(extractConfig);
            // If we're writing to local storage, treat a relative path as relative to the current working directory
            rootFolder = extractConfig.getLocationType() == ExtractConfiguration.LocationType.LOCAL ? Paths.get(splitFilePrefix.getLeft()).toAbsolutePath().toString() + "/" : splitFilePrefix.getLeft();
            baseFilePrefix = splitFilePrefix.getRight();
            // Any other file type leaves the factory unset. Both branches depend only on
            // configuration that has already been parsed.
            if (extractConfig.getFileType() == ExtractConfiguration.FileType.DELIMITED) {
                transformerFactory = new ExtractTransformerFactory(extractConfig);
            } else if (extractConfig.getFileType() == ExtractConfiguration.FileType.PARQUET) {
                transformerFactory = new ParquetTransformerFactory(extractConfig);
            }
            this.shouldTrackMetrics = shouldTrackMetrics;
        } catch (ParseException | IllegalArgumentException e) {
            LOGGER.log(Level.SEVERE, String.format("Error while creating ExtractConfiguration: %s",
                    ExceptionUtils.getStackTrace(e)));
            throw new SQLException(e);
        }
    }

    /**
     * Splits at the last slash. With NONE, a/b/part gives (a/b/, part), and part alone gives
     * (empty, part). With KEY or RANGE, a/b/ gives (a/b/, empty), and a/b is rejected by the check
     * below.
     */
    private static Pair<String, String> splitFilePrefix(ExtractConfiguration extractConfiguration) throws IllegalArgumentException {
        String filePrefix = extractConfiguration.getFilePrefix();
        // Partitioned output creates subfolders under the prefix, so the prefix has to be a
        // folder.
        if (extractConfiguration.getPartitionMode() != ExtractConfiguration.PartitionMode.NONE && !filePrefix.endsWith("/")) {
            throw new IllegalArgumentException("FILE_PREFIX must end with / if PARTITION_MODE is not NONE");
        }
        if (extractConfiguration.getPartitionMode() == ExtractConfiguration.PartitionMode.NONE) {
            int lastFolderIndex = filePrefix.lastIndexOf('/');
            return Pair.of(filePrefix.substring(0, lastFolderIndex + 1), filePrefix.substring(lastFolderIndex + 1));
        } else {
            return Pair.of(filePrefix, "");
        }
    }

    /**
     * Runs the whole extract on the caller's thread and returns only after every submitted task
     * has finished or been cancelled. Both pools are shut down at the end, so a coordinator can
     * run extract() once.
     */
    public void extract() throws SQLException {
        // Turns false on any cancelled or failed future. It is checked only after both wait loops,
        // so every task is awaited before the failure is reported.
        boolean allTasksSuccessful = true;
        
        // Start verbose status reporting if enabled
        startVerboseStatusReporting();
        
        try {
            try {
                // Clearing runs before the root directory is created. The local clear removes
                // every directory its deletions leave empty, which can include the root itself,
                // so the mkdirs below recreates it.
                maybeClearDirectory();
                // For S3, rootFolder is a key prefix and no folder is made.
                File fileRootFolder = new File(rootFolder);
                if (extractConfig.getLocationType() == ExtractConfiguration.LocationType.LOCAL) {
                    if (!fileRootFolder.isDirectory()) {
                        if (!fileRootFolder.mkdirs()) {
                            throw new SQLException(String.format("Could not create directory at %s", rootFolder));
                        }
                    }
                }
                ConcurrentHashMap<String, String> directoryQueryMap;
                try {
                    // Runs the KEY or RANGE preliminary query on the caller's statement. Failures
                    // are logged and then rebuilt with the same message, SQLState, vendor code and
                    // cause.
                    directoryQueryMap = getSubDirectories();
                } catch (SQLException e) {
                    LOGGER.log(Level.SEVERE, String.format("Failed to create partitions: %s", ExceptionUtils.getStackTrace(e)));
                    throw new SQLException(e.getMessage(), e.getSQLState(), e.getErrorCode(), e.getCause());
                }
                // Built after partitioning succeeds and before any WorkerTask exists, so writers
                // never see a null client on S3.
                if (extractConfig.getLocationType() == ExtractConfiguration.LocationType.S3) {
                    try {
                        s3AsyncClient = createS3AsyncClient(extractConfig);
                    } catch (IOException e) {
                        throw new SQLException("Failed to create S3 async client", e);
                    }
                }
                // Every partition statement comes from this one connection. The DISTRIBUTE_WORK
                // property is set to true on it before those statements are created.
                XGConnection conn = (XGConnection) stmt.getConnection();
                conn.getProperties().setProperty(XGConnection.ConnectionProperty.DISTRIBUTE_WORK.key(), "true");
                // Only the first partition's fetch publishes metaData. KEY subqueries all select
                // the same columns with SELECT * EXCEPT, and RANGE subqueries all use SELECT *, so
                // one layout serves every partition.
                boolean shouldSetMetaData = true;
                // Partitions are visited in ConcurrentHashMap order, not in sorted directory or
                // range order.
                for (Map.Entry<String, String> directoryQuery : directoryQueryMap.entrySet()) {
                    // Each partition gets its own queue of up to 1000000 rows or end markers. That
                    // caps what a fast fetch can buffer ahead of a slow writer.
                    BlockingQueue<Either<Row, DataEndMarker>> threadQueue = new ArrayBlockingQueue<>(1000000);
                    LOGGER.log(Level.FINE, String.format("Starting fetch task for %s", directoryQuery.getKey()));
                    // Each partition needs its own statement because the fetch task closes it when
                    // its result set closes.
                    XGStatement newStatement = (XGStatement) conn.createStatement();
                    newStatement.setFetchSize(100000);
                    newStatement.transformNextResultSet(transformerFactory);
                    // Registered before submission so that cancelExtract() can reach the statement
                    // even if the task has not started yet.
                    activeFetchStatements.add(newStatement);
                    // The fetch task and the reporter share this FileMetrics object, so byte
                    // counts set by the fetch appear under the partition's directory.
                    FileMetrics metrics = fileMetricsMap.computeIfAbsent(directoryQuery.getKey(), k -> new FileMetrics());
                    // Submission is outside the fetchTasks lock. A concurrent cancelExtract() can
                    // miss this future, so the flag is checked right after it is recorded.
                    Future<Void> fetchFuture = fetchExecutorService
                            .submit(new FetchTask(newStatement, directoryQuery.getValue(), threadQueue,
                                    shouldSetMetaData, metrics));
                    synchronized (fetchTasks) {
                        fetchTasks.put(directoryQuery.getKey(), fetchFuture);
                    }
                    // cancel(false) does not interrupt a task that is already running. Such a task
                    // stops when it next polls extractFailed.
                    if (extractFailed.get()) {
                        fetchFuture.cancel(false);
                    }
                    // Holds back partition setup until the first fetch either publishes metaData
                    // or finishes. No writer starts before that, because every extractor receives
                    // metaData.
                    if (shouldSetMetaData) {
                        LOGGER.log(Level.FINER, "Waiting for metadata");
                        try {
                            // Polls every 1 ms. metaData is set before the first row is read, so
                            // the wait normally ends once the query's result set has opened.
                            while (metaData == null && !fetchFuture.isDone()) {
                                Thread.sleep(1);
                            }
                            // Check if we failed to generate metadata
                            if (fetchFuture.isDone()) {
                                // A finished future with metaData still null means the fetch
                                // failed before publishing it. get() rethrows that failure into
                                // the catch below.
                                fetchFuture.get();
                            }
                        } catch (InterruptedException | ExecutionException | CancellationException e) {
                            // The interrupt status is restored so that code above extract() can
                            // still see the interruption.
                            if (e instanceof InterruptedException) {
                                Thread.currentThread().interrupt();
                            }
                            LOGGER.log(Level.SEVERE, "Failed to set metadata: " + ExceptionUtils.getStackTrace(e));
                            cancelExtract();
                            // Stops creating partitions. The first fetch future is already
                            // recorded, so the wait loops below see its failure and the extract
                            // ends with an exception.
                            break;
                        }
                        // Later partitions skip the wait, because the first fetch has already
                        // published metaData.
                        shouldSetMetaData = false;
                    }
                    LOGGER.log(Level.FINE, String.format("Starting write task for %s", directoryQuery.getKey()));
                    Future<?> workerFuture;
                    synchronized (workerTasks) {
                        // Submission and put happen under the same lock that cancelExtract() uses
                        // to cancel workers, so a concurrent cancel either sees this future or has
                        // already set the flag checked below.
                        workerFuture = workerExecutorService
                                .submit(new WorkerTask(directoryQuery.getKey(), baseFilePrefix, extractConfig, threadQueue));
                        workerTasks.put(directoryQuery.getKey(), workerFuture);
                    }
                    if (extractFailed.get()) {
                        workerFuture.cancel(false);
                    }
                }
            } catch (SQLException e) {
                // Failures that happen while tasks are being created also cancel any tasks already
                // running, before the exception leaves extract().
                LOGGER.log(Level.SEVERE,
                        "Received exception while creating fetch/write tasks: " + ExceptionUtils.getStackTrace(e));
                cancelExtract();
                throw e;
            } catch (RejectedExecutionException e) {
                // A task failed and shut the executors down while partitions were still starting.
                cancelExtract();
                throw new SQLException("One or more extract tasks failed. See logs for more info.", e);
            }
            // Accepts no new tasks, but tasks already queued still run, so the waits below see
            // every partition.
            fetchExecutorService.shutdown();
            workerExecutorService.shutdown();
            // All fetch futures are awaited first, then all worker futures. After one failure
            // triggers cancelExtract(), the remaining futures are cancelled and their get() throws
            // CancellationException at once instead of blocking.
            for (Map.Entry<String, Future<?>> fetchDirEntry : fetchTasks.entrySet()) {
                String fetchDir = fetchDirEntry.getKey();
                Future<?> task = fetchDirEntry.getValue();
                LOGGER.log(Level.FINE, "Waiting for result of fetch task for " + fetchDir);
                try {
                    // Fetch tasks return null, so get() serves only to wait and to surface
                    // failures.
                    task.get();
                } catch (CancellationException e) {
                    // A cancellation is counted as a failure but does not trigger another
                    // cancelExtract(), since some earlier step already cancelled the extract.
                    LOGGER.log(Level.WARNING, "Fetch task for " + fetchDir + " cancelled");
                    allTasksSuccessful = false;
                } catch (InterruptedException | ExecutionException e) {
                    // A failed task usually calls cancelExtract() itself before throwing. This
                    // second call still runs when the failure surfaces here.
                    allTasksSuccessful = false;
                    cancelExtract();
                    LOGGER.log(Level.SEVERE, ExceptionUtils.getStackTrace(e));
                } finally {
                    LOGGER.log(Level.FINE, "Finalized fetch task for " + fetchDir);
                }
            }
            // Workers end after reading their partition's DataEndMarker or after the shared flag
            // is set. Their files are complete only when every get() here returns normally.
            for (Map.Entry<String, Future<?>> workerDirEntry : workerTasks.entrySet()) {
                String workerDir = workerDirEntry.getKey();
                Future<?> task = workerDirEntry.getValue();
                LOGGER.log(Level.FINE, "Waiting for result of worker task for " + workerDir);
                try {
                    task.get();
                } catch (CancellationException e) {
                    LOGGER.log(Level.WARNING, "Worker task for " + workerDir + " cancelled");
                    allTasksSuccessful = false;
                } catch (InterruptedException | ExecutionException e) {
                    allTasksSuccessful = false;
                    cancelExtract();
                    LOGGER.log(Level.SEVERE, ExceptionUtils.getStackTrace(e));
                } finally {
                    LOGGER.log(Level.FINE, "Finalized worker task for " + workerDir);
                }
            }
            
            // Stop verbose status reporting and wait for the reporter thread to terminate
            boolean finalOutputScheduled = stopVerboseStatusReporting();

            // Print final verbose status once the reporter thread has terminated
            if (finalOutputScheduled) {
                // Prints only when the reporter thread has terminated, so the last report never
                // overlaps a scheduled one. Without verbose mode this is false and nothing prints.
                printVerboseStatus();
            }

            // The marker is skipped on any failure, so a _SUCCESS file only ever follows a run
            // whose futures all completed normally.
            if (!allTasksSuccessful) {
                throw new SQLException("One or more extract tasks failed. See logs for more info.");
            }
            // If an old marker existed, the clearing step has already removed it.
            if (extractConfig.getSuccessMarker()) {
                LOGGER.log(Level.FINE, "Writing _SUCCESS file");
                writeSuccessFile();
            }
        } finally {
            // Always clean up resources
            if (fetchExecutorService != null && !fetchExecutorService.isShutdown()) {
                fetchExecutorService.shutdownNow();
            }
            if (workerExecutorService != null && !workerExecutorService.isShutdown()) {
                workerExecutorService.shutdownNow();
            }
            // A fetch task closes its own statement, so those whose query never started are
            // closed here.
            for (XGStatement fetchStatement : activeFetchStatements) {
                // Statements removed by their own fetch task are no longer in the set. Those left
                // here with no query id are closed one by one, and a close failure is only logged.
                if (!fetchStatement.getQueryId().isPresent()) {
                    try {
                        fetchStatement.close();
                    } catch (SQLException e) {
                        LOGGER.log(Level.FINE, () -> String.format("Failed to close an unused fetch statement: %s", e.getMessage()));
                    }
                }
            }
            // Both clients are released on success and on failure alike. A client that was never
            // created stays null and is skipped.
            if (s3Client != null) {
                s3Client.close();
            }
            if (s3AsyncClient != null) {
                s3AsyncClient.close();
            }
            
            // Ensure status reporting is stopped
            stopVerboseStatusReporting();
        }
    }

    /**
     * Maps each output directory to the subquery whose rows belong there. With NONE there is one
     * entry, the root directory with the unchanged query. KEY and RANGE first run a preliminary
     * query on the caller's statement to find the partition values.
     */
    private ConcurrentHashMap<String, String> getSubDirectories() throws SQLException {
        ConcurrentHashMap<String, String> directoryQueryMap = new ConcurrentHashMap<>();
        switch (extractConfig.getPartitionMode()) {
            case NONE:
                directoryQueryMap.put(rootFolder, query);
                break;
            case KEY:
                // Inserted into the SQL text exactly as configured, so it must be a valid column
                // list for the query.
                String partitionColumns = extractConfig.getPartitionColumns();
                if (partitionColumns == null || partitionColumns.isEmpty()) {
                    throw new IllegalArgumentException(
                            "Partition columns cannot be NULL or empty when partition mode is KEY");
                }
                // For columns region, year and query Q, this runs SELECT DISTINCT region, year
                // FROM (Q). Each returned row becomes one partition.
                String preliminaryQuery = String.format("SELECT DISTINCT %s FROM (%s)", partitionColumns, query);
                XGResultSet preliminaryResultSet = (XGResultSet) stmt.executeQuery(preliminaryQuery);
                try {
                    XGResultSetMetaData meta = (XGResultSetMetaData) preliminaryResultSet.getMetaData();
                    int colcount = meta.getColumnCount();
                    // The builders are fresh for each row. Every distinct combination yields its
                    // own directory and subquery.
                    while (preliminaryResultSet.next()) {
                        StringBuilder filePrefixBuilder = new StringBuilder(rootFolder);
                        StringBuilder queryBuilder = new StringBuilder(
                                String.format("SELECT * EXCEPT (%s) FROM (%s) WHERE ", partitionColumns, query));
                        for (int i = 1; i <= colcount; i++) {
                            if (i > 1) {
                                // Account for WHERE clause
                                queryBuilder.append(" AND ");
                            }
                            String columnName = meta.getColumnName(i);
                            // SQL NULL becomes the literal text NULL in the directory name. The
                            // subquery below instead tests it with IS NULL.
                            Object columnValueObj = preliminaryResultSet.getObject(i);
                            String columnValue = columnValueObj == null ? "NULL" : columnValueObj.toString();
                            // Names and values are URL-encoded with UTF-8. For region EU and year
                            // 2020, the path is root + region=EU/year=2020/, and a space in a
                            // value becomes +.
                            filePrefixBuilder.append(String.format("%s=%s/",
                                    URLEncoder.encode(columnName, "UTF-8").replaceAll("/", "_"),
                                    URLEncoder.encode(columnValue, "UTF-8").replaceAll("/", "_")));
                            // A non-null value is compared as a quoted literal cast back to the
                            // column's type. The value O'Brien becomes 'O''Brien', and the type
                            // names SHORT and LONG are rewritten as SMALLINT and BIGINT.
                            queryBuilder.append(columnValueObj == null
                                    ? String.format("\"%s\" IS NULL", columnName)
                                    : String.format("\"%s\" = cast('%s' as %s)", columnName, columnValue.replaceAll("\'", "\'\'"),
                                            meta.getCols2Types().get(columnName).replace("SHORT", "SMALLINT").replace("LONG", "BIGINT")));
                        }
                        // Its directory, built from all the column values, is the row's key.
                        directoryQueryMap.put(filePrefixBuilder.toString(), queryBuilder.toString());
                    }
                } catch (UnsupportedEncodingException e) {
                    throw new SQLException("Failed to encode column name or value", e);
                } finally {
                    // The preliminary result set is closed even when encoding fails, which leaves
                    // the caller's statement free for later use.
                    preliminaryResultSet.close();
                }
                break;
            // Finds ascending split points of one column and builds partitions from them: below
            // the first point, half-open ranges between consecutive points, at or above the last
            // point, and one partition for NULL.
            case RANGE:
                String rangeColumn = extractConfig.getPartitionColumns();
                if (rangeColumn == null || rangeColumn.isEmpty()) {
                    throw new IllegalArgumentException(
                            "Partition columns cannot be NULL or empty when partition mode is RANGE");
                }
                // A random UUID name keeps the CTE alias from colliding with a name already used
                // in the query.
                String tempTableName = String.format("table_%s", UUID.randomUUID().toString());
                // Ranks rows by the range column, counts them, and keeps the value at each rank
                // equal to CEILING(total_count * c1 / N), where N is the number of fetch queries.
                // For N = 4 and 100 rows, a c1 of 1 picks rank 25. DISTINCT and ORDER BY make the
                // split points unique and ascending.
                preliminaryQuery = String.format(
                        "WITH \"%s\" AS (%s), RankedData AS (SELECT %s, ROW_NUMBER() OVER (ORDER BY %s) AS rn, COUNT(*) OVER () AS total_count FROM \"%s\") SELECT DISTINCT r.%s AS split_point FROM RankedData r, sys.dummy%d d WHERE r.rn = CAST(CEILING(r.total_count * d.c1 / %d.0) AS BIGINT) ORDER BY split_point",
                        tempTableName, query, rangeColumn, rangeColumn, tempTableName, rangeColumn,
                        extractConfig.getNumFetchQueries() - 1, extractConfig.getNumFetchQueries());
                // The same statement and the same local variable are reused. The finally block
                // below closes this second result set.
                preliminaryResultSet = (XGResultSet) stmt.executeQuery(preliminaryQuery);
                try {
                    XGResultSetMetaData meta = (XGResultSetMetaData) preliminaryResultSet.getMetaData();
                    int colcount = meta.getColumnCount();
                    List<String> bounds = new ArrayList<>();
                    while (preliminaryResultSet.next()) {
                        for (int i = 1; i <= colcount; i++) {
                            Object columnValue = preliminaryResultSet.getObject(i);
                            // Null split points are dropped, because NULL rows get their own
                            // partition at the end.
                            if (columnValue != null) {
                                bounds.add(columnValue.toString());
                            }
                        }
                    }
                    // No bounds are found when the query returns no rows or the column is always
                    // NULL. The extract then fails instead of writing nothing.
                    if (bounds.isEmpty()) {
                        throw new SQLException(String.format("Unable to determine bounds on column %s for query %s",
                                rangeColumn, query));
                    }
                    // For bounds [10, 20], this loop adds col<10/ with col < 10 and 10<=col<20/
                    // with col >= 10 AND col < 20. The two puts after the loop add 20<=col/ and
                    // col=NULL/. Two bounds therefore produce four partitions.
                    for (int j = 0; j < bounds.size(); j++) {
                        // The first range has no lower bound, so rows below the smallest split
                        // point are kept. The cast type comes from the split_point column of the
                        // preliminary result.
                        if (j == 0) {
                            directoryQueryMap
                                    .put(String.format("%s%s<%s/", rootFolder,
                                            URLEncoder.encode(rangeColumn, "UTF-8").replaceAll("/", "_"),
                                            URLEncoder.encode(bounds.get(j), "UTF-8").replaceAll("/", "_")),
                                            String.format("SELECT * FROM (%s) WHERE \"%s\" < cast('%s' as %s)", query,
                                                    rangeColumn, bounds.get(j).replaceAll("\'", "\'\'"),
                                                    meta.getCols2Types().get("split_point").replace("SHORT", "SMALLINT").replace("LONG", "BIGINT")));
                        } else {
                            // Each middle range includes its lower bound and excludes its upper
                            // bound, so no row falls into two partitions.
                            directoryQueryMap
                                    .put(String.format("%s%s<=%s<%s/", rootFolder,
                                            URLEncoder.encode(bounds.get(j - 1), "UTF-8").replaceAll("/", "_"),
                                            URLEncoder.encode(rangeColumn, "UTF-8").replaceAll("/", "_"),
                                            URLEncoder.encode(bounds.get(j), "UTF-8").replaceAll("/", "_")),
                                            String.format(
                                                    "SELECT * FROM (%s) WHERE \"%s\" >= cast('%s' as %s) AND \"%s\" < cast('%s' as %s)",
                                                    query, rangeColumn, bounds.get(j - 1).replaceAll("\'", "\'\'"),
                                                    meta.getCols2Types().get("split_point").replace("SHORT", "SMALLINT").replace("LONG", "BIGINT"),
                                                    rangeColumn,
                                                    bounds.get(j).replaceAll("\'", "\'\'"),
                                                    meta.getCols2Types().get("split_point").replace("SHORT", "SMALLINT").replace("LONG", "BIGINT")));
                        }
                    }
                    // The last range has no upper bound and includes the largest split point
                    // itself.
                    directoryQueryMap.put(String.format("%s%s<=%s/", rootFolder,
                                    URLEncoder.encode(bounds.get(bounds.size() - 1), "UTF-8").replaceAll("/", "_"),
                                    URLEncoder.encode(rangeColumn, "UTF-8").replaceAll("/", "_")),
                            String.format("SELECT * FROM (%s) WHERE \"%s\" >= cast('%s' as %s)", query,
                                rangeColumn, bounds.get(bounds.size() - 1).replaceAll("\'", "\'\'"),
                                meta.getCols2Types().get("split_point").replace("SHORT", "SMALLINT").replace("LONG", "BIGINT")));
                    // Always added, even when the column holds no NULL, so its writer may receive
                    // an empty result.
                    directoryQueryMap.put(String.format("%s%s=NULL/", rootFolder,
                                    URLEncoder.encode(rangeColumn, "UTF-8").replaceAll("/", "_")),
                            String.format("SELECT * FROM (%s) WHERE \"%s\" IS NULL", query, rangeColumn));
                } catch (UnsupportedEncodingException e) {
                    throw new SQLException("Failed to encode column name or value", e);
                } finally {
                    preliminaryResultSet.close();
                }
                break;
            default:
                throw new IllegalArgumentException("Unrecognized partition mode: " + extractConfig.getPartitionMode());
        }
        return directoryQueryMap;
    }

    /**
     * May run many times and from fetch or worker threads as well as from extract(). Each call
     * repeats the same steps.
     */
    public void cancelExtract() {
        extractFailed.set(true); // Set the failed flag to true
        // shutdownNow() removes queued tasks and interrupts running ones. The futures of removed
        // tasks are not completed by that.
        fetchExecutorService.shutdownNow(); // Attempt to shutdown the executor service immediately
        workerExecutorService.shutdownNow();
        // Cancelling every recorded future, including those shutdownNow() dropped from the queue,
        // makes their get() in extract() throw CancellationException instead of waiting forever.
        synchronized (fetchTasks) {
            for (Future<?> task : fetchTasks.values()) {
                task.cancel(false); // Cancel each fetch task
            }
        }
        synchronized (workerTasks) {
            for (Future<?> task : workerTasks.values()) {
                task.cancel(false); // Cancel each worker task
            }
        }
        // Stops reporting on the calling thread. The final report is printed only by extract().
        stopVerboseStatusReporting();
        // Statements that finished fetching have already removed themselves, so only live queries
        // are cancelled. A failure to cancel one statement is logged and the loop moves on.
        if (!activeFetchStatements.isEmpty()) {
            // Runs on the common pool, so the caller, which may be a fetch thread inside its own
            // catch, does not wait for the cancel requests.
            CompletableFuture.runAsync(() -> {
                for (XGStatement stmt : activeFetchStatements) {
                    try {
                        LOGGER.log(Level.FINE, () -> String.format("Sending async CANCEL for query %s", stmt.getQueryId().orElse("unknown")));
                        stmt.cancel();
                    } catch (Exception e) {
                        LOGGER.log(Level.FINE, () -> String.format("Failed to cancel query during extract cleanup: %s", e.getMessage()));
                    }
                }
            });
        }
    }
    
    /**
     * The first report comes 5 seconds after the extract starts, then one every 5 seconds on a
     * single daemon thread.
     */
    private void startVerboseStatusReporting() {
        if (!extractConfig.getVerbose()) {
            return;
        }
        LOGGER.log(Level.FINE, "Starting status report thread");
        // Set before the reporter is scheduled, so the first report never reads an unset start
        // time.
        extractStartTime = System.currentTimeMillis();
        statusReportingService = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "extract-status-reporter");
            t.setDaemon(true);
            return t;
        });
        statusReportingService.scheduleAtFixedRate(
            this::printVerboseStatus,
            5, 5, TimeUnit.SECONDS
        );
    }
    
    /**
     * Returns true only when this call shut the reporter down and it terminated within 5 seconds.
     * Without verbose mode, or on a second call, it returns false.
     */
    private boolean stopVerboseStatusReporting() {
        if (statusReportingService != null && !statusReportingService.isShutdown()) {
            LOGGER.log(Level.FINE, "Stopping status report thread");
            // Interrupts a report that is being printed. The caller then waits up to 5 seconds for
            // it to finish.
            statusReportingService.shutdownNow();
            try {
                return statusReportingService.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                LOGGER.log(Level.WARNING, "Failed to terminate status report thread", e);
                return false;
            }
        }
        return false;
    }
    
    /**
     * Called on the reporter thread every 5 seconds, and once more by extract() after that thread
     * has stopped.
     */
    private void printVerboseStatus() {
        if (!extractConfig.getVerbose()) {
            return;
        }
        
        long currentTime = System.currentTimeMillis();
        // Integer division of milliseconds, so 12900 ms counts as 12 seconds.
        long elapsedSeconds = (currentTime - extractStartTime) / 1000;
        
        // Totals are rebuilt on each call from the latest per-partition values, not carried over
        // from earlier calls.
        long totalRowsWritten = 0;
        long totalRowsFetched = 0;
        long totalBytesRecv = 0;
        
        for (FileMetrics fileMetrics : fileMetricsMap.values()) {
            totalRowsFetched += fileMetrics.rowsFetched;
            totalRowsWritten += fileMetrics.rowsWritten;
            if (fileMetrics.bytesRecvCounter.isPresent()) {
                totalBytesRecv += fileMetrics.bytesRecvCounter.get().get();
            }
        }
        
        // For 12000 rows in 12 seconds this gives 1000 rows/sec. Within the first second both
        // rates are 0, which avoids dividing by zero.
        long throughputRows = elapsedSeconds > 0 ? totalRowsWritten / elapsedSeconds : 0;
        long throughputBytes = elapsedSeconds > 0 ? totalBytesRecv / elapsedSeconds : 0;
        
        // The ANSI sequences move the cursor up one line and erase that line. They are repeated
        // once for each line printed last time, so the block redraws in place on a terminal.
        if (lastOutputLineCount > 0) {
            for (int i = 0; i < lastOutputLineCount; i++) {
                System.out.print("\033[1A\033[2K");
            }
        }
        
        StringBuilder output = new StringBuilder();
        int lineCount = 0;
        
        // Prints one line per partition known so far and then one summary line. The count is
        // stored so the next call erases exactly that many lines.
        for (Map.Entry<String, FileMetrics> entry : fileMetricsMap.entrySet()) {
            String partition = entry.getKey();
            FileMetrics metrics = entry.getValue();
            
            output.append(String.format(
                "[EXTRACT] Partition: %s, File Index: %s, Rows Fetched: %d, Rows Written: %d%n",
                partition, metrics.currentFileIndex, metrics.rowsFetched, metrics.rowsWritten
            ));
            lineCount++;
        }
        
        output.append(String.format(
            "[EXTRACT] Runtime: %ds, Rows Fetched: %d, Rows Written: %d, Bytes Received: %d, Throughput: %d rows/sec written | %d bytes/sec recv%n",
            elapsedSeconds, totalRowsFetched, totalRowsWritten, totalBytesRecv, throughputRows, throughputBytes
        ));
        lineCount++;
        
        System.out.print(output.toString());
        System.out.flush();
        
        // A new partition added between reports simply makes the next block one line longer.
        lastOutputLineCount = lineCount;
    }
    
    /**
     * Receives progress for one partition and does nothing when verbose is off. Values replace the
     * stored ones. A row count of 0 or less leaves the previous value in place, while the file
     * index is replaced whenever it differs.
     */
    public void updateFileMetrics(String partitionKey, int fileIndex, long rowsFetched, long rowsWritten) {
        if (!extractConfig.getVerbose()) {
            return;
        }
        FileMetrics metrics = fileMetricsMap.computeIfAbsent(partitionKey, k -> new FileMetrics());
        if (fileIndex != metrics.currentFileIndex) {
            metrics.updateFileIndex(fileIndex);
        }
        if (rowsFetched > 0) {
            metrics.updateRowsFetched(rowsFetched);
        }
        if (rowsWritten > 0) {
            metrics.updateRowsWritten(rowsWritten);
        }
    }

    /**
     * Parquet always uses .parquet and ignores compression. Delimited files use the configured
     * extension plus a compression suffix, so .csv with GZIP gives .csv.gz.
     */
    private String getRelevantFileExtension() {
        if (extractConfig.getFileType() == ExtractConfiguration.FileType.PARQUET) {
            return ".parquet";
        }
        StringBuilder extension = new StringBuilder(extractConfig.getFileExtension());
        switch (extractConfig.getCompression()) {
            case GZIP:
                extension.append(".gz");
                break;
            case BZIP2:
                extension.append(".bz2");
                break;
            case XZ:
                extension.append(".xz");
                break;
        default:
            break;
        }
        return extension.toString();
    }

    /**
     * Matches candidates against full paths or keys. With NONE, the path must match the
     * stem-and-digits pattern in the root. With partitioning, any file under the root with the
     * extension counts, so root/region=EU/x.csv and root/other.csv both qualify.
     */
    private boolean shouldMaybeDeleteFile(String pathString, final Pattern fileNamePattern) {
        // Only the _SUCCESS file this extract writes, directly under the root, is a candidate, and
        // only when a success marker is configured.
        final boolean canDeleteSuccessFile = extractConfig.getSuccessMarker() && pathString.equals(rootFolder + "_SUCCESS");
        if (extractConfig.getPartitionMode() == ExtractConfiguration.PartitionMode.NONE) {
            // The pattern is anchored at both ends, so find() behaves as a full match of the whole
            // path.
            return fileNamePattern.matcher(pathString).find() || canDeleteSuccessFile;
        } else {
            return pathString.startsWith(rootFolder) && (canDeleteSuccessFile || pathString.endsWith(getRelevantFileExtension()));
        }
    }

    /**
     * Collects existing output this extract could collide with, as S3 keys or absolute local
     * paths. The result is empty when nothing matches or the local root does not exist yet.
     */
    private Set<String> getFilesToMaybeDelete() throws SQLException {
        Set<String> filesToMaybeDelete = new HashSet<>();
        // Matches data files with the same prefix as we're going to write, but possibly different names
        // ie if we were going to write test_01234.csv.gz, we'd want to match test_53054.csv.gz
        // and test_98763.csv.gz, but not foo_01234.csv.gz or test_01234.txt.gz
        final Pattern fileNamePattern = Pattern.compile(String.format("^%s_[0-9]+%s$", Pattern.quote(rootFolder + baseFilePrefix), Pattern.quote(getRelevantFileExtension())));
        if (extractConfig.getLocationType() == ExtractConfiguration.LocationType.S3) {
            try {
                final S3Client localS3Client = getS3Client();
                // S3 listing is narrowed by key prefix, then filtered by the same rule as local
                // files. With a success marker the prefix is the root, where _SUCCESS lies.
                String s3Prefix = extractConfig.getSuccessMarker() ? rootFolder : rootFolder + baseFilePrefix;
                final ListObjectsV2Request request = ListObjectsV2Request.builder().bucket(extractConfig.getBucket()).prefix(s3Prefix).build();
                // The paginator issues further list requests as the loop advances, so every page
                // under the prefix is checked.
                final ListObjectsV2Iterable response = localS3Client.listObjectsV2Paginator(request);
                for (final ListObjectsV2Response page : response) {
                    for (final S3Object object : page.contents()) {
                        if (shouldMaybeDeleteFile(object.key(), fileNamePattern)) {
                            filesToMaybeDelete.add(object.key());
                        }
                    }
                }
            } catch (S3Exception | SQLException | SdkClientException e) {
                // Client-side SDK failures are wrapped here too, with the prefix and bucket named
                // in the message.
                throw new SQLException(String.format("Unable to check existence of files at prefix %s in bucket %s", rootFolder + baseFilePrefix, extractConfig.getBucket()), e);
            }
        } else if (extractConfig.getLocationType() == ExtractConfiguration.LocationType.LOCAL) {
            File fileRootFolder = new File(rootFolder);
            // Without this check, walkFileTree would fail on a missing root. The first run on a
            // fresh folder finds nothing to clear.
            if (fileRootFolder.exists()) {
                try {
                    // Walks the whole tree, so subfolders from earlier partitioned runs are
                    // checked as well.
                    Files.walkFileTree(Paths.get(rootFolder), new SimpleFileVisitor<Path>() {
                        @Override
                        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                            // Only regular files are candidates. Folders are handled only when
                            // they are cleared.
                            if (file.toFile().isFile()) {
                                // The absolute path string is used both to match the pattern built
                                // from the absolute rootFolder and as the key for the delete pass.
                                if (shouldMaybeDeleteFile(file.toAbsolutePath().toString(), fileNamePattern)) {
                                    filesToMaybeDelete.add(file.toAbsolutePath().toString());
                                }
                            }
                            return FileVisitResult.CONTINUE;
                        }
                    });
                } catch (IOException e) {
                    throw new SQLException(String.format("Failed to traverse directory at %s", rootFolder), e);
                }
            }
        }
        return filesToMaybeDelete;
    }

    /**
     * With no matches it returns before reading the FAIL policy. With matches under FAIL it stops
     * the extract. Under any other policy the matched files are deleted before new output is
     * written.
     */
    private void maybeClearDirectory() throws SQLException {
        Set<String> filesToMaybeDelete = getFilesToMaybeDelete();
        if (filesToMaybeDelete.size() == 0) {
            return;
        }
        if (extractConfig.getFilePrefixExists() == ExtractConfiguration.FilePrefixExists.FAIL) {
            throw new SQLException(String.format("Objects with extract prefix/extension or _SUCCESS file already exist in folder %s", rootFolder));
        }
        if (extractConfig.getLocationType() == ExtractConfiguration.LocationType.S3) {
            try {
                final S3Client localS3Client = getS3Client();
                // Batch and delete old files
                List<ObjectIdentifier> objectsToDelete = new ArrayList<>();
                for (String object : filesToMaybeDelete) {
                    objectsToDelete.add(ObjectIdentifier.builder().key(object).build());
                    // A single S3 DeleteObjects request takes at most 1000 keys. With 2500 files,
                    // two full batches go out inside the loop and the last 500 after it.
                    if (objectsToDelete.size() == 1000) {
                        final Delete delete = Delete.builder().objects(objectsToDelete).build();
                        final DeleteObjectsRequest deleteObjectsRequest = DeleteObjectsRequest.builder()
                                .bucket(extractConfig.getBucket()).delete(delete).build();
                        final DeleteObjectsResponse deleteObjectsResponse = localS3Client.deleteObjects(deleteObjectsRequest);
                        // Partial failures arrive in the response, not as exceptions. Only the
                        // first error's message is carried into the thrown exception.
                        if (deleteObjectsResponse.hasErrors()) {
                            throw S3Exception.builder().message(deleteObjectsResponse.errors().get(0).message()).build();
                        }
                        // A fresh list starts the next batch instead of reusing the list that the
                        // Delete was just built from.
                        objectsToDelete = new ArrayList<>();
                    }
                }
                // Sends the last partial batch. Its size is between 1 and 999 keys.
                if (objectsToDelete.size() > 0) {
                    final Delete delete = Delete.builder().objects(objectsToDelete).build();
                    final DeleteObjectsRequest deleteObjectsRequest = DeleteObjectsRequest.builder()
                            .bucket(extractConfig.getBucket()).delete(delete).build();
                    final DeleteObjectsResponse deleteObjectsResponse = localS3Client.deleteObjects(deleteObjectsRequest);
                    if (deleteObjectsResponse.hasErrors()) {
                        throw S3Exception.builder().message(deleteObjectsResponse.errors().get(0).message()).build();
                    }
                }
            } catch (S3Exception | SQLException e) {
                // The key prefix and bucket are named in the message to identify which location
                // failed.
                throw new SQLException(String.format("Unable to delete files at prefix %s in bucket %s: %s", rootFolder + baseFilePrefix, extractConfig.getBucket(), e.getMessage()), e);
            }
        } else if (extractConfig.getLocationType() == ExtractConfiguration.LocationType.LOCAL) {
            try {
                // Only folders that the deletions leave empty are removed.
                final Set<Path> emptiedFolders = new HashSet<>();
                // Walks the same tree and deletes only paths collected by getFilesToMaybeDelete,
                // matching them by their absolute path strings.
                Files.walkFileTree(Paths.get(rootFolder), new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        // A file written after the collection step has no entry in the set, so it
                        // is left alone.
                        if (filesToMaybeDelete.contains(file.toAbsolutePath().toString())) {
                            Files.delete(file);
                            emptiedFolders.add(file.getParent());
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                        // listFiles() returns null when the folder cannot be listed. The folder is
                        // then kept.
                        File[] fileList = dir.toFile().listFiles();
                        // postVisitDirectory runs after a folder's contents, so deleting
                        // root/a=1/results_0.csv empties a=1, which is removed. Its parent is then
                        // checked in turn. Folders that were already empty, or that still hold
                        // other files, stay.
                        if (emptiedFolders.contains(dir) && fileList != null && fileList.length == 0) {
                            Files.delete(dir);
                            emptiedFolders.add(dir.getParent());
                        }
                        return FileVisitResult.CONTINUE;
                    }
                });
            } catch (IOException e) {
                // A failed deletion or walk stops the extract before any task is created.
                throw new SQLException(String.format("Failed to overwrite directory at %s", rootFolder), e);
            }
        }
    }

    /**
     * Writes an empty _SUCCESS directly under the root folder: a zero-length S3 object, or a new
     * empty local file.
     */
    private void writeSuccessFile() throws SQLException {
        if (extractConfig.getLocationType() == ExtractConfiguration.LocationType.S3) {
            try {
                final S3Client localS3Client = getS3Client();
                // The key is rootFolder plus _SUCCESS, the same key shouldMaybeDeleteFile matches
                // on the next run.
                String successKey = rootFolder + "_SUCCESS";
                final PutObjectRequest putObjectRequest = PutObjectRequest.builder().bucket(extractConfig.getBucket())
                        .key(successKey).contentLength(0L).build();
                localS3Client.putObject(putObjectRequest, RequestBody.empty());
            } catch (S3Exception | SQLException e) {
                throw new SQLException(String.format("Failed to create _SUCCESS file at prefix %s in bucket %s: %s", rootFolder, extractConfig.getBucket(), e.getMessage()), e);
            }
        } else if (extractConfig.getLocationType() == ExtractConfiguration.LocationType.LOCAL) {
            File successMarker = new File(rootFolder + "_SUCCESS");
            try {
                // createNewFile() leaves an existing file as it is. Its boolean result is not
                // checked.
                successMarker.createNewFile();
            } catch (IOException e) {
                throw new SQLException("Failed to create _SUCCESS file", e);
            }
        }
    }

    /**
     * Builds the async client used by writers for uploads. IllegalArgumentException raised while
     * it is built, for example by URI.create on a malformed endpoint, becomes IOException, and
     * extract() wraps that as SQLException.
     */
    private static S3AsyncClient createS3AsyncClient(ExtractConfiguration extractConfig) throws IOException {
        // Credentials are resolved through the same call that getS3Client uses.
        AwsCredentialsProvider credentialProvider = RecordExtractorFactory.resolveCredentials(extractConfig);
        // With 8 processors and a part parallelism of 4, up to 32 connections can be open at once.
        int maxConcurrency = Runtime.getRuntime().availableProcessors() * extractConfig.getS3UploadPartParallelism();
        try {
            return S3AsyncClient.builder()
                    .region(Region.of(extractConfig.getRegion()))
                    .serviceConfiguration(
                        S3Configuration.builder().pathStyleAccessEnabled(extractConfig.getPathStyleAccess()).build()
                    )
                    .endpointOverride(URI.create(extractConfig.getEndpoint()))
                    .credentialsProvider(credentialProvider)
                    .httpClientBuilder(NettyNioAsyncHttpClient.builder()
                        .maxConcurrency(maxConcurrency)
                        .readTimeout(Duration.ofSeconds(300))
                        .connectionAcquisitionTimeout(Duration.ofMinutes(10)))
                    .build();
        } catch (IllegalArgumentException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * Returns null for local extracts, and for S3 until extract() has built the client.
     */
    S3AsyncClient getS3AsyncClient() {
        return s3AsyncClient;
    }

    /**
     * Created on first use and then reused. It is not synchronized, and it is called on the thread
     * that runs extract().
     */
    private S3Client getS3Client() throws SQLException {
        if (s3Client == null) {
            try {
                s3Client = S3Client.builder().region(Region.of(extractConfig.getRegion()))
                        .serviceConfiguration(
                            S3Configuration.builder().pathStyleAccessEnabled(extractConfig.getPathStyleAccess()).build()
                        )
                        .endpointOverride(URI.create(extractConfig.getEndpoint()))
                        .credentialsProvider(RecordExtractorFactory.resolveCredentials(extractConfig))
                        .build();
            } catch (Throwable t) {
                // Any throwable during construction is logged and wrapped. s3Client stays null, so
                // the next call tries again.
                LOGGER.log(Level.SEVERE, "Failed to initialize S3 client: " + ExceptionUtils.getStackTrace(t));
                throw new SQLException(t);
            }
        }
        return s3Client;
    }

    /**
     * Runs one partition's subquery and feeds its rows into that partition's queue, followed by a
     * DataEndMarker. It ends early without the marker once the extract has failed.
     */
    class FetchTask implements Callable<Void> {
        final XGStatement stmt;
        final String query;
        final BlockingQueue<Either<Row, DataEndMarker>> threadQueue;
        final boolean shouldSetMetaData;
        final FileMetrics fileMetrics;

        public FetchTask(XGStatement stmt, String query, BlockingQueue<Either<Row, DataEndMarker>> threadQueue, boolean shouldSetMetaData, FileMetrics fileMetrics) {
            this.stmt = stmt;
            this.query = query;
            this.threadQueue = threadQueue;
            this.shouldSetMetaData = shouldSetMetaData;
            this.fileMetrics = fileMetrics;
        }

        @Override
        @SuppressFBWarnings(value = "OBL_UNSATISFIED_OBLIGATION", justification = "The resultset is closed in finally block")
        public Void call() throws SQLException {
            // Initialized to null so the finally block can tell whether executeQuery succeeded.
            XGResultSet queryResultSet = null;
            try {
                queryResultSet = (XGResultSet) stmt.executeQuery(query);
                // As a result, closing the result set in the finally block also closes this
                // statement.
                queryResultSet.closeStatementOnCloseRS(true);
                // Every fetch task with tracking enabled calls setMetrics on the shared
                // configuration with its own query id.
                if (shouldTrackMetrics) {
                    extractConfig.setMetrics(stmt.getQueryId().map(queryId -> new ExtractMetrics(queryId, extractConfig.getLocationType(), extractConfig.getThreadingModel())));
                }
                // Gives the reporter a live byte counter for this partition. It stays empty if the
                // result set has no metrics.
                fileMetrics.setBytesRecvCounter(queryResultSet.getMetrics().map(m -> m.bytesRecv));
                queryResultSet.setQuoteArrayVarchars(extractConfig.getQuoteArrayVarchars());
                queryResultSet.returnStringAsUtf8(extractConfig.getFileType() == ExtractConfiguration.FileType.PARQUET);
                XGResultSetMetaData meta = (XGResultSetMetaData) queryResultSet.getMetaData();
                // Publishing here ends the wait loop in extract() and lets the writers for every
                // partition start.
                if (shouldSetMetaData) {
                    metaData = meta;
                }
                while (queryResultSet.next()) {
                    // Checked once per row. Returning here skips the DataEndMarker; the extractors
                    // were given the same flag.
                    if (extractFailed.get()) {
                        return null;  // Stop processing if failure is detected
                    }
                    try {
                        // Uses timed offers instead of put(), so a full queue is rechecked against
                        // the flag every 100 ms and the task never blocks forever on a stalled
                        // writer.
                        while (!threadQueue.offer(Either.left(queryResultSet.getCursor().rowUnsafe()), 100, TimeUnit.MILLISECONDS)) {
                            if (extractFailed.get()) {
                                return null;
                            }
                        }
                    } catch (InterruptedException e) {
                        // Interruption, such as from shutdownNow(), becomes an SQLException. The
                        // outer catch then cancels the whole extract.
                        throw new SQLException(e);
                    }
                }
                try {
                    // The marker tells the writer that this partition has no more rows. If the
                    // extract fails while the queue is full, the task stops trying to add it.
                    while (!threadQueue.offer(Either.right(new DataEndMarker()), 100, TimeUnit.MILLISECONDS)) {
                        if (extractFailed.get()) {
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    throw new SQLException(e);
                }
            } catch (Exception e) {
                // Any failure here cancels every partition before it is logged with its subquery.
                // It is rethrown as an SQLException so the future fails in extract().
                cancelExtract();
                LOGGER.log(Level.SEVERE, String.format("Failed fetch task for subquery %s: %s", query, ExceptionUtils.getStackTrace(e)));
                if (e instanceof SQLException) {
                    throw e;
                } else {
                    throw new SQLException(e);
                }
            } finally {
                // Removing the statement here keeps cancelExtract() from sending a cancel for a
                // finished query, and keeps the finally block of extract() from closing it a
                // second time.
                activeFetchStatements.remove(stmt);
                if (queryResultSet != null) {
                    try {
                        queryResultSet.close();
                    } catch (SQLException e) {
                        LOGGER.log(Level.SEVERE, String.format("Failed to close resultset for subquery %s: %s", query, ExceptionUtils.getStackTrace(e)));
                    }
                }
            }
            return null;
        }
    }

    /**
     * Writes one partition's queue into files under its directory, using an extractor chosen by
     * file type. Any failure cancels the whole extract.
     */
    class WorkerTask implements Callable<Void> {
        final String subDirectory;
        final String baseFilePrefix;
        final ExtractConfiguration extractConfiguration;
        final BlockingQueue<Either<Row, DataEndMarker>> threadQueue;

        public WorkerTask(String subDirectory, String baseFilePrefix, ExtractConfiguration extractConfiguration, BlockingQueue<Either<Row, DataEndMarker>> threadQueue) {
            this.subDirectory = subDirectory;
            // In partitioned mode, files in every subfolder use the stem results. The configured
            // stem applies only with NONE.
            this.baseFilePrefix = extractConfiguration.getPartitionMode() == ExtractConfiguration.PartitionMode.NONE ? baseFilePrefix : "results";
            this.extractConfiguration = extractConfiguration;
            this.threadQueue = threadQueue;
        }

        @Override
        public Void call() throws SQLException {
            try {
                // S3 needs no folders, since the directory is just part of the object key.
                if (extractConfig.getLocationType() == ExtractConfiguration.LocationType.LOCAL) {
                    File newFolder = new File(subDirectory);
                    boolean folderWasCreated = newFolder.mkdirs();
                    // mkdirs() returns false when the folder already exists, so that case is not
                    // treated as an error.
                    if (!folderWasCreated && !newFolder.exists()) {
                        throw new SQLException(String.format("Could not create subdirectory at %s",
                                newFolder.getAbsolutePath()));
                    }
                }
                ResultSetExtractor rsExtractor;
                if (extractConfig.getFileType() == ExtractConfiguration.FileType.PARQUET) {
                    LOGGER.log(Level.FINE, "Waiting for Parquet schema generation...");
                    // Reads the Avro schema from the same factory that was attached to the fetch
                    // statements.
                    Schema schema = ((ParquetTransformerFactory) transformerFactory).getSchema();
                    // The extractor receives the shared failure flag and this coordinator itself.
                    rsExtractor = new ParquetResultSetExtractor(extractConfig, schema, extractFailed, ExtractCoordinator.this);
                } else {
                    rsExtractor = new WriteThroughResultSetExtractor(extractConfig, extractFailed, ExtractCoordinator.this);
                }
                // metaData is non-null here, because extract() submits no worker until the first
                // fetch has published it.
                rsExtractor.writeData(threadQueue, subDirectory, baseFilePrefix, metaData);
                return null;
            } catch (Throwable t) {
                // Catches Throwable, errors included, so the whole extract is cancelled and the
                // future fails with an SQLException naming the subdirectory.
                LOGGER.log(Level.SEVERE,
                        String.format("Failed write task for %s: %s", subDirectory, ExceptionUtils.getStackTrace(t)));
                cancelExtract();
                throw new SQLException(String.format("Failed write task for %s", subDirectory), t);
            }
        }
    }

}
