/*
 * Buffers written bytes in pooled Netty buffers of a fixed part size and sends them to S3: if no
 * part ever fills, close writes everything as one PutObject, otherwise each full buffer is
 * uploaded asynchronously as a part of a multipart upload. A writer blocks only until a slot from
 * a fair semaphore is acquired for the filled part, which caps the parts in flight, while an async
 * epoch tracks every in-flight part so that close releases the last buffer and completes or aborts
 * the upload only after all parts finish. Part and completion failures are queued rather than
 * thrown and are reported through the onStreamClosed future. Writes, close and abort synchronize
 * on the instance; upload callbacks run on other threads, which is why the shared part and error
 * collections are concurrent.
 */
package com.dravator.cli.extract;

import com.dravator.util.CompletableFutures;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import dravator.shaded.com.ibm.asyncutil.locks.AsyncEpoch;
import dravator.shaded.com.ibm.asyncutil.locks.AsyncSemaphore;
import dravator.shaded.com.ibm.asyncutil.locks.FairAsyncSemaphore;
import dravator.shaded.io.netty.buffer.ByteBuf;
import dravator.shaded.io.netty.buffer.ByteBufAllocator;
import dravator.shaded.io.netty.buffer.PooledByteBufAllocator;
import dravator.shaded.io.netty.util.IllegalReferenceCountException;
import dravator.shaded.software.amazon.awssdk.core.async.AsyncRequestBody;
import dravator.shaded.software.amazon.awssdk.services.s3.S3AsyncClient;
import dravator.shaded.software.amazon.awssdk.services.s3.model.AbortMultipartUploadRequest;
import dravator.shaded.software.amazon.awssdk.services.s3.model.CompleteMultipartUploadRequest;
import dravator.shaded.software.amazon.awssdk.services.s3.model.CompletedMultipartUpload;
import dravator.shaded.software.amazon.awssdk.services.s3.model.CompletedPart;
import dravator.shaded.software.amazon.awssdk.services.s3.model.CreateMultipartUploadRequest;
import dravator.shaded.software.amazon.awssdk.services.s3.model.CreateMultipartUploadResponse;
import dravator.shaded.software.amazon.awssdk.services.s3.model.PutObjectRequest;
import dravator.shaded.software.amazon.awssdk.services.s3.model.UploadPartRequest;

public class AsyncS3OutputStream extends OutputStream {

    private static final Logger LOGGER = Logger.getLogger("com.dravator.jdbc");

    /** default: 10MB */
    protected static final int DEFAULT_BUFFER_SIZE = 10_000_000;

    /** destination for stream upload */
    private final String bucket;
    private final String filePath;
    private final S3AsyncClient s3Client;

    /** metadata */
    private volatile String uploadId;
    /**
     * Set before the create request is sent, so close takes the multipart path whenever creation
     * was tried, even if uploadId is still null.
     */
    private boolean multipartAttempted;
    /**
     * Filled from upload callback threads in completion order, not part order, which is why close
     * sorts it before completing the upload.
     */
    private final Set<CompletedPart> completedParts;
    /**
     * Collects failures from part callbacks, the final flush and the complete or abort call; at
     * close the first one becomes the cause and the rest are attached as suppressed.
     */
    private final Deque<Throwable> delayedExceptions;

    /**
     * Each part upload enters this epoch and closes its token in the upload callback, so the stage
     * returned by terminate only runs its action once no upload still holds a token.
     */
    private final AsyncEpoch uploadEpoch; // ensures that close will not release buffers early
    /**
     * Holds uploadPartParallelism permits; a permit is taken before a part request is built and
     * returned in that part's callback.
     */
    private final AsyncSemaphore uploadSemaphore;

    /** buffering */
    private final ByteBufAllocator partAllocator;
    /**
     * The buffer being filled; it is swapped for a new one on each part upload and set to null
     * once released.
     */
    private ByteBuf currentPart;
    private int partSize;
    /**
     * Pre-incremented per uploaded part, so S3 part numbers start at 1 and follow flush order.
     */
    private int numParts;
    /**
     * Cleared by close, abort and a failed create; close and abort return at once when it is
     * already false, so each runs its shutdown at most once.
     */
    private volatile boolean isOpen;

    private final Optional<ExtractMetrics> metrics;

    /** signalled once upload is complete */
    private final CompletableFuture<Void> onStreamClosed;

