package com.dravator.jdbc;

import java.io.Closeable;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import dravator.shaded.software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import dravator.shaded.software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import dravator.shaded.software.amazon.awssdk.core.sync.RequestBody;
import dravator.shaded.software.amazon.awssdk.regions.Region;
import dravator.shaded.software.amazon.awssdk.services.s3.S3Client;
import dravator.shaded.software.amazon.awssdk.services.s3.S3Configuration;
import dravator.shaded.software.amazon.awssdk.services.s3.model.AbortMultipartUploadRequest;
import dravator.shaded.software.amazon.awssdk.services.s3.model.CompleteMultipartUploadRequest;
import dravator.shaded.software.amazon.awssdk.services.s3.model.CompletedMultipartUpload;
import dravator.shaded.software.amazon.awssdk.services.s3.model.CompletedPart;
import dravator.shaded.software.amazon.awssdk.services.s3.model.CreateMultipartUploadRequest;
import dravator.shaded.software.amazon.awssdk.services.s3.model.CreateMultipartUploadResponse;
import dravator.shaded.software.amazon.awssdk.services.s3.model.Delete;
import dravator.shaded.software.amazon.awssdk.services.s3.model.DeleteObjectsRequest;
import dravator.shaded.software.amazon.awssdk.services.s3.model.DeleteObjectsResponse;
import dravator.shaded.software.amazon.awssdk.services.s3.model.ObjectIdentifier;
import dravator.shaded.software.amazon.awssdk.services.s3.model.PutObjectRequest;
import dravator.shaded.software.amazon.awssdk.services.s3.model.S3Error;
import dravator.shaded.software.amazon.awssdk.services.s3.model.UploadPartRequest;
import dravator.shaded.software.amazon.awssdk.services.s3.model.UploadPartResponse;

/**
 * Thin wrapper around an AWS SDK v2 {@link S3Client} for the S3 bulk-load extension.
 *
 * Responsibilities:
 * <ul>
 *   <li>Build a region-pinned, credentials-scoped client for a given endpoint, with optional
 *       path-style access</li>
 *   <li>Upload objects via a single {@code putObject} or, above the threshold, via multipart upload</li>
 *   <li>Upload the JSON staging chunks for a bulk load, optionally in parallel</li>
 *   <li>Bulk-delete a list of keys</li>
 *   <li>Render a safely-quoted single-quoted SQL literal</li>
 * </ul>
 */
class BulkLoadS3Client implements Closeable {

    private static final Logger LOGGER = Logger.getLogger(BulkLoadS3Client.class.getName());

    /** Max keys per DeleteObjects request (S3 limit). */
    private static final int MAX_DELETE_BATCH_SIZE = 1000;

    /** S3 hard limit on multipart parts per object. */
    private static final int MAX_MULTIPART_PARTS = 10000;

    private final S3Client s3Client;
    private final String bucket;
    private final String endpoint;
    private final String accessKeyId;
    private final String secretAccessKey;
    private final String region;
    private final boolean pathStyleAccess;
    private final long multipartThreshold;
    private final long multipartPartSize;
    private final int uploadConcurrency;
    private final ExecutorService uploadExecutor;

    /**
     * Factory method that builds a client from connection parameters and credentials.
     */
    static BulkLoadS3Client create(String endpoint, String bucket, String accessKeyId,
            String secretAccessKey, String region, boolean pathStyleAccess,
            long multipartThreshold, long multipartPartSize, int uploadConcurrency,
            long apiCallTimeoutMs) {
        S3Client client;
        try {
            // Each call is retried up to 3 times. apiCallTimeout bounds the whole call, including
            // its retries.
            client = S3Client.builder()
                    .region(Region.of(region))
                    .serviceConfiguration(S3Configuration.builder()
                            .pathStyleAccessEnabled(pathStyleAccess)
                            .build())
                    .endpointOverride(URI.create(endpoint))
                    .credentialsProvider(StaticCredentialsProvider.create(
                            AwsBasicCredentials.create(accessKeyId, secretAccessKey)))
                    .overrideConfiguration(o -> o
                            .retryPolicy(b -> b.numRetries(3))
                            .apiCallTimeout(Duration.ofMillis(apiCallTimeoutMs))
                    )
                    .build();
        } catch (Exception e) {
            // Builder failures, such as a malformed endpoint URI or an unusable region, surface as
            // IllegalArgumentException naming the endpoint.
            throw new IllegalArgumentException(
                    "Failed to initialize S3 client for endpoint '" + endpoint + "': " + e.getMessage(), e);
        }
        return new BulkLoadS3Client(client, endpoint, bucket, accessKeyId, secretAccessKey,
                region, pathStyleAccess, multipartThreshold, multipartPartSize, uploadConcurrency);
    }

