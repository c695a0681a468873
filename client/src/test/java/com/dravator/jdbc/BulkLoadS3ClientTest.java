/*
 * Checks BulkLoadS3Client against an S3-compatible endpoint: single puts below and above a size
 * limit, uploading a map of chunks one at a time and concurrently, batch deletion, failure on a
 * missing bucket, and SQL literal quoting. client builds a client on the shared test endpoint with
 * a chosen bucket and concurrency, while keys and read use a separate raw S3Client to see what
 * actually landed in the "staging" bucket.
 */
package com.dravator.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravator.TestServers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import dravator.shaded.software.amazon.awssdk.services.s3.S3Client;
import dravator.shaded.software.amazon.awssdk.services.s3.model.S3Object;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BulkLoadS3ClientTest {

    private static final int MB = 1024 * 1024;
    private static S3Client s3;

    @BeforeAll
    static void setUp() throws Exception {
        s3 = TestServers.s3Client();
        s3.createBucket(b -> b.bucket("staging"));
    }

    /**
     * The two size arguments are 1 MiB and 5 MiB; only concurrency and bucket vary between tests.
     */
    private static BulkLoadS3Client client(String bucket, int concurrency) throws Exception {
        return BulkLoadS3Client.create(TestServers.s3Endpoint(), bucket, TestServers.S3_KEY_ID,
                TestServers.S3_KEY_SECRET, "us-east-1", true, MB, 5 * MB, concurrency, 60000);
    }

    /**
     * Collects every key under the prefix across all listing pages.
     */
    private static List<String> keys(String prefix) {
        return s3.listObjectsV2Paginator(b -> b.bucket("staging").prefix(prefix)).contents().stream()
                .map(S3Object::key).collect(Collectors.toList());
    }

    private static byte[] read(String key) {
        return s3.getObjectAsBytes(b -> b.bucket("staging").key(key)).asByteArray();
    }

    @Test
    void putObjectUnderAndOverTheMultipartThreshold() throws Exception {
        byte[] small = "{\"a\":1}".getBytes();
        // 6 MiB of bytes cycling through 0..255 by the narrowing cast, so a lost, repeated or
        // reordered part would change the content read back.
        byte[] large = new byte[6 * MB];
        for (int i = 0; i < large.length; i++) {
            large[i] = (byte) i;
        }
        try (BulkLoadS3Client client = client("staging", 1)) {
            client.putObject("put/small.json", small);
            client.putObject("put/large.json", large);
        }
        assertArrayEquals(small, read("put/small.json"));
        assertArrayEquals(large, read("put/large.json"));
    }

    @Test
    void uploadChunksSequentialAndParallelThenDeleteMoreThanOneBatch() throws Exception {
        Map<String, byte[]> chunks = new TreeMap<>();
        // 1001 chunks keyed "0".."1000"; the TreeMap orders these keys as strings.
        for (int i = 0; i < 1001; i++) {
            chunks.put(String.valueOf(i), ("{\"n\":" + i + "}").getBytes());
        }
        List<String> sequential = new ArrayList<>();
        try (BulkLoadS3Client client = client("staging", 1)) {
            client.uploadChunks("chunks/seq/", Map.of("0", chunks.get("0")), "pipe", sequential);
        }
        // Keys are built as prefix + name + "." + chunk key + ".json".
        assertEquals(List.of("chunks/seq/pipe.0.json"), sequential);
        assertArrayEquals(chunks.get("0"), read("chunks/seq/pipe.0.json"));

        List<String> parallel = new ArrayList<>();
        try (BulkLoadS3Client client = client("staging", 4)) {
            client.uploadChunks("chunks/par/", chunks, "pipe", parallel);
            // Checked while the client is still open; every chunk's key is appended to the list
            // passed in.
            assertEquals(1001, parallel.size());
            assertEquals(1001, keys("chunks/par/").size());
            assertArrayEquals(chunks.get("1000"), read("chunks/par/pipe.1000.json"));

            // S3's DeleteObjects takes at most 1000 keys per request, so 1001 keys need more than
            // one request.
            client.deleteObjects(parallel);
        }
        assertEquals(List.of(), keys("chunks/par/"));
    }

    @Test
    void failedUploadThrowsAndRecordsNoKey() throws Exception {
        List<String> uploaded = new ArrayList<>();
        try (BulkLoadS3Client client = client("no-such-bucket", 1)) {
            // The bucket does not exist, so the upload throws and the list stays empty.
            assertThrows(Exception.class, () -> client.uploadChunks("x/", Map.of("0", new byte[] {1}), "p", uploaded));
        }
        assertTrue(uploaded.isEmpty());
    }

    @Test
    void sqlLiteralDoublesQuotes() {
        // Doubles each single quote and wraps the whole value in single quotes.
        assertEquals("'O''Brien'", BulkLoadS3Client.sqlLiteral("O'Brien"));
    }
}