    /**
     * Declared final and empty, so no subclass can add finalization to this stream.
     */
    @Override
    protected final void finalize() throws Throwable { }

    /**
     * Sends no request to S3; only the first buffer is allocated here, and the multipart upload is
     * created when the first part fills.
     */
    public AsyncS3OutputStream(
            final S3AsyncClient s3Client,
            final String bucket,
            final String filePath,
            final int uploadPartSize,
            final int uploadPartParallelism,
            final Optional<ExtractMetrics> metrics
    ) throws IOException {
        this.s3Client = s3Client;
        this.bucket = bucket;
        this.filePath= filePath;
        this.partSize = uploadPartSize;
        this.metrics = metrics;

        this.completedParts = ConcurrentHashMap.newKeySet();
        this.delayedExceptions = new ConcurrentLinkedDeque<>();
        this.uploadEpoch = AsyncEpoch.newEpoch();

        this.onStreamClosed = new CompletableFuture<>();
        // Fair, so waiting permit requests are granted in the order they were made.
        this.uploadSemaphore = new FairAsyncSemaphore(uploadPartParallelism);

        this.numParts = 0;
        this.uploadId = null;
        this.multipartAttempted = false;
        this.isOpen = true;

        this.partAllocator = PooledByteBufAllocator.DEFAULT;
        // Initial and maximum capacity are both partSize, so this first buffer can never grow
        // beyond one part.
        this.currentPart = partAllocator.buffer(partSize, partSize);

    }