    /** Package-private constructor that wraps an existing S3Client. */
    BulkLoadS3Client(S3Client s3Client, String endpoint, String bucket, String accessKeyId,
            String secretAccessKey, String region, boolean pathStyleAccess,
            long multipartThreshold, long multipartPartSize, int uploadConcurrency) {
        this.s3Client = s3Client;
        this.endpoint = endpoint;
        this.bucket = bucket;
        this.accessKeyId = accessKeyId;
        this.secretAccessKey = secretAccessKey;
        this.region = region;
        this.pathStyleAccess = pathStyleAccess;
        this.multipartThreshold = multipartThreshold;
        this.multipartPartSize = multipartPartSize;
        this.uploadConcurrency = uploadConcurrency;
        // A pool is created only when concurrency is above 1. Otherwise it stays null,
        // uploadChunks takes the sequential path and close skips shutdown.
        this.uploadExecutor = (this.uploadConcurrency > 1)
                ? java.util.concurrent.Executors.newFixedThreadPool(this.uploadConcurrency)
                : null;
    }

    /**
     * Uploads a single object to S3 using the appropriate strategy for the object size: a
     * single {@code putObject} call for payloads at or under {@link #multipartThreshold}, and a
     * multipart upload for anything larger.
     *
     * @param key S3 object key (without the {@code s3://bucket/} prefix)
     * @param data object bytes
     */
    void putObject(String key, byte[] data) {
        // The comparison is strict, so a payload exactly equal to the threshold still goes through
        // a single PUT.
        if (data.length > this.multipartThreshold) {
            putObjectMultipart(key, data);
        } else {
            PutObjectRequest request = PutObjectRequest.builder()
                    .bucket(this.bucket)
                    .key(key)
                    .contentType("application/json")
                    .build();
            this.s3Client.putObject(request, RequestBody.fromBytes(data));
            LOGGER.log(Level.FINE, "Uploaded S3 object: s3://" + this.bucket + "/" + key
                    + " (" + data.length + " bytes, single PUT)");
        }
    }

