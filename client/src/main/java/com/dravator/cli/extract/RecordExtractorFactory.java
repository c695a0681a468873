/*
 * Builds per-file output writers for an extract job, either delimited text (CSV or TSV) or
 * Parquet, aimed at a local path or an S3 bucket. For delimited output, createDelimitedWriter
 * stacks streams in a fixed order: base sink, compressed-byte counter, optional compressor,
 * optional uncompressed-byte counter, character encoder, then a row formatter. For Parquet,
 * createParquetWriter hands the Parquet library an OutputFile; on S3 that file buffers to a local
 * temp file and uploads it when closed. Each writer comes back in a handle that carries its file
 * index and byte count, plus close or abort hooks for S3 uploads. One S3AsyncClient given at
 * construction is shared by every async upload this factory starts.
 */
package com.dravator.cli.extract;

import com.dravator.annotations.SuppressFBWarnings;
import com.dravator.cli.extract.ExtractConfiguration.LocationType;
import com.dravator.cli.extract.ExtractMetrics.ByteTrackingOutputStream;
import com.dravator.cli.extract.writer.CustomTsvWriter;
import com.dravator.util.CompletableFutures;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.logging.Level;
import java.util.logging.Logger;

import dravator.shaded.com.linkedin.migz.MiGzOutputStream;
import dravator.shaded.com.univocity.parsers.common.AbstractWriter;
import dravator.shaded.com.univocity.parsers.csv.CsvFormat;
import dravator.shaded.com.univocity.parsers.csv.CsvWriter;
import dravator.shaded.com.univocity.parsers.csv.CsvWriterSettings;
import dravator.shaded.com.univocity.parsers.tsv.TsvFormat;
import dravator.shaded.com.univocity.parsers.tsv.TsvWriterSettings;
import dravator.shaded.org.apache.avro.Schema;
import dravator.shaded.org.apache.avro.generic.GenericRecord;
import dravator.shaded.org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import dravator.shaded.org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;
import dravator.shaded.software.amazon.awssdk.auth.credentials.AnonymousCredentialsProvider;
import dravator.shaded.software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import dravator.shaded.software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import dravator.shaded.software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import dravator.shaded.software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import dravator.shaded.software.amazon.awssdk.core.exception.SdkClientException;
import dravator.shaded.software.amazon.awssdk.regions.Region;
import dravator.shaded.software.amazon.awssdk.services.s3.S3AsyncClient;
import dravator.shaded.software.amazon.awssdk.services.s3.S3Client;
import dravator.shaded.software.amazon.awssdk.services.s3.S3Configuration;

import org.apache.parquet.avro.AvroParquetWriter;
import org.apache.parquet.avro.AvroWriteSupport;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.io.OutputFile;
import org.apache.parquet.io.PositionOutputStream;

/**
 * Holds the extract configuration and the shared async S3 client; every file it creates is named
 * through resolveFileName from a caller-supplied index.
 */
public class RecordExtractorFactory {

    /**
     * Logs under the "com.dravator.jdbc" category rather than this package's name, so its level
     * follows that category's settings.
     */
    private static final Logger LOGGER = Logger.getLogger("com.dravator.jdbc");
    private ExtractConfiguration extractConfig;
    /**
     * Shared by all async delimited uploads and all Parquet temp-file uploads; the synchronous S3
     * path builds its own client per file instead.
     */
    private final S3AsyncClient s3AsyncClient;

    /**
     * Common result of both create methods: the caller's file index, the compressed-byte counter,
     * and, for async S3 delimited output only, a close future and the stream that can be aborted.
     */
    public static class WriterHandle {

        private final int index;
        /**
         * Present only when the delimited sink is an AsyncS3OutputStream; callers can wait on it
         * to learn when that upload finished.
         */
        private final Optional<CompletionStage<Void>> onStreamClosed;
        /**
         * Protected so ParquetWriterHandle.fastClose can close the raw stream directly.
         */
        protected final ByteTrackingOutputStream btos;
        private final Optional<AsyncS3OutputStream> asyncS3Stream;