    /** Creates an S3 multipart upload, if one does not already exist. */
    private void createMultipartUploadIfNeeded() throws IOException {
        if (uploadId != null) {
            return;
        }
        multipartAttempted = true;

        final CreateMultipartUploadRequest createReq = CreateMultipartUploadRequest.builder()
                .bucket(bucket).key(filePath).build();

        LOGGER.info(createReq::toString);
        // On failure the epoch is terminated, and onStreamClosed is failed only when that
        // terminate call reports true.
        final CompletableFuture<CreateMultipartUploadResponse> createMPU =
                s3Client.createMultipartUpload(createReq).whenComplete((ign, ex) -> {
            // if the multipart upload cannot be created, fail onStreamClosed as well
            if (ex != null) {
                LOGGER.severe("Failed creating S3 multipart upload, cause=" + ex.getMessage());
                uploadEpoch.terminate().thenAccept(wasClosed -> {
                    if (wasClosed) {
                        onStreamClosed.completeExceptionally(ex);
                    }
                });
            }
        });

        // await multipart upload initiation
        final CreateMultipartUploadResponse createResponse;

        try {
            // Blocks the writing thread until S3 answers; only IOException and SQLException are
            // caught here.
            createResponse = CompletableFutures.blockingGet(createMPU);
        } catch (IOException | SQLException e) {
            // After a failed create the stream counts as closed and its buffer is released, so a
            // later close returns at once.
            isOpen = false;
            if (currentPart != null) { // clean up resources and terminate immediately
                try {
                    currentPart.release();
                } catch (IllegalReferenceCountException ignored) {
                } finally {
                    currentPart = null;
                }
            }
            // IOException is rethrown as it is; SQLException is wrapped so write keeps its
            // IOException signature.
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        LOGGER.info(createResponse::toString);

        this.uploadId = createResponse.uploadId();
    }

    /**
     * Completes normally after a successful PutObject, a completed multipart upload, or a close
     * with no parts or errors; it completes exceptionally after abort or any queued failure.
     */
    public CompletionStage<Void> onStreamClosed() {
        return onStreamClosed;
    }

    /** Aborts the multipart upload if it's open */
    public synchronized void abort() {
        if (!isOpen) {
            return;
        }
        isOpen = false;

        LOGGER.info(() -> String.format("Aborting S3 upload for %s/%s (uploadId=%s)", bucket, filePath, uploadId));
        // Completing the future here first means any later completion attempt on it has no effect.
        onStreamClosed.completeExceptionally(new IOException("Upload aborted by user"));
        uploadEpoch.terminate();

        // Release buffer immediately
        if (currentPart != null) {
            try {
                // Only the buffer being filled is released here; buffers already handed to part
                // uploads are released by their own callbacks.
                currentPart.release();
            } catch (IllegalReferenceCountException ignored) {
            } finally {
                currentPart = null;
            }
        }

        // Abort the S3 multipart upload
        if (uploadId != null) {
            // Sent only when a multipart upload was created; a stream that never filled a part has
            // nothing on S3 to abort.
            final AbortMultipartUploadRequest req = AbortMultipartUploadRequest.builder()
                    .bucket(bucket)
                    .key(filePath)
                    .uploadId(uploadId)
                    .build();

            // Not awaited: abort returns at once and the outcome is only logged.
            s3Client.abortMultipartUpload(req).whenComplete((response, ex) -> {
                if (ex != null) {
                    LOGGER.warning(() -> String.format("Failed to abort S3 upload for %s/%s: %s",
                            bucket, filePath, ex.getMessage()));
                } else {
                    LOGGER.info(() -> String.format("Aborted S3 upload for %s/%s", bucket, filePath));
                }
            });
        }
    }

    @Override
    public synchronized void write(byte[] byteArray) throws IOException {
        write(byteArray, 0, byteArray.length);
    }

    @Override
    public synchronized void write(final byte[] byteArray, final int offset, final int length) throws IOException {
        // Checks the epoch's termination state, not isOpen.
        assertOpen();

        // if the write would exceed the buffer capacity, the first portion of it
        // is uploaded as a separate part. we repeat until what is left fits
        // into the current part.
        int runningOffset = offset;
        int runningLength = length;
        // Splits writes across parts. Example with partSize 10, 7 bytes buffered and a 8-byte
        // write: 3 bytes fill the part, it is uploaded, offset moves by 3 and length drops to 5,
        // which fits the new buffer, so the loop ends.
        while (!currentPart.isWritable(runningLength)) {
            final int spaceRemaining = currentPart.capacity() - currentPart.writerIndex();
            // Fills the buffer exactly, so every part uploaded from this loop is exactly full.
            currentPart.writeBytes(byteArray, runningOffset, spaceRemaining);

            // Replaces currentPart, so the next loop check runs against an empty buffer.
            flushInternal();

            runningOffset += spaceRemaining;
            runningLength -= spaceRemaining;
        }
        currentPart.writeBytes(byteArray, runningOffset, runningLength);
    }

    @Override
    public synchronized void write(int b) throws IOException {
        assertOpen();
        if (!currentPart.isWritable(1)) {
            flushInternal();
        }
        currentPart.writeByte(b);
    }

    @Override
    public synchronized void flush() {
        /* no-op: parts are only uploaded once they are full or when the stream is closed */
    }

    /** Uploads the current part, creating the multipart upload first if needed. */
    private void flushInternal() throws IOException {
        // An empty buffer is never sent, so no empty part is created and no upload is started for
        // it.
        if (currentPart.writerIndex() == 0) {
            return;
        }

        // The first full part blocks here once while the multipart upload is created.
        createMultipartUploadIfNeeded();

        // Fails once the epoch is terminated, so no part can start after close or abort.
        final AsyncEpoch.EpochToken token = uploadEpoch.enter().orElseThrow(() -> {
            return new IllegalStateException("An upload was initiated after the stream was closed");
        });

        // From here the upload callback owns this buffer and releases it; currentPart no longer
        // refers to it.
        final ByteBuf bufToUpload = currentPart;
        final int partNumber = ++numParts;
        // Captured under the lock so the async request uses the id that was current when the part
        // was cut.
        final String uploadIdSnapshot = uploadId;

        // Allocated with partSize only as its initial capacity; Netty's isWritable compares
        // against the current capacity, so writes still split at partSize.
        currentPart = partAllocator.buffer(partSize);

        // at most uploadPartParallelism parts will be in flight
        final CompletionStage<Void> readyForNextWrite = uploadSemaphore.acquire().thenAccept(ign -> {
            // Start time for the round-trip metric recorded when the part succeeds.
            final long start = System.currentTimeMillis();
            final UploadPartRequest header = UploadPartRequest.builder()
                    .bucket(bucket)
                    .key(filePath)
                    .uploadId(uploadIdSnapshot)
                    .partNumber(partNumber)
                    .build();
            // nioBuffer exposes the buffer's readable bytes, so the buffer must stay unreleased
            // until the request finishes, which the callback's finally ensures.
            final AsyncRequestBody body = AsyncRequestBody.fromByteBuffer(bufToUpload.nioBuffer());

            LOGGER.fine(header::toString);

            // Not awaited here; the outcome is recorded in the callback and reported at close.
            s3Client.uploadPart(header, body).whenComplete((uploadResponse, ex) -> {
                try {
                    if (ex != null) {
                        LOGGER.warning(() -> String.format("Error uploading part %d, cause: %s", partNumber, ex.getMessage()));
                        // The ExecutionException wrapper is removed so the real failure reaches
                        // onStreamClosed.
                        delayedExceptions.add(CompletableFutures.unwrapThrowable(ex, ExecutionException.class));
                        metrics.ifPresent(m -> m.mpuPartsOpen.decValue(1));
                    } else {
                        LOGGER.fine(() -> String.format("partNumber=%d, %s", partNumber, uploadResponse.toString()));
                        final CompletedPart completedPart = CompletedPart.builder()
                                .partNumber(partNumber)
                                .eTag(uploadResponse.eTag())
                                .build();
                        completedParts.add(completedPart);
                        metrics.ifPresent(m -> {
                            m.mpuPartsOpen.decValue(1);
                            m.mpuPartsUploaded.incValue(1);
                            m.mpuRTT.incValue(System.currentTimeMillis() - start);
                        });
                    }
                } catch (Throwable t) {
                    // collect the exception so that it is reported through onStreamClosed
                    delayedExceptions.add(CompletableFutures.unwrapThrowable(t, ExecutionException.class));
                } finally {
                    // Runs on success and failure alike: frees the part's buffer, returns its
                    // permit and leaves the epoch so close can proceed.
                    bufToUpload.release();
                    uploadSemaphore.release();
                    token.close();
                }
            });

            metrics.ifPresent(m -> m.mpuPartsOpen.incValue(1));
        });

        // Reads the interrupt flag without clearing it; the part was already queued for upload.
        if (Thread.currentThread().isInterrupted()) {
            throw new IOException("S3 upload interrupted by user");
        }

        // Waits only for the permit to be taken and the request started, not for the part to
        // finish.
        try {
            // wait until an upload slot was acquired for this part
            CompletableFutures.blockingGet(readyForNextWrite.toCompletableFuture());
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    /* If no multipart upload was started, simply write the stream contents as a single object.
     * Otherwise, the object is already being written as parts. So, flush the last part and complete the upload. */
    @Override
    public synchronized void close() throws IOException {
        // A second close, or a close after abort, does nothing.
        if (!isOpen) {
            return;
        }
        isOpen = false;

        // True only when no part ever filled, so the whole content still sits in currentPart.
        if (uploadId == null && !multipartAttempted) { // circumvent multipart upload entirely if possible
            closeWithPutObject();
            return;
        }

        // upload the last part; failures are reported through onStreamClosed
        try {
            // Uploads the last partial part; a failure is queued so that close still runs the
            // completion steps and reports it through onStreamClosed.
            flushInternal();
        } catch (IOException e) {
            delayedExceptions.add(e);
        }

        // The action runs after every in-flight part has closed its token; false means the epoch
        // was already terminated, as by abort, and nothing else is done here.
        uploadEpoch.terminate().thenAccept(wasOpen -> {
            synchronized (this) {
                if (!wasOpen) {
                    return;
                }

                try {
                    // Releases the buffer allocated by the last flush, which holds no data.
                    currentPart.release();
                } catch (IllegalReferenceCountException t) {
                    delayedExceptions.add(t);
                    t.printStackTrace();
                } finally {
                    currentPart = null;
                }

                final CompletionStage<Void> completeFuture;
                if (completedParts.isEmpty()) {
                    // Only logged here; with no parts the abort branch below is taken.
                    LOGGER.info(() -> String.format("No data written to %s/%s - aborting multipart upload", bucket, filePath));
                }

                // Completes only when no part failed and at least one succeeded; otherwise the
                // upload is aborted so no partial object is created.
                if (delayedExceptions.isEmpty() && !completedParts.isEmpty()) {
                    final CompletedMultipartUpload req = CompletedMultipartUpload.builder()
                            .parts(completedParts.stream().sorted(Comparator.comparing(CompletedPart::partNumber)).collect(Collectors.toList()))
                            .build();
                    final CompleteMultipartUploadRequest completeReq = CompleteMultipartUploadRequest.builder()
                            .bucket(bucket)
                            .key(filePath)
                            .uploadId(uploadId)
                            .multipartUpload(req)
                            .build();

                    LOGGER.info(completeReq::toString);
                    completeFuture = s3Client.completeMultipartUpload(completeReq).thenAccept(response -> LOGGER.info(response::toString));
                } else {
                    final AbortMultipartUploadRequest req = AbortMultipartUploadRequest.builder()
                            .bucket(bucket)
                            .key(filePath)
                            .uploadId(uploadId)
                            .build();

                    LOGGER.fine(req::toString);
                    completeFuture = s3Client.abortMultipartUpload(req).thenAccept(response -> LOGGER.info(response::toString));
                }

                // Every outcome, including a failed complete or abort call, ends up on
                // onStreamClosed.
                completeFuture.whenComplete((maybeResponse, ex) -> {
                    if (ex != null) {
                        delayedExceptions.add(CompletableFutures.unwrapThrowable(ex, ExecutionException.class));
                    }

                    if (!delayedExceptions.isEmpty()) {
                        final Iterator<Throwable> it = delayedExceptions.iterator();
                        // The first queued failure is the cause; the identity check skips a
                        // duplicate entry, since a throwable cannot suppress itself.
                        final Throwable cause = it.next();

                        while (it.hasNext()) {
                            final Throwable next = it.next();
                            if (cause != next) {
                                cause.addSuppressed(next);
                            }
                        }

                        LOGGER.fine(() -> String.format("Stream closed exceptionally. filePath=%s, cause=%s", filePath, cause.getMessage()));
                        // IOException is passed on unchanged; any other throwable is wrapped with
                        // its message.
                        if (cause instanceof IOException) {
                            onStreamClosed.completeExceptionally(cause);
                        } else {
                            onStreamClosed.completeExceptionally(new IOException("Upload failed: " + cause.getMessage(), cause));
                        }
                    } else {
                        LOGGER.fine(() -> String.format("Stream closed successfully. filePath=%s, numParts=%d", filePath, completedParts.size()));
                        onStreamClosed.complete(null);
                    }
                });
            }
        });

    }

    /**
     * Size is read under the caller's lock, before the epoch stage runs.
     */
    private void closeWithPutObject() {
        final int size = currentPart.writerIndex();
        // No part was uploaded on this path, so no token is held and the stage can run once the
        // epoch is terminated.
        uploadEpoch.terminate().thenAccept(wasOpen -> {
            synchronized (this) {
                if (!wasOpen) {
                    return;
                }

                if (size > 0) {
                    final byte[] data = new byte[size];
                    // Copies the bytes out so the pooled buffer can be released before the request
                    // is sent.
                    currentPart.getBytes(currentPart.readerIndex(), data);
                    currentPart.release();
                    currentPart = null;

                    final PutObjectRequest putReq = PutObjectRequest.builder()
                            .bucket(bucket)
                            .key(filePath)
                            .contentLength((long) size)
                            .build();

                    LOGGER.info(putReq::toString);
                    s3Client.putObject(putReq, AsyncRequestBody.fromBytes(data)).whenComplete((response, ex) -> {
                        if (ex != null) {
                            final Throwable cause = CompletableFutures.unwrapThrowable(ex, ExecutionException.class);
                            LOGGER.fine(() -> String.format("Stream closed exceptionally. filePath=%s, cause=%s", filePath, cause.getMessage()));
                            onStreamClosed.completeExceptionally(new IOException("Upload failed: " + cause.getMessage(), cause));
                        } else {
                            LOGGER.info(response::toString);
                            LOGGER.fine(() -> String.format("Stream closed successfully. filePath=%s, size=%d bytes (PutObject)",
                                    filePath, size));
                            onStreamClosed.complete(null);
                        }
                    });
                } else {
                    // Empty stream - clean up without uploading
                    currentPart.release();
                    // An empty stream creates no object on S3 and still completes onStreamClosed
                    // normally.
                    currentPart = null;
                    LOGGER.info(() -> String.format("No data written to %s/%s - skipping upload", bucket, filePath));
                    onStreamClosed.complete(null);
                }
            }
        });
    }

    private void assertOpen() {
        // Relies on the epoch's termination rather than isOpen, so writes are refused once close
        // or abort has terminated it.
        if (uploadEpoch.isTerminated()) {
            throw new IllegalStateException("AsyncS3OutputStream is closed");
        }
    }
}