    /**
     * Uploads a single object using S3's multipart upload API. The configured part size is kept
     * if it results in 10,000 parts or fewer; otherwise it is increased (rounded up) so that the
     * object fits within S3's fixed part-count limit. The upload is aborted on failure.
     */
    private void putObjectMultipart(String key, byte[] data) {
        long effectivePartSize = this.multipartPartSize;
        // Ceiling division done in long so that adding partSize - 1 cannot overflow int. Example:
        // 25 MiB with 8 MiB parts needs 4 parts. A part size of zero throws ArithmeticException
        // here.
        long requiredParts = ((long) data.length + effectivePartSize - 1) / effectivePartSize;
        if (requiredParts > MAX_MULTIPART_PARTS) {
            // Ceiling of length / 10000 guarantees at most 10,000 parts. Example: 100,000,000
            // bytes with a 5,000-byte part would need 20,000 parts, so the part size becomes
            // 10,000 bytes, giving exactly 10,000 parts.
            effectivePartSize = (data.length + MAX_MULTIPART_PARTS - 1) / MAX_MULTIPART_PARTS;
            LOGGER.log(Level.INFO, "Increasing multipart part size from " + this.multipartPartSize
                    + " to " + effectivePartSize + " bytes to stay within S3's " + MAX_MULTIPART_PARTS
                    + "-part limit for " + data.length + " byte upload");
        }

        CreateMultipartUploadResponse createResponse = this.s3Client.createMultipartUpload(
                CreateMultipartUploadRequest.builder()
                        .bucket(this.bucket)
                        .key(key)
                        .contentType("application/json")
                        .build());
        String uploadId = createResponse.uploadId();
        // Array offsets are int, so the step is clamped to Integer.MAX_VALUE.
        int step = (int) Math.min(effectivePartSize, Integer.MAX_VALUE);
        try {
            List<CompletedPart> completedParts = new ArrayList<>();
            // Part numbers start at 1. The last part may be shorter than the step.
            int partNumber = 1;
            for (int offset = 0; offset < data.length; offset += step, partNumber++) {
                int length = Math.min(step, data.length - offset);
                UploadPartRequest uploadPartRequest = UploadPartRequest.builder()
                        .bucket(this.bucket)
                        .key(key)
                        .uploadId(uploadId)
                        .partNumber(partNumber)
                        .contentLength((long) length)
                        .build();
                // Only this part's slice is copied out, so each request body carries just its own
                // bytes.
                byte[] partData = java.util.Arrays.copyOfRange(data, offset, offset + length);
                UploadPartResponse uploadPartResponse = this.s3Client.uploadPart(
                        uploadPartRequest, RequestBody.fromBytes(partData));
                // completeMultipartUpload needs every part's number and ETag, collected here in
                // upload order.
                completedParts.add(CompletedPart.builder()
                        .partNumber(partNumber)
                        .eTag(uploadPartResponse.eTag())
                        .build());
            }
            this.s3Client.completeMultipartUpload(CompleteMultipartUploadRequest.builder()
                    .bucket(this.bucket)
                    .key(key)
                    .uploadId(uploadId)
                    .multipartUpload(CompletedMultipartUpload.builder()
                            .parts(completedParts)
                            .build())
                    .build());
            LOGGER.log(Level.FINE, "Uploaded S3 object: s3://" + this.bucket + "/" + key
                    + " (" + data.length + " bytes, " + (partNumber - 1) + " parts)");
        } catch (Exception e) {
            // Aborting releases the parts already stored for this upload ID. A failure to abort is
            // only logged, so it never replaces the original error.
            try {
                this.s3Client.abortMultipartUpload(AbortMultipartUploadRequest.builder()
                        .bucket(this.bucket)
                        .key(key)
                        .uploadId(uploadId)
                        .build());
            } catch (Exception abortException) {
                LOGGER.log(Level.WARNING, "Failed to abort multipart upload for " + key, abortException);
            }
            // The original upload failure is rethrown, not the abort failure.
            throw e;
        }
    }

    /**
     * Uploads all JSON chunks for a pipeline, optionally in parallel.
     *
     * @param s3Prefix S3 key prefix for the load
     * @param jsonChunks map of filename-suffix to JSON bytes
     * @param pipelineName pipeline name used in S3 key generation
     * @param uploadedKeys list to append uploaded S3 keys to (for cleanup tracking)
     * @throws Exception if uploads fail
     */
    void uploadChunks(String s3Prefix, Map<String, byte[]> jsonChunks, String pipelineName,
            List<String> uploadedKeys) throws Exception {
        // An empty map returns without touching uploadedKeys.
        if (jsonChunks.isEmpty()) {
            return;
        }

        if (this.uploadConcurrency <= 1) {
            // Sequential upload
            for (Map.Entry<String, byte[]> entry : jsonChunks.entrySet()) {
                // The prefix is joined without a separator, so it must carry its own trailing "/".
                // Example: "loads/x/" + "p1" + "." + "0" gives "loads/x/p1.0.json".
                String s3Key = s3Prefix + pipelineName + "." + entry.getKey() + ".json";
                putObject(s3Key, entry.getValue());
                // A key is recorded only after its upload succeeds, so uploadedKeys lists only
                // objects that were written.
                uploadedKeys.add(s3Key);
            }
        } else {
            // Parallel upload
            List<String> syncKeys = Collections.synchronizedList(uploadedKeys);
            List<Future<?>> futures = new ArrayList<>();
            for (Map.Entry<String, byte[]> entry : jsonChunks.entrySet()) {
                String s3Key = s3Prefix + pipelineName + "." + entry.getKey() + ".json";
                futures.add(this.uploadExecutor.submit(() -> {
                    putObject(s3Key, entry.getValue());
                    syncKeys.add(s3Key);
                }));
            }
            // Every future is awaited before anything is thrown, so no upload is still running
            // when the caller cleans up. The first failure in submission order is thrown, wrapped
            // by Future.get in ExecutionException.
            Exception firstFailure = null;
            for (Future<?> future : futures) {
                try {
                    future.get();
                } catch (Exception e) {
                    if (firstFailure == null) {
                        firstFailure = e;
                    }
                }
            }
            if (firstFailure != null) {
                throw firstFailure;
            }
        }
    }