        /**
         * Null onStreamClosed or asyncS3Stream becomes an empty Optional, so sync handles report
         * no close future and abortIfAsync does nothing.
         */
        private WriterHandle(final int index, final ByteTrackingOutputStream btos,
                final CompletionStage<Void> onStreamClosed, final AsyncS3OutputStream asyncS3Stream) {
            this.index = index;
            this.btos = btos;
            this.onStreamClosed = Optional.ofNullable(onStreamClosed);
            this.asyncS3Stream = Optional.ofNullable(asyncS3Stream);
        }

        public int getIndex() {
            return index;
        }

        public Optional<CompletionStage<Void>> onStreamClosed() {
            return onStreamClosed;
        }

        /**
         * Reads the counter sitting just above the base sink, so for compressed output this is the
         * size after compression.
         */
        public long getBytesWritten() {
            return btos.getBytesWritten();
        }

        /**
         * Abandons an in-flight async S3 upload; a no-op for local files, synchronous S3 streams
         * and Parquet handles.
         */
        public void abortIfAsync() {
            asyncS3Stream.ifPresent(AsyncS3OutputStream::abort);
        }
    }

    /**
     * Pairs the row formatter with the character Writer beneath it; sync and async factories
     * differ only in whether an S3 close future and abortable stream are stored.
     */
    public static class DelimitedWriterHandle extends WriterHandle {

        private final AbstractWriter<?> writer;
        /**
         * The encoded Writer the formatter wraps, exposed so text can be written without the
         * formatter's quoting or escaping.
         */
        private final Writer unformattedSink;

        public static DelimitedWriterHandle sync(final int index, AbstractWriter<?> writer, final Writer unformattedSink,
                final ByteTrackingOutputStream btos) {
            return new DelimitedWriterHandle(index, writer, unformattedSink, btos, null, null);
        }

        /**
         * Used only when the sink is an AsyncS3OutputStream; closeHandle is that stream's
         * onStreamClosed future.
         */
        public static DelimitedWriterHandle async(final int index, AbstractWriter<?> writer,
                final Writer unformattedSink, final ByteTrackingOutputStream btos, CompletionStage<Void> onStreamClosed,
                AsyncS3OutputStream asyncS3Stream) {
            return new DelimitedWriterHandle(index, writer, unformattedSink, btos, onStreamClosed, asyncS3Stream);
        }

        private DelimitedWriterHandle(final int index, AbstractWriter<?> writer, final Writer unformattedSink,
                final ByteTrackingOutputStream btos, CompletionStage<Void> onStreamClosed,
                AsyncS3OutputStream asyncS3Stream) {
            super(index, btos, onStreamClosed, asyncS3Stream);
            this.writer = writer;
            this.unformattedSink = unformattedSink;
        }

        public AbstractWriter<?> getWriter() {
            return this.writer;
        }

        public Writer getUnformattedSink() {
            return unformattedSink;
        }
    }

    /**
     * Never async: Parquet S3 uploads happen synchronously inside the temp-file stream's close, so
     * no close future or abortable stream is stored.
     */
    public static class ParquetWriterHandle extends WriterHandle {

        private final ParquetWriter<GenericRecord> parquetWriter;
        /**
         * Kept so fastClose can tell an S3 temp-file target from a local one.
         */
        private final OutputFile outputFile;

        public ParquetWriterHandle(final int index, final ParquetWriter<GenericRecord> parquetWriter,
                final ByteTrackingOutputStream btos, final OutputFile outputFile) {
            super(index, btos, null, null);
            this.parquetWriter = parquetWriter;
            this.outputFile = outputFile;
        }

        public ParquetWriter<GenericRecord> getWriter() {
            return this.parquetWriter;
        }

