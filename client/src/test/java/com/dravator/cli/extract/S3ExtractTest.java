/*
 * Runs extractions from a table into an S3-compatible store, then reads the stored objects back to
 * check their keys and contents. setUp builds a 60000-row table and a bucket once. extract merges
 * fixed S3 settings with "KEY=value" options and runs an ExtractCoordinator on a fresh statement.
 * objects downloads everything under a prefix into a key-sorted map, which text, gunzip and
 * sortedLines turn into strings to compare with expected. All tests share one bucket, so each
 * keeps to its own prefix.
 */
package com.dravator.cli.extract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravator.ParquetFiles;
import com.dravator.TestServers;
import com.dravator.jdbc.XGStatement;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import dravator.shaded.org.apache.avro.generic.GenericRecord;
import dravator.shaded.software.amazon.awssdk.core.sync.RequestBody;
import dravator.shaded.software.amazon.awssdk.services.s3.S3Client;
import dravator.shaded.software.amazon.awssdk.services.s3.model.S3Object;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class S3ExtractTest {

    private static final String BUCKET = "extracts";
    private static final String PAD = "x".repeat(100);
    /**
     * Row count of the big table, also passed to expected for the full extraction.
     */
    private static final int ROWS = 60000;
    private static Connection connection;
    private static S3Client s3;

    @BeforeAll
    static void setUp() throws Exception {
        connection = TestServers.connect("s3extract");
        // About 6.6 MB of text, so that 5 MB parts (the least S3 takes) make a multipart upload.
        TestServers.run(connection, "CREATE TABLE big (id INT, name VARCHAR(200))",
                "INSERT INTO big SELECT \"X\", 'row ' || \"X\" || ' " + PAD + "' FROM SYSTEM_RANGE(1, " + ROWS + ")");
        s3 = TestServers.s3Client();
        s3.createBucket(b -> b.bucket(BUCKET));
    }

    /**
     * Builds the CSV text the extractor is expected to write for ids 1..rows: comma-separated, no
     * header, one '\n'-ended line per row. For rows = 2 it gives "1,row 1 " + PAD + "\n2,row 2 " +
     * PAD + "\n".
     */
    private static String expected(int rows) {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= rows; i++) {
            text.append(i).append(",row ").append(i).append(' ').append(PAD).append('\n');
        }
        return text.toString();
    }

    private static void extract(String query, String... options) throws Exception {
        // Copied into a HashMap because Map.of is immutable and the options are put on top;
        // 5242880 is 5 MiB.
        Map<String, String> config = new HashMap<>(Map.of("LOCATION_TYPE", "S3", "BUCKET", BUCKET,
                "ENDPOINT", TestServers.s3Endpoint(), "PATH_STYLE_ACCESS", "true", "AWS_KEY_ID", TestServers.S3_KEY_ID,
                "AWS_KEY_SECRET", TestServers.S3_KEY_SECRET, "S3_UPLOAD_PART_SIZE", "5242880"));
        for (String option : options) {
            // Splits at the first '=', so a value may itself contain '='. An option with the same
            // key as a default or an earlier option replaces it. An option without '=' makes
            // substring throw.
            config.put(option.substring(0, option.indexOf('=')), option.substring(option.indexOf('=') + 1));
        }
        // The coordinator takes the driver's own statement type, hence the cast; the statement is
        // closed after each run.
        try (XGStatement statement = (XGStatement) connection.createStatement()) {
            new ExtractCoordinator(query, new ExtractConfiguration(config), statement, true).extract();
        }
    }

    private static Map<String, byte[]> objects(String prefix) {
        // A TreeMap keeps keys sorted, so tests can compare the key set with an ordered List.of.
        Map<String, byte[]> objects = new TreeMap<>();
        // The paginator's contents walks every page of the listing, not just the first.
        for (S3Object object : s3.listObjectsV2Paginator(b -> b.bucket(BUCKET).prefix(prefix)).contents()) {
            objects.put(object.key(), s3.getObjectAsBytes(b -> b.bucket(BUCKET).key(object.key())).asByteArray());
        }
        return objects;
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Decompresses the whole object in memory before turning it into text.
     */
    private static String gunzip(byte[] bytes) throws Exception {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return text(in.readAllBytes());
        }
    }

    @Test
    void blockingUploadWritesSmallAndMultipartObjects() throws Exception {
        extract("SELECT * FROM big WHERE id <= 10 ORDER BY id", "FILE_PREFIX=blocking/small",
                "S3_UPLOAD_PART_PARALLELISM=1", "COMPRESSION=GZIP");
        extract("SELECT * FROM big ORDER BY id", "FILE_PREFIX=blocking/large", "S3_UPLOAD_PART_PARALLELISM=1");
        Map<String, byte[]> objects = objects("blocking/");
        // Both prefixes share "blocking/", so one listing also proves that no other object was
        // written.
        assertEquals(List.of("blocking/large_0.csv", "blocking/small_0.csv.gz"), List.copyOf(objects.keySet()));
        assertEquals(expected(10), gunzip(objects.get("blocking/small_0.csv.gz")));
        assertEquals(expected(ROWS), text(objects.get("blocking/large_0.csv")));
    }

    @Test
    void parallelUploadWritesSmallAndMultipartObjects() throws Exception {
        extract("SELECT * FROM big WHERE id <= 10 ORDER BY id", "FILE_PREFIX=parallel/small",
                "S3_UPLOAD_PART_PARALLELISM=3");
        extract("SELECT * FROM big ORDER BY id", "FILE_PREFIX=parallel/large", "S3_UPLOAD_PART_PARALLELISM=3");
        Map<String, byte[]> objects = objects("parallel/");
        assertEquals(expected(10), text(objects.get("parallel/small_0.csv")));
        assertEquals(expected(ROWS), text(objects.get("parallel/large_0.csv")));
    }

    @Test
    void parquetObjectsReadBackAsTheRows() throws Exception {
        // Counted before and after to show the Parquet writer leaves none of its "parquet-s3-"
        // temp files behind.
        long tempFiles = countTempFiles();
        extract("SELECT * FROM big WHERE id <= 100 ORDER BY id", "FILE_PREFIX=parquet/rows", "FILE_TYPE=PARQUET",
                "MAX_ROWS_PER_FILE=60");
        Map<String, byte[]> objects = objects("parquet/");
        assertEquals(List.of("parquet/rows_0.parquet", "parquet/rows_1.parquet"), List.copyOf(objects.keySet()));
        // Runs across both objects because the TreeMap yields rows_0 before rows_1. After 100 rows
        // it ends at 101.
        int id = 1;
        for (byte[] object : objects.values()) {
            Path file = Files.createTempFile("read-back", ".parquet");
            Files.write(file, object);
            for (GenericRecord record : ParquetFiles.read(file)) {
                assertEquals(id, record.get("id"));
                assertEquals("row " + id++ + " " + PAD, record.get("name").toString());
            }
            Files.delete(file);
        }
        assertEquals(101, id);
        assertEquals(tempFiles, countTempFiles());
    }

    /**
     * Counts entries in the JVM temp directory whose names start with "parquet-s3-"; the stream is
     * closed to release the directory handle.
     */
    private static long countTempFiles() throws Exception {
        try (var files = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
            return files.filter(p -> p.getFileName().toString().startsWith("parquet-s3-")).count();
        }
    }

    @Test
    void existingObjectsFailOrAreReplacedAndPartitionsGetTheirPrefixes() throws Exception {
        // data_7 is not a key a 3-row run writes, so the refusal below shows that an existing
        // object under the prefix is enough to fail.
        s3.putObject(b -> b.bucket(BUCKET).key("exists/data_7.csv"), RequestBody.fromString("old"));
        SQLException refused = assertThrows(SQLException.class,
                () -> extract("SELECT * FROM big WHERE id <= 3", "FILE_PREFIX=exists/data"));
        assertTrue(refused.getMessage().contains("already exist"), refused.getMessage());

        extract("SELECT * FROM big WHERE id <= 3 ORDER BY id", "FILE_PREFIX=exists/data", "FILE_PREFIX_EXISTS=OVERWRITE",
                "SUCCESS_MARKER=true");
        Map<String, byte[]> objects = objects("exists/");
        assertEquals(List.of("exists/_SUCCESS", "exists/data_0.csv"), List.copyOf(objects.keySet()));
        assertEquals(expected(3), text(objects.get("exists/data_0.csv")));
        // A failed rerun has cleared the earlier output, its _SUCCESS marker too.
        assertThrows(SQLException.class, () -> extract("SELECT * FROM missing_table", "FILE_PREFIX=exists/data",
                "FILE_PREFIX_EXISTS=OVERWRITE", "SUCCESS_MARKER=true"));
        assertEquals(List.of(), List.copyOf(objects("exists/").keySet()));

        // KEY mode writes each partition under "column=value/". With a prefix ending in "/", the
        // files are named results_N.
        extract("SELECT id, MOD(id, 2) AS odd FROM big WHERE id <= 4", "FILE_PREFIX=keys/", "PARTITION_MODE=KEY",
                "PARTITION_COLUMNS=odd");
        objects = objects("keys/");
        assertEquals(List.of("keys/odd=0/results_0.csv", "keys/odd=1/results_0.csv"), List.copyOf(objects.keySet()));
        // Lines are sorted because the query has no ORDER BY. Only the id column appears, so the
        // partition column is not written into the file.
        assertEquals("1\n3\n", sortedLines(objects.get("keys/odd=1/results_0.csv")));
    }

    /**
     * Sorts lines as strings and gives each a trailing '\n', matching the expected layout.
     */
    private static String sortedLines(byte[] bytes) {
        return text(bytes).lines().sorted().reduce("", (a, b) -> a + b + "\n");
    }
}