    /**
     * Deletes a batch of S3 keys from the configured bucket in quiet mode. Per-key failures
     * are logged and counted.
     *
     * @param keys S3 object keys to delete
     */
    void deleteObjects(List<String> keys) {
        // A null or empty list sends no request.
        if (keys == null || keys.isEmpty()) {
            return;
        }

        int totalFailed = 0;
        // The DeleteObjects limit is 1000 keys per request. Example: 2,500 keys go out as 1000,
        // 1000 and 500.
        for (int i = 0; i < keys.size(); i += MAX_DELETE_BATCH_SIZE) {
            List<String> batch = keys.subList(i, Math.min(i + MAX_DELETE_BATCH_SIZE, keys.size()));
            List<ObjectIdentifier> identifiers = new ArrayList<>(batch.size());
            for (String key : batch) {
                identifiers.add(ObjectIdentifier.builder().key(key).build());
            }
            DeleteObjectsRequest request = DeleteObjectsRequest.builder()
                    .bucket(this.bucket)
                    .delete(Delete.builder().objects(identifiers).quiet(true).build())
                    .build();
            // If a whole request throws, the exception propagates and the remaining batches are
            // not attempted.
            DeleteObjectsResponse response = this.s3Client.deleteObjects(request);
            if (response.hasErrors()) {
                for (S3Error error : response.errors()) {
                    totalFailed++;
                    LOGGER.log(Level.WARNING, "Failed to delete S3 object " + error.key()
                            + ": " + error.code() + " - " + error.message());
                }
            }
        }
        // Any key not reported as an error is counted as deleted.
        int deleted = keys.size() - totalFailed;
        LOGGER.log(Level.FINE, "Deleted " + deleted + " of " + keys.size() + " S3 objects from bucket " + this.bucket);
    }

    String getBucket() {
        return this.bucket;
    }

    String getEndpoint() {
        return this.endpoint;
    }

    String getAccessKeyId() {
        return this.accessKeyId;
    }

    String getSecretAccessKey() {
        return this.secretAccessKey;
    }

    String getRegion() {
        return this.region;
    }

    boolean isPathStyleAccess() {
        return this.pathStyleAccess;
    }

    /**
     * Returns the value rendered as a single-quoted SQL string literal, with embedded
     * single quotes doubled.
     *
     * @param value the value to render as a SQL string literal
     * @return the SQL string literal
     */
    static String sqlLiteral(String value) {
        // Example: O'Brien becomes 'O''Brien'. A null value throws NullPointerException.
        return "'" + value.replace("'", "''") + "'";
    }

    @Override
    public void close() {
        if (this.uploadExecutor != null) {
            try {
                // shutdownNow interrupts uploads still in progress. After at most 5 seconds of
                // waiting, the S3 client is closed regardless.
                this.uploadExecutor.shutdownNow();
                this.uploadExecutor.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag. The S3 client below is still closed.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Error shutting down upload executor", e);
            }
        }
        try {
            this.s3Client.close();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error closing S3 client", e);
        }
    }
}