        /**
         * Shuts the output down without closing the ParquetWriter, so anything it still holds is
         * dropped rather than flushed.
         */
        public void fastClose() {
            // For S3 this closes and deletes the temp file, so nothing is uploaded; if the stream
            // was never created it does nothing.
            if (outputFile instanceof TwoPhaseS3OutputFile) {
                TwoPhaseS3OutputFile s3File = (TwoPhaseS3OutputFile) outputFile;
                s3File.cleanupTempFile();
            } else {
                // For a local file only the byte-tracking stream is closed; a close failure is
                // logged, not thrown, so teardown continues.
                try {
                    if (btos != null) {
                        btos.close();
                    }
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, "Failed to close file stream", e);
                }
            }
        }

    }

    /**
     * Package-private; the configuration and client are reused for every writer this instance
     * creates.
     */
    RecordExtractorFactory(ExtractConfiguration config, S3AsyncClient s3AsyncClient) {
        extractConfig = config;
        this.s3AsyncClient = s3AsyncClient;
    }

    /**
     * Opens one delimited output file and returns a handle. S3 with upload part parallelism above
     * 1 uses an AsyncS3OutputStream on the shared client; parallelism of 1 or less uses a blocking
     * S3OutputStream; otherwise a FileOutputStream. The stream chain is built bottom-up, so each
     * step wraps the one before it and the last wrapper is what the formatter writes to. The
     * returned handle owns every stream opened here and is responsible for closing them.
     */
    @SuppressFBWarnings(value = "OBL_UNSATISFIED_OBLIGATION_EXCEPTION_EDGE", justification = "The stream is intentionally closed outside of this scope")
    DelimitedWriterHandle createDelimitedWriter(final int fileIndex, String subDirectory, String baseFilePrefix) throws IOException {
        // For LOCAL with prefix "/dev/null" this name is "/dev/null", so FileOutputStream below
        // discards all output.
        String fileName = resolveFileName(subDirectory, baseFilePrefix, extractConfig, fileIndex);
        OutputStream outputStream = null;
        Optional<CompletionStage<Void>> sinkCloseHandle = Optional.empty();
        AsyncS3OutputStream asyncS3Stream = null;
        if (extractConfig.getLocationType() == LocationType.S3) {
            // The async stream's close future is captured here; its presence later decides whether
            // an async or sync handle is returned.
            if (extractConfig.getS3UploadPartParallelism() > 1) {
                asyncS3Stream = makeAsyncS3OutputStream(s3AsyncClient, fileName, extractConfig);
                sinkCloseHandle = Optional.of(asyncS3Stream.onStreamClosed());
                outputStream = asyncS3Stream;
            } else {
                outputStream = makeS3OutputStream(fileName, extractConfig);
            }
        } else {
            outputStream = new FileOutputStream(fileName);
        }

        // Always wrap with a ByteTrackingOutputStream for accurate byte tracking
        final OutputStream compressedSink = outputStream;
        // Whatever the metrics wrapper returns must be a ByteTrackingOutputStream, or the cast
        // below throws ClassCastException.
        outputStream = extractConfig.getMetrics().map(m -> m.wrapCompressedStream(compressedSink))
                .orElse(new ByteTrackingOutputStream(null, compressedSink));

        // Kept separately because outputStream is rewrapped below, and the handle needs this
        // counter for getBytesWritten.
        final ByteTrackingOutputStream btos = (ByteTrackingOutputStream) outputStream;

        // MiGz compresses blocks on the configured number of threads; the level is set after
        // construction because the constructor takes only threads and block size.
        if (extractConfig.getCompression() == ExtractConfiguration.Compression.GZIP) {
            MiGzOutputStream migz = new MiGzOutputStream(outputStream, extractConfig.getNumCompressionThreads(),
                    extractConfig.getCompressionBlockSize());
            migz.setCompressionLevel(extractConfig.getCompressionLevel());
            outputStream = migz;
        } else if (extractConfig.getCompression() == ExtractConfiguration.Compression.BZIP2) {
            // Maps a byte block size to the 1..9 scale of the bzip2 stream, in units of 100000
            // bytes: 50000 gives 1, 350000 gives 350000 / 100000 = 3 by integer division, and
            // 900000 or more stays at 9.
            int compressionBlockSize = 9;
            if (extractConfig.getCompressionBlockSize() <= 100000) {
                compressionBlockSize = 1;
            } else if (extractConfig.getCompressionBlockSize() < 900000) {
                compressionBlockSize = extractConfig.getCompressionBlockSize() / 100000;
            }

            BZip2CompressorOutputStream bz2 = new BZip2CompressorOutputStream(outputStream, compressionBlockSize);
            outputStream = bz2;
        } else if (extractConfig.getCompression() == ExtractConfiguration.Compression.XZ) {
            // The compression level is passed straight through as the XZ preset; any compression
            // value other than GZIP, BZIP2 or XZ leaves the stream uncompressed.
            XZCompressorOutputStream xz = new XZCompressorOutputStream(outputStream, extractConfig.getCompressionLevel());
            outputStream = xz;
        }

        // This wrapper is applied after the compressor, so it sees bytes before compression.
        // Swapping the order with the wrap above would swap the two counts.
        final OutputStream uncompressedSink = outputStream;
        outputStream = extractConfig.getMetrics().map(m -> m.wrapUncompressedStream(uncompressedSink))
                .orElse(outputStream);

        // Characters are encoded here with the configured charset, above the compressor, so
        // counters and compressors see encoded bytes.
        Writer writer = new OutputStreamWriter(outputStream, extractConfig.getEncoding());
        // Buffering is added only for local files; S3 streams are left unbuffered at this layer.
        if (extractConfig.getLocationType() == LocationType.LOCAL) {
            writer = new BufferedWriter(writer);
        }

        final Writer sink = writer;
        // The formatter wraps the same Writer exposed as the unformatted sink, so both write into
        // one character stream.
        final AbstractWriter<?> finalWriter = formatWriter(writer, extractConfig);

        final AsyncS3OutputStream finalAsyncS3Stream = asyncS3Stream;
        return sinkCloseHandle
                .map(closeHandle -> DelimitedWriterHandle.async(fileIndex, finalWriter, sink, btos, closeHandle,
                        finalAsyncS3Stream))
                .orElseGet(() -> DelimitedWriterHandle.sync(fileIndex, finalWriter, sink, btos));
    }

    /**
     * Picks CSV only when the field delimiter is exactly ","; any other value, for example "|" or
     * a tab, goes to CustomTsvWriter, which receives the whole configuration. The record delimiter
     * becomes the line separator in both cases.
     */
    public static AbstractWriter<?> formatWriter(Writer writer, ExtractConfiguration extractConfig) {
        AbstractWriter<?> finalWriter;
        if (extractConfig.getFieldDelimiter().equals(",")) {
            CsvWriterSettings settings = new CsvWriterSettings();
            // These three switches control CSV quoting and escaping; the TSV branch does not set
            // them here.
            settings.setEscapeUnquotedValues(extractConfig.getEscapeUnquotedValues());
            settings.setInputEscaped(extractConfig.getInputEscaped());
            settings.setQuoteAllFields(extractConfig.getQuoteAllFields());

            CsvFormat format = settings.getFormat();
            format.setDelimiter(extractConfig.getFieldDelimiter());
            format.setLineSeparator(extractConfig.getRecordDelimiter());
            // The configured enclosing character becomes the quote, and the escape setting escapes
            // quotes inside quoted fields.
            format.setQuote(extractConfig.getFieldOptionallyEnclosedBy());
            format.setQuoteEscape(extractConfig.getEscape());
            finalWriter = new CsvWriter(writer, settings);
        } else {
            TsvWriterSettings settings = new TsvWriterSettings();
            TsvFormat format = settings.getFormat();
            format.setLineSeparator(extractConfig.getRecordDelimiter());
            finalWriter = new CustomTsvWriter(writer, settings, extractConfig);
        }
        return finalWriter;
    }

    /**
     * Creates a Parquet writer for the specified file.
     * 
     * For S3, we use a two-phase approach: write to temp file, then upload it.
     */
    ParquetWriterHandle createParquetWriter(final int fileIndex, String subDirectory, String baseFilePrefix, Schema schema) throws IOException {
        // Named by the same rule as delimited files, but always ending in ".parquet" with no
        // compression suffix.
        String fileName = resolveFileName(subDirectory, baseFilePrefix, extractConfig, fileIndex);

        OutputFile outputFile;
        AvroParquetWriter.Builder<GenericRecord> parquetWriterBuilder;

        // On S3 the Parquet bytes go to a temp file, and the upload runs only when the Parquet
        // writer closes its stream.
        if (extractConfig.getLocationType() == ExtractConfiguration.LocationType.S3) {
            // Two-phase S3 upload: write to temp file first, then upload
            try {
                outputFile = new TwoPhaseS3OutputFile(extractConfig.getBucket(), fileName, extractConfig, s3AsyncClient);
                parquetWriterBuilder = AvroParquetWriter.<GenericRecord>builder(outputFile)
                        .withSchema(schema)
                        .withRowGroupSize(extractConfig.getParquetRowGroupSizeBytes())
                        .withDictionaryPageSize(extractConfig.getParquetDictionaryPageSize());
            } catch (IllegalArgumentException ex) {
                // Only the message is carried into the IOException, so callers of this method see
                // a single checked failure type.
                throw new IOException(ex.getMessage());
            }
        } else {
            // Local file path
            final Path localPath = Paths.get(fileName);
            // Row group and dictionary page sizes are applied identically on both branches.
            outputFile = new LocalOutputFile(localPath);
            parquetWriterBuilder = AvroParquetWriter.<GenericRecord>builder(outputFile)
                    .withSchema(schema)
                    .withRowGroupSize(extractConfig.getParquetRowGroupSizeBytes())
                    .withDictionaryPageSize(extractConfig.getParquetDictionaryPageSize());
        }

        // Apply compression if specified
        if (extractConfig.getParquetCompression() == ExtractConfiguration.ParquetCompression.GZIP) {
            // Codecs are chosen inside the Parquet format; any setting other than GZIP, SNAPPY or
            // ZSTD leaves the builder's default codec.
            parquetWriterBuilder = parquetWriterBuilder.withCompressionCodec(CompressionCodecName.GZIP);
        } else if (extractConfig.getParquetCompression() == ExtractConfiguration.ParquetCompression.SNAPPY) {
            parquetWriterBuilder = parquetWriterBuilder.withCompressionCodec(CompressionCodecName.SNAPPY);
        } else if (extractConfig.getParquetCompression() == ExtractConfiguration.ParquetCompression.ZSTD) {
            parquetWriterBuilder = parquetWriterBuilder.withCompressionCodec(CompressionCodecName.ZSTD);
        }

        // The schema makes array elements nullable, which only the new list structure can write.
        parquetWriterBuilder = parquetWriterBuilder.config(AvroWriteSupport.WRITE_OLD_LIST_STRUCTURE, "false");

        // Building the writer is what makes the Parquet library call create or createOrOverwrite
        // on the OutputFile, so the byte trackers read below exist only after this line.
        ParquetWriter<GenericRecord> writer = parquetWriterBuilder.build();
        // Byte tracker of the underlying stream, used for the handle's byte count
        ByteTrackingOutputStream btos = (outputFile instanceof TwoPhaseS3OutputFile) 
                ? ((TwoPhaseS3OutputFile) outputFile).getBtos() 
                : ((LocalOutputFile) outputFile).getBtos();
        return new ParquetWriterHandle(fileIndex, writer, btos, outputFile);
    }

    /**
     * Builds "<subDirectory><baseFilePrefix>_<index><extension>" with no separator inserted, so
     * subDirectory must end in one if needed. Example: "out/", "part", index 3, extension ".csv"
     * and GZIP give "out/part_3.csv.gz"; the same inputs with file type PARQUET give
     * "out/part_3.parquet".
     */
    public static String resolveFileName(String subDirectory, String baseFilePrefix,
            ExtractConfiguration extractConfig, int fileIndex) {
        // This shortcut is taken only for LOCAL; on S3 a "/dev/null" prefix is used as an ordinary
        // key prefix.
        if (extractConfig.getLocationType() == LocationType.LOCAL
                && extractConfig.getFilePrefix().equals("/dev/null")) {
            LOGGER.info("Extracting to /dev/null");
            return "/dev/null";
        }
        final String newFileName = String.format("%s%s_%d%s", subDirectory, baseFilePrefix, fileIndex,
                extractConfig.getFileType() == ExtractConfiguration.FileType.PARQUET ? ".parquet"
                        : extractConfig.getFileExtension());

        // For Parquet files, compression is built into the format, not added as file extension
        if (extractConfig.getFileType() == ExtractConfiguration.FileType.PARQUET) {
            return newFileName;
        }

        // The suffix matches the compressor chosen in createDelimitedWriter, so names follow the
        // configured compression.
        switch (extractConfig.getCompression()) {
            case GZIP:
                return newFileName + ".gz";
            case BZIP2:
                return newFileName + ".bz2";
            case XZ:
                return newFileName + ".xz";
            default:
                return newFileName;
        }
    }

    /**
     * Builds a new synchronous S3Client for each file, retrying a failed request up to 3 times,
     * and returns a part-based upload stream on it.
     */
    private static OutputStream makeS3OutputStream(final String fileName, final ExtractConfiguration extractConfig)
            throws IOException {
        AwsCredentialsProvider credentialProvider = resolveCredentials(extractConfig);

        try {
            // Region.of and URI.create throw IllegalArgumentException on bad input, such as an
            // endpoint that is not a valid URI; that is rethrown below as IOException.
            final S3Client s3Client = S3Client.builder().region(Region.of(extractConfig.getRegion()))
                    .serviceConfiguration(S3Configuration.builder()
                            .pathStyleAccessEnabled(extractConfig.getPathStyleAccess()).build())
                    .endpointOverride(URI.create(extractConfig.getEndpoint())).credentialsProvider(credentialProvider)
                    .overrideConfiguration(o -> o.retryPolicy(b -> b.numRetries(3))).build();
            return new S3OutputStream(s3Client, extractConfig.getBucket(), fileName,
                    extractConfig.getS3UploadPartSize(), extractConfig.getMetrics());
        } catch (IllegalArgumentException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * Unlike the synchronous path, this reuses the caller's client and passes the part parallelism
     * so several parts can upload at once.
     */
    private static AsyncS3OutputStream makeAsyncS3OutputStream(final S3AsyncClient s3Client, final String fileName,
            final ExtractConfiguration extractConfig) throws IOException {
        try {
            return new AsyncS3OutputStream(s3Client, extractConfig.getBucket(), fileName,
                    extractConfig.getS3UploadPartSize(), extractConfig.getS3UploadPartParallelism(),
                    extractConfig.getMetrics());
        } catch (IllegalArgumentException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * A non-empty key ID selects static credentials built from that ID and secret.
     */
    public static AwsCredentialsProvider resolveCredentials(ExtractConfiguration extractConfig) {
        if (!extractConfig.getAwsKeyId().equals("")) {
            return StaticCredentialsProvider
                    .create(AwsBasicCredentials.create(extractConfig.getAwsKeyId(), extractConfig.getAwsKeySecret()));
        } else {
            // If building the default credentials chain throws SdkClientException, anonymous
            // access is used instead.
            try {
                return DefaultCredentialsProvider.create();
            } catch (SdkClientException ex) {
                return AnonymousCredentialsProvider.create();
            }
        }
    }

    /**
     * Parquet OutputFile for a local path that tracks bytes written.
     */
    private static final class LocalOutputFile implements OutputFile {
        private final Path path;
        /**
         * Set only by create, so getBtos returns null until the Parquet writer has opened the
         * file.
         */
        private ByteTrackingOutputStream btos;

        LocalOutputFile(final Path path) {
            this.path = path;
        }

        @Override
        public PositionOutputStream create(final long blockSizeHint) throws IOException {
            // TRUNCATE_EXISTING starts the file at length zero, matching the position counter
            // starting at 0.
            OutputStream os = Files.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            btos = new ByteTrackingOutputStream(null, os);
            return new LocalPositionOutputStream(btos);
        }

        ByteTrackingOutputStream getBtos() {
            return btos;
        }

        /**
         * create already truncates an existing file, so overwrite needs no separate handling.
         */
        @Override
        public PositionOutputStream createOrOverwrite(final long blockSizeHint) throws IOException {
            return create(blockSizeHint);
        }

        /**
         * With block sizes unsupported, the Parquet writer does not use defaultBlockSize.
         */
        @Override
        public boolean supportsBlockSize() {
            return false;
        }

        @Override
        public long defaultBlockSize() {
            return 0;
        }
    }

    /**
     * PositionOutputStream implementation for Parquet local file I/O.
     */
    private static final class LocalPositionOutputStream extends PositionOutputStream {
        /**
         * The byte-tracking stream from LocalOutputFile.create, so bytes written here also reach
         * the handle's count.
         */
        private final OutputStream delegate;
        /**
         * Bytes written so far; Parquet reads it through getPos to record offsets, so it must
         * match the file length.
         */
        private long position = 0;

        LocalPositionOutputStream(final OutputStream delegate) {
            this.delegate = delegate;
        }

        @Override
        public long getPos() {
            return position;
        }

        @Override
        public void write(final int b) throws IOException {
            delegate.write(b);
            // Advanced only after the delegate write returns, so a failed write leaves the
            // position unchanged.
            position++;
        }

        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException {
            delegate.write(b, off, len);
            position += len;
        }

        @Override
        public void flush() throws IOException {
            delegate.flush();
        }

        @Override
        public void close() throws IOException {
            delegate.close();
        }
    }

    /**
     * Two-phase S3 upload: buffers Parquet output to a temporary local file,
     * then uploads the entire file to S3 on close.
     */
    private static final class TwoPhaseS3OutputFile implements OutputFile {
        private final String bucket;
        private final String key;
        private final ExtractConfiguration extractConfig;
        private final S3AsyncClient s3AsyncClient;
        /**
         * Replaced on every create call; cleanupTempFile and getBtos act on the latest stream
         * only.
         */
        private TwoPhaseS3PositionOutputStream stream;

        TwoPhaseS3OutputFile(final String bucket, final String key, final ExtractConfiguration extractConfig, 
                final S3AsyncClient s3AsyncClient) {
            this.bucket = bucket;
            this.key = key;
            this.extractConfig = extractConfig;
            this.s3AsyncClient = s3AsyncClient;
        }

        @Override
        public PositionOutputStream create(final long blockSizeHint) throws IOException {
            // Each call makes a new temp file, so createOrOverwrite also starts with an empty
            // buffer.
            stream = new TwoPhaseS3PositionOutputStream(bucket, key, extractConfig, s3AsyncClient);
            return stream;
        }

        /**
         * Valid only after create; stream is null before that.
         */
        ByteTrackingOutputStream getBtos() {
            return stream.getBtos();
        }

        /**
         * Null-guarded so fastClose before the Parquet writer opened a stream does nothing.
         */
        void cleanupTempFile() {
            if (stream != null) {
                stream.cleanupTempFile();
            }
        }

        @Override
        public PositionOutputStream createOrOverwrite(final long blockSizeHint) throws IOException {
            return create(blockSizeHint);
        }

        @Override
        public boolean supportsBlockSize() {
            return false;
        }

        @Override
        public long defaultBlockSize() {
            return 0;
        }
    }

    /**
     * Two-phase S3 position output stream: writes to a temp file, then uploads to S3 on close.
     */
    private static final class TwoPhaseS3PositionOutputStream extends PositionOutputStream {
        /**
         * Bucket and key name the S3 target; the key is the resolved file name.
         */
        private final String bucket;
        private final String key;
        private final Path tempFile;
        private final ByteTrackingOutputStream btos;
        private final ExtractConfiguration extractConfig;
        private final S3AsyncClient s3AsyncClient;
        /**
         * Counts bytes written through this stream, which equals the temp file length because the
         * file is opened with truncation.
         */
        private long position = 0;

        TwoPhaseS3PositionOutputStream(final String bucket, final String key, final ExtractConfiguration extractConfig,
                final S3AsyncClient s3AsyncClient) throws IOException {
            this.bucket = bucket;
            this.key = key;
            this.extractConfig = extractConfig;
            this.s3AsyncClient = s3AsyncClient;
            
            // Create temp file for buffering
            this.tempFile = Files.createTempFile("parquet-s3-", ".tmp");
            // The temp file already exists at this point, so a failure opening it must delete it
            // before rethrowing.
            try {
                OutputStream fileStream = Files.newOutputStream(tempFile, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                this.btos = new ByteTrackingOutputStream(null, fileStream);
            } catch (IOException e) {
                // Clean up temp file if stream creation fails
                try {
                    // A delete failure is attached to the original exception as suppressed, so the
                    // open error stays the primary cause.
                    Files.deleteIfExists(tempFile);
                } catch (IOException deleteEx) {
                    // Add as suppressed exception
                    e.addSuppressed(deleteEx);
                }
                throw e;
            }
            
            // The supplier form skips building the message when INFO logging is disabled.
            LOGGER.info(() -> String.format("Created temporary file for Parquet S3 upload: %s -> %s/%s", tempFile, bucket, key));
        }

        ByteTrackingOutputStream getBtos() {
            return btos;
        }

        /**
         * Closes the stream and deletes the file as two separate steps, so a failed close still
         * lets deletion run; both failures are logged, not thrown.
         */
        void cleanupTempFile() {
            try {
                if (btos != null) {
                    btos.close();
                }
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Failed to close temp file stream", e);
            }
            
            // Delete temp file, logging any I/O errors
            try {
                Files.deleteIfExists(tempFile);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Failed to delete temp file: " + tempFile, e);
            }
        }

        @Override
        public long getPos() {
            return position;
        }

        @Override
        public void write(final int b) throws IOException {
            // Writes go only to the local temp file; nothing reaches S3 until close.
            btos.write(b);
            position++;
        }

        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException {
            btos.write(b, off, len);
            position += len;
        }

        @Override
        public void flush() throws IOException {
            btos.flush();
        }

        @Override
        public void close() throws IOException {
            // Closing the temp stream first ensures every byte is on disk before the file is read
            // back for upload.
            try {
                // Close the temp file stream
                btos.close();

                // Check if the thread has been interrupted before starting S3 upload
                if (Thread.currentThread().isInterrupted()) {
                    // isInterrupted does not clear the flag, so the caller still sees the
                    // interrupt; the finally block still deletes the temp file.
                    LOGGER.info(() -> String.format("Skipping S3 upload for %s/%s due to interruption", bucket, key));
                    return;
                }

                // Upload the complete file to S3
                final long fileSize = Files.size(tempFile);
                // fileSize is captured for the log message only; the copy loop reads until end of
                // stream.
                LOGGER.info(() -> String.format("Starting temp file S3 upload for %s/%s, size=%d bytes", bucket, key, fileSize));

                // Each upload gets its own AsyncS3OutputStream on the shared client, with the same
                // part size and parallelism as delimited async uploads.
                try (AsyncS3OutputStream s3Stream = makeAsyncS3OutputStream(s3AsyncClient, key, extractConfig);
                     InputStream tempInput = Files.newInputStream(tempFile)) {
                    
                    // The buffer holds one upload part; read may return fewer bytes, so only
                    // bytesRead are forwarded.
                    final byte[] buffer = new byte[extractConfig.getS3UploadPartSize()];
                    int bytesRead;
                    while ((bytesRead = tempInput.read(buffer)) != -1) {
                        // Check for interruption during upload
                        if (Thread.currentThread().isInterrupted()) {
                            LOGGER.info(() -> String.format("Aborting S3 upload for %s/%s due to interruption", bucket, key));
                            // The upload is aborted instead of closed, so the interrupted object
                            // is not completed.
                            s3Stream.abort();
                            return;
                        }
                        s3Stream.write(buffer, 0, bytesRead);
                    }
                    // The stream is closed before waiting, so the wait below covers the whole
                    // upload.
                    s3Stream.close();

                    try {
                        // Blocks until the upload's close future completes; a SQLException from
                        // that wait is rewrapped as IOException.
                        CompletableFutures.blockingGet(s3Stream.onStreamClosed().toCompletableFuture());
                    } catch (SQLException e) {
                        throw new IOException("S3 upload failed: " + e.getMessage(), e);
                    }
                }
                
                LOGGER.info(() -> String.format("Completed temp file S3 upload for %s/%s", bucket, key));

            } catch (Exception e) {
                // Any failure is logged at SEVERE; IOExceptions are rethrown unchanged and all
                // other exceptions are wrapped, so callers see only IOException. The finally block
                // deletes the temp file on success, interruption or failure.
                LOGGER.log(Level.SEVERE, String.format("Failed to upload temp file %s/%s", bucket, key), e);
                if (e instanceof IOException) {
                    throw (IOException) e;
                } else {
                    throw new IOException("Temp file S3 upload failed: " + e.getMessage(), e);
                }
            } finally {
                // Always clean up the temp file
                cleanupTempFile();
            }
        }
    }
}
