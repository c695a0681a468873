/*
 * Streams bytes into one S3 object through a blocking S3Client. write fills currentPart up to
 * partSize and uploads a full part only when more bytes follow, starting the multipart upload with
 * the first such part. If no multipart upload was begun, close sends the buffered bytes as one
 * PutObject; otherwise it uploads the last part and completes the upload with the collected part
 * list. An SDK failure during a part upload or the completion aborts a begun upload, marks the
 * stream closed, closes the client and surfaces as an IOException.
 */
package com.dravator.cli.extract;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

import dravator.shaded.software.amazon.awssdk.core.exception.SdkException;
import dravator.shaded.software.amazon.awssdk.core.sync.RequestBody;
import dravator.shaded.software.amazon.awssdk.services.s3.S3Client;
import dravator.shaded.software.amazon.awssdk.services.s3.model.AbortMultipartUploadRequest;
import dravator.shaded.software.amazon.awssdk.services.s3.model.CompleteMultipartUploadRequest;
import dravator.shaded.software.amazon.awssdk.services.s3.model.CompletedMultipartUpload;
import dravator.shaded.software.amazon.awssdk.services.s3.model.CompletedPart;
import dravator.shaded.software.amazon.awssdk.services.s3.model.CreateMultipartUploadRequest;
import dravator.shaded.software.amazon.awssdk.services.s3.model.PutObjectRequest;
import dravator.shaded.software.amazon.awssdk.services.s3.model.UploadPartRequest;

/**
 * Blocking upload of one S3 object. Bytes are buffered into parts of the given size; each full
 * part is uploaded as a multipart upload part before the write returns. A stream that never fills
 * a part becomes one PutObject on close, and an empty stream uploads nothing. A failed upload is
 * aborted. The stream owns its client and closes it.
 */
public class S3OutputStream extends OutputStream {

    private static final Logger LOGGER = Logger.getLogger("com.dravator.jdbc");

    private final S3Client s3Client;
    private final String bucket;
    private final String key;
    private final int partSize;
    private final Optional<ExtractMetrics> metrics;
    /**
     * Parts in upload order; part numbers come from this list's size, so part n sits at index n-1.
     */
    private final List<CompletedPart> completedParts = new ArrayList<>();
    private ByteArrayOutputStream currentPart;
    /**
     * Null until the first part is uploaded; whether it is set decides which path close takes.
     */
    private String uploadId;
    private boolean closed;

    public S3OutputStream(S3Client s3Client, String bucket, String key, int partSize,
            Optional<ExtractMetrics> metrics) {
        this.s3Client = s3Client;
        this.bucket = bucket;
        this.key = key;
        this.partSize = partSize;
        this.metrics = metrics;
        // The initial buffer is capped at 1 MiB so a large part size doesn't allocate its whole
        // buffer up front; the buffer grows as bytes arrive.
        this.currentPart = new ByteArrayOutputStream(Math.min(partSize, 1 << 20));
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException {
        if (closed) {
            throw new IOException("S3OutputStream is closed");
        }
        while (length > 0) {
            // Writes at most the room left in the part. With partSize 5 and 12 bytes: 5 bytes go
            // in and part 1 is uploaded, then 5 more and part 2, and the last 2 stay buffered for
            // close to send as part 3.
            int n = Math.min(length, partSize - currentPart.size());
            currentPart.write(bytes, offset, n);
            offset += n;
            length -= n;
            // A full part is sent only once more bytes follow, so the last part is never empty.
            if (length > 0 && currentPart.size() == partSize) {
                uploadPart();
            }
        }
    }

    private void uploadPart() throws IOException {
        try {
            if (uploadId == null) {
                uploadId = s3Client.createMultipartUpload(
                        CreateMultipartUploadRequest.builder().bucket(bucket).key(key).build()).uploadId();
            }
            int partNumber = completedParts.size() + 1;
            long start = System.nanoTime();
            metrics.ifPresent(m -> m.mpuPartsOpen.incValue(1));
            String eTag;
            try {
                eTag = s3Client.uploadPart(UploadPartRequest.builder().bucket(bucket).key(key).uploadId(uploadId)
                        .partNumber(partNumber).build(), RequestBody.fromBytes(currentPart.toByteArray())).eTag();
            } finally {
                // A part is open only while its upload runs, whether it succeeds or fails.
                metrics.ifPresent(m -> m.mpuPartsOpen.decValue(1));
            }
            completedParts.add(CompletedPart.builder().partNumber(partNumber).eTag(eTag).build());
            metrics.ifPresent(m -> {
                m.mpuPartsUploaded.incValue(1);
                m.mpuRTT.incValue(System.nanoTime() - start);
            });
            // Reset only after the part is recorded; after a failure the stream is closed, so the
            // buffer is not used again.
            currentPart.reset();
        } catch (SdkException e) {
            abort();
            throw failed(e);
        }
    }

    private IOException failed(SdkException e) {
        return new IOException("Upload to s3://" + bucket + "/" + key + " failed: " + e.getMessage(), e);
    }

    private void abort() {
        // Marked closed first, so later writes throw and close returns at once.
        closed = true;
        if (uploadId != null) {
            try {
                s3Client.abortMultipartUpload(
                        AbortMultipartUploadRequest.builder().bucket(bucket).key(key).uploadId(uploadId).build());
            } catch (SdkException e) {
                // A failed abort is only logged, so the caller gets the original upload error.
                LOGGER.warning(() -> String.format("Failed to abort S3 upload for %s/%s: %s", bucket, key, e.getMessage()));
            }
        }
        s3Client.close();
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        if (uploadId == null) {
            // Marked closed before the PutObject so a second close doesn't retry it. An empty
            // stream creates no object, and the client is closed whatever happens.
            closed = true;
            try {
                if (currentPart.size() > 0) {
                    s3Client.putObject(PutObjectRequest.builder().bucket(bucket).key(key).build(),
                            RequestBody.fromBytes(currentPart.toByteArray()));
                }
            } catch (SdkException e) {
                throw failed(e);
            } finally {
                s3Client.close();
            }
            return;
        }
        // The last part is never empty here, because write uploads a full part only when more
        // bytes follow.
        uploadPart();
        try {
            s3Client.completeMultipartUpload(CompleteMultipartUploadRequest.builder().bucket(bucket).key(key)
                    .uploadId(uploadId).multipartUpload(CompletedMultipartUpload.builder().parts(completedParts).build())
                    .build());
        } catch (SdkException e) {
            abort();
            throw failed(e);
        }
        // Reached only after a successful completion; on failure, abort has already closed the
        // stream and the client.
        closed = true;
        s3Client.close();
    }
}
