/*
 * Runs ExtractCoordinator against the in-process server and checks the files it leaves in a
 * per-test temporary folder: delimited text rotated by rows or by size, compressed text, Parquet
 * with each column type, key and range partitions, existing files, failures and the verbose
 * report. All tests share one connection and the ten-row items table made once in setUp, so a test
 * that adds rows removes them before it ends.
 */
package com.dravator.cli.extract;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravator.ParquetFiles;
import com.dravator.TestServers;
import com.dravator.jdbc.XGStatement;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import dravator.shaded.org.apache.avro.generic.GenericRecord;
import dravator.shaded.org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import dravator.shaded.org.apache.commons.compress.compressors.xz.XZCompressorInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalExtractTest {

    private static Connection connection;
    @TempDir
    Path dir;

    @BeforeAll
    static void setUp() throws Exception {
        connection = TestServers.connect("localextract");
        // Row X, for X from 1 to 10, gets name 'item X' and a grp of NULL when X mod 3 is 0, a
        // when it is 1 and b when it is 2; so a holds 1, 4, 7 and 10, b holds 2, 5 and 8, and NULL
        // holds 3, 6 and 9.
        TestServers.run(connection, "CREATE TABLE items (id INT, name VARCHAR(20), grp VARCHAR(5), price DOUBLE)",
                "INSERT INTO items SELECT \"X\", 'item ' || \"X\", CASEWHEN(MOD(\"X\", 3) = 0, NULL, "
                + "CASEWHEN(MOD(\"X\", 3) = 1, 'a', 'b')), \"X\" * 1.5 FROM SYSTEM_RANGE(1, 10)");
    }

    private void extract(String query, String... options) throws Exception {
        Map<String, String> config = new HashMap<>();
        for (String option : options) {
            String value = option.substring(option.indexOf('=') + 1);
            config.put(option.substring(0, option.indexOf('=')), value.replace("@", dir + "/"));
        }
        try (XGStatement statement = (XGStatement) connection.createStatement()) {
            new ExtractCoordinator(query, new ExtractConfiguration(config), statement, true).extract();
        }
    }

    private List<String> files() throws Exception {
        // Only regular files count, as paths relative to the temp folder in string order; '_'
        // sorts before lower-case letters, so out/_SUCCESS comes before out/data_0.csv.
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(Files::isRegularFile).map(p -> dir.relativize(p).toString()).sorted()
                    .collect(Collectors.toList());
        }
    }

    private String read(String file) throws Exception {
        return Files.readString(dir.resolve(file));
    }

    /**
     * Both bounds are included, so lines(1, 3) gives three id,name rows, each ending in a newline.
     */
    private static String lines(int from, int to) {
        StringBuilder text = new StringBuilder();
        for (int i = from; i <= to; i++) {
            text.append(i).append(",item ").append(i).append('\n');
        }
        return text.toString();
    }

    @Test
    void delimitedFilesRotateWithHeadersAndSuccessMarker() throws Exception {
        extract("SELECT id, name FROM items ORDER BY id", "FILE_PREFIX=@out/data", "MAX_ROWS_PER_FILE=4",
                "HEADER_MODE=FIRST_FILE", "SUCCESS_MARKER=true");
        // Ten rows at four per file need three files: 3 data rows after the header, then 4, then
        // 3.
        assertEquals(List.of("out/_SUCCESS", "out/data_0.csv", "out/data_1.csv", "out/data_2.csv"), files());
        // Under FIRST_FILE the header line counts toward the first file's rows.
        assertEquals("id,name\n" + lines(1, 3), read("out/data_0.csv"));
        assertEquals(lines(4, 7), read("out/data_1.csv"));
        assertEquals(lines(8, 10), read("out/data_2.csv"));

        extract("SELECT id, name FROM items ORDER BY id", "FILE_PREFIX=@all/data", "MAX_ROWS_PER_FILE=5",
                "HEADER_MODE=ALL_FILES", "FIELD_DELIMITER=;");
        // Under ALL_FILES every file starts with the header and the header does not count, so the
        // first file still holds five rows.
        assertEquals("id;name\n1;item 1\n2;item 2\n3;item 3\n4;item 4\n5;item 5\n", read("all/data_0.csv"));
        assertTrue(read("all/data_1.csv").startsWith("id;name\n6;item 6\n"));

        // A prefix of /dev/null only has to be accepted and written without throwing; nothing is
        // checked afterwards.
        extract("SELECT id, name FROM items ORDER BY id", "FILE_PREFIX=/dev/null");
    }

    @Test
    void rotationByTargetFileSize() throws Exception {
        // Each row is about 1,005 bytes (id, comma, 1,000 x's, newline), so 1,100 rows come to
        // roughly 1.1 MB, just past the 1,048,576-byte target, which forces exactly one rotation.
        extract("SELECT \"X\", REPEAT('x', 1000) FROM SYSTEM_RANGE(1, 1100) ORDER BY 1", "FILE_PREFIX=@big/part",
                "TARGET_FILE_SIZE_MB=1");
        assertEquals(List.of("big/part_0.csv", "big/part_1.csv"), files());
        // The file is rotated once 1 MB has reached it, past the writers' buffers.
        long first = Files.size(dir.resolve("big/part_0.csv"));
        assertTrue(first >= 1024 * 1024 && first < 1024 * 1024 + 64 * 1024, String.valueOf(first));
    }

    @Test
    void compressedFilesReadBack() throws Exception {
        // Default settings write no header, so each decompressed file must equal the ten plain
        // rows; each codec's extension follows .csv.
        extract("SELECT id, name FROM items ORDER BY id", "FILE_PREFIX=@gz/data", "COMPRESSION=GZIP");
        extract("SELECT id, name FROM items ORDER BY id", "FILE_PREFIX=@bz/data", "COMPRESSION=BZIP2");
        extract("SELECT id, name FROM items ORDER BY id", "FILE_PREFIX=@xz/data", "COMPRESSION=XZ");
        try (InputStream gz = new GZIPInputStream(Files.newInputStream(dir.resolve("gz/data_0.csv.gz")));
                InputStream bz = new BZip2CompressorInputStream(Files.newInputStream(dir.resolve("bz/data_0.csv.bz2")));
                InputStream xz = new XZCompressorInputStream(Files.newInputStream(dir.resolve("xz/data_0.csv.xz")))) {
            for (InputStream in : List.of(gz, bz, xz)) {
                assertEquals(lines(1, 10), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    void parquetHoldsEveryTypeAndRotates() throws Exception {
        TestServers.run(connection, "CREATE TABLE typed (b TINYINT, s SMALLINT, i INT, l BIGINT, f REAL, d DOUBLE, "
                + "n NUMERIC(10, 2), ok BOOLEAN, c CHAR(2), v VARCHAR(20), dt DATE, tm TIME, ts TIMESTAMP, "
                + "bin BINARY(2), vb VARBINARY(4), u UUID, a VARCHAR(5) ARRAY, r ROW(x INT, y DOUBLE))",
                "INSERT INTO typed VALUES (1, 2, 3, 4, 1.5, 2.5, 12.34, TRUE, 'ab', 'text', DATE '1970-01-02', "
                + "TIME '00:00:01', TIMESTAMP '1970-01-01 00:00:01.000002', X'0102', X'03', "
                + "'123e4567-e89b-12d3-a456-426614174000', ARRAY['p', NULL], ROW(7, 0.5))",
                "INSERT INTO typed (i) VALUES (NULL)");
        // NULLS LAST puts the fully filled row in the first file, one row per file splits the two
        // rows across two files, and the type mapping writes column d as text.
        extract("SELECT * FROM typed ORDER BY i NULLS LAST", "FILE_PREFIX=@pq/rows", "FILE_TYPE=PARQUET",
                "MAX_ROWS_PER_FILE=1", "PARQUET_COMPRESSION=GZIP", "PARQUET_TYPE_MAPPING=d:STRING");
        assertEquals(List.of("pq/rows_0.parquet", "pq/rows_1.parquet"), files());
        GenericRecord row = ParquetFiles.read(dir.resolve("pq/rows_0.parquet")).get(0);
        // TINYINT and SMALLINT come back as int, DATE as days since 1970-01-01 (1), TIME as
        // milliseconds of the day (1000) and TIMESTAMP as microseconds (1,000,002); text values
        // are CharSequence and are compared as String.
        assertEquals(List.of(1, 2, 3, 4L, 1.5f, "2.5", true, "ab", "text", 1, 1000, 1000002L, "123e4567-e89b-12d3-a456-426614174000"),
                Stream.of("b", "s", "i", "l", "f", "d", "ok", "c", "v", "dt", "tm", "ts", "u")
                        .map(name -> row.get(name) instanceof CharSequence ? row.get(name).toString() : row.get(name))
                        .collect(Collectors.toList()));
        // NUMERIC is stored as the big-endian two's-complement bytes of its unscaled value, here
        // 1234 for 12.34 at scale 2.
        assertEquals(new BigDecimal("12.34").unscaledValue(), new java.math.BigInteger(bytes(row.get("n"))));
        assertArrayEquals(new byte[] {1, 2}, bytes(row.get("bin")));
        assertEquals("[p, null]", row.get("a").toString());
        assertEquals("{\"field_0\": 7, \"field_1\": 0.5}", row.get("r").toString());
        GenericRecord nulls = ParquetFiles.read(dir.resolve("pq/rows_1.parquet")).get(0);
        // The second row set only i, and only to NULL, so its i reads back as null.
        assertEquals(null, nulls.get("i"));
        // 1.5 in a column of scale 2 is written as 150 hundredths.
        extract("SELECT n FROM typed WHERE 1 = 0 UNION ALL SELECT 1.5", "FILE_PREFIX=@dec/rows", "FILE_TYPE=PARQUET");
        assertEquals(java.math.BigInteger.valueOf(150),
                new java.math.BigInteger(bytes(ParquetFiles.read(dir.resolve("dec/rows_0.parquet")).get(0).get("n"))));

        // These codecs are only checked for yielding all ten records, so row order does not matter
        // here.
        for (String codec : List.of("SNAPPY", "ZSTD")) {
            extract("SELECT id FROM items", "FILE_PREFIX=@" + codec + "/rows", "FILE_TYPE=PARQUET", "PARQUET_COMPRESSION=" + codec);
            assertEquals(10, ParquetFiles.read(dir.resolve(codec + "/rows_0.parquet")).size());
        }
    }

    private static byte[] bytes(Object buffer) {
        // Reads a duplicate so the record's buffer keeps its position; the array spans all
        // remaining bytes.
        ByteBuffer b = ((ByteBuffer) buffer).duplicate();
        byte[] bytes = new byte[b.remaining()];
        b.get(bytes);
        return bytes;
    }

    @Test
    void keyAndRangePartitions() throws Exception {
        // A prefix ending in / gives one folder per grp value, named grp=value with NULL spelled
        // out, each holding results_0.csv.
        extract("SELECT id, grp FROM items", "FILE_PREFIX=@key/", "PARTITION_MODE=KEY", "PARTITION_COLUMNS=grp");
        assertEquals(List.of("key/grp=NULL/results_0.csv", "key/grp=a/results_0.csv", "key/grp=b/results_0.csv"), files());
        // The files hold only id, leaving the partition column to the folder name; the lines sort
        // as strings, so 10 comes before 4.
        assertEquals(List.of("1", "10", "4", "7"), read("key/grp=a/results_0.csv").lines().sorted().collect(Collectors.toList()));
        assertEquals(List.of("3", "6", "9"), read("key/grp=NULL/results_0.csv").lines().sorted().collect(Collectors.toList()));

        // The added NULL id makes 11 rows; finally deletes it again even if the extract throws,
        // keeping items at ten rows for the other tests.
        TestServers.run(connection, "INSERT INTO items (id, name) VALUES (NULL, 'no id')");
        try {
            extract("SELECT id, name FROM items", "FILE_PREFIX=@range/", "PARTITION_MODE=RANGE", "PARTITION_COLUMNS=id",
                    "NUM_FETCH_QUERIES=3", "FILE_TYPE=PARQUET");
        } finally {
            TestServers.run(connection, "DELETE FROM items WHERE id IS NULL");
        }
        // Each file under range/ adds its folder and the ids of all its records, so the folder
        // list also shows one file per folder.
        List<Integer> ids = new ArrayList<>();
        List<String> folders = new ArrayList<>();
        for (String file : files()) {
            if (file.startsWith("range/")) {
                folders.add(file.substring(0, file.lastIndexOf('/')));
                for (GenericRecord record : ParquetFiles.read(dir.resolve(file))) {
                    ids.add((Integer) record.get("id"));
                }
            }
        }
        // The NULL id ranks first, so the split points are the 4th and 8th of 11 rows: 3 and 7.
        assertEquals(List.of("range/3<=id<7", "range/7<=id", "range/id<3", "range/id=NULL"), folders);
        ids.sort((a, b) -> a == null ? -1 : b == null ? 1 : a - b);
        assertEquals(java.util.Arrays.asList(null, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10), ids);

        SQLException refused = assertThrows(SQLException.class,
                () -> extract("SELECT id FROM items", "FILE_PREFIX=@noslash", "PARTITION_MODE=KEY", "PARTITION_COLUMNS=id"));
        assertTrue(refused.getMessage().contains("FILE_PREFIX must end with /"), refused.getMessage());
    }

    @Test
    void existingFilesFailOrAreReplaced() throws Exception {
        // The folder's name holds regex characters; a subfolder's own _SUCCESS is not this extract's.
        Files.createDirectories(dir.resolve("old (1)+/keep"));
        // data_5.csv fits this prefix's file names and so counts as an earlier output, while
        // other.txt and keep/_SUCCESS do not.
        Files.writeString(dir.resolve("old (1)+/data_5.csv"), "stale");
        Files.writeString(dir.resolve("old (1)+/other.txt"), "kept");
        Files.writeString(dir.resolve("old (1)+/keep/_SUCCESS"), "");
        SQLException refused = assertThrows(SQLException.class,
                () -> extract("SELECT id, name FROM items ORDER BY id", "FILE_PREFIX=@old (1)+/data"));
        assertTrue(refused.getMessage().contains("already exist"), refused.getMessage());

        // OVERWRITE removes data_5.csv before writing and leaves other.txt and the subfolder's
        // marker in place.
        extract("SELECT id, name FROM items ORDER BY id", "FILE_PREFIX=@old (1)+/data", "FILE_PREFIX_EXISTS=OVERWRITE",
                "SUCCESS_MARKER=true");
        assertEquals(List.of("old (1)+/_SUCCESS", "old (1)+/data_0.csv", "old (1)+/keep/_SUCCESS", "old (1)+/other.txt"), files());
        assertEquals(lines(1, 10), read("old (1)+/data_0.csv"));
    }

    @Test
    void failuresStopTheExtractWithoutSuccessMarker() throws Exception {
        // One run fails on a query over a missing table, the other on a regular file named grp=a
        // standing where a partition folder must be made; neither may leave a _SUCCESS file.
        assertThrows(SQLException.class,
                () -> extract("SELECT * FROM missing_table", "FILE_PREFIX=@fail/data", "SUCCESS_MARKER=true"));
        Files.createDirectories(dir.resolve("blocked"));
        Files.writeString(dir.resolve("blocked/grp=a"), "a file where a partition's folder should be");
        assertThrows(SQLException.class, () -> extract("SELECT id, grp FROM items", "FILE_PREFIX=@blocked/",
                "PARTITION_MODE=KEY", "PARTITION_COLUMNS=grp", "SUCCESS_MARKER=true"));
        assertFalse(files().stream().anyMatch(f -> f.endsWith("_SUCCESS")));
    }

    @Test
    void badOptionValueIsAnSqlExceptionFromTheConstructor() throws Exception {
        XGStatement statement = (XGStatement) connection.createStatement();
        // The constructor already parses option values, so the non-numeric NUM_FETCH_QUERIES fails
        // before any extract starts and the message names the option.
        SQLException e = assertThrows(SQLException.class, () -> new ExtractCoordinator("SELECT 1",
                new ExtractConfiguration(Map.of("FILE_PREFIX", "x", "NUM_FETCH_QUERIES", "many")), statement, false));
        assertTrue(e.getMessage().contains("NUM_FETCH_QUERIES"), e.getMessage());
    }

    @Test
    void verboseStatusAndCompletionMetrics() throws Exception {
        List<String> logged = new ArrayList<>();
        // Collects the messages the com.dravator.jdbc logger publishes while the extract runs.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger.getLogger("com.dravator.jdbc").addHandler(handler);
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output goes to a buffer to catch the verbose status line and is restored in
        // finally, along with removing the log handler.
        System.setOut(new PrintStream(printed, true));
        try {
            extract("SELECT id, name FROM items", "FILE_PREFIX=@v/data", "VERBOSE=true", "MAX_ROWS_PER_FILE=6");
        } finally {
            System.setOut(stdout);
            Logger.getLogger("com.dravator.jdbc").removeHandler(handler);
        }
        assertTrue(printed.toString().contains("Rows Fetched: 10, Rows Written: 10"), printed.toString());
        // Six rows per file over ten rows makes two files; with no header the bytes are nine per
        // row for ids 1 to 9 and eleven for id 10, 92 in all.
        assertTrue(logged.stream().anyMatch(m -> m.contains("numRows=10, numFiles=2, numBytes=" + (lines(1, 10).length()))),
                logged.toString());
    }
}
