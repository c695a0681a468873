/*
 * Holds extract options given as name/text pairs and turns each into a typed value on demand. The
 * constructor rejects names outside the fixed OPTIONS set and stores the rest under upper-case
 * names. Each getter parses its raw text through one of the helpers (text, escaped, character,
 * bool, number, integer, choice), which return the getter's default when the option is absent and
 * throw ParseException when the text doesn't parse. Nothing is cached, so a bad value surfaces
 * only when its getter is called. Metrics are the only mutable state.
 */
package com.dravator.cli.extract;

import com.dravator.cli.ParseException;
import com.dravator.metrics.PerfCounter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntUnaryOperator;

import dravator.shaded.org.apache.commons.lang3.StringEscapeUtils;

/**
 * The options of an extract, given by name as text. Each getter parses its option when called,
 * with the default it names, and throws ParseException on a value that doesn't parse.
 */
public class ExtractConfiguration {

    public enum LocationType { LOCAL, S3 }

    public enum FileType { DELIMITED, PARQUET }

    public enum PartitionMode { NONE, KEY, RANGE }

    /** What to do when files of the extract's name (or a _SUCCESS marker) already exist. */
    public enum FilePrefixExists { FAIL, OVERWRITE }

    public enum Compression { NONE, GZIP, BZIP2, XZ }

    public enum ParquetCompression { NONE, GZIP, SNAPPY, ZSTD }

    public enum HeaderMode { NONE, FIRST_FILE, ALL_FILES }

    /** How binary values are written in delimited files. */
    public enum BinaryFormat { HEX, BASE64 }

    /**
     * Every option name the constructor accepts, in upper case; the getters look options up by
     * these same names.
     */
    private static final Set<String> OPTIONS = new HashSet<>(Arrays.asList("LOCATION_TYPE", "FILE_TYPE",
            "FILE_PREFIX", "FILE_PREFIX_EXISTS", "FILE_EXTENSION", "PARTITION_MODE", "PARTITION_COLUMNS",
            "NUM_FETCH_QUERIES", "FIELD_DELIMITER", "RECORD_DELIMITER", "FIELD_OPTIONALLY_ENCLOSED_BY", "ESCAPE",
            "QUOTE_ALL_FIELDS", "ESCAPE_UNQUOTED_VALUES", "INPUT_ESCAPED", "NULL_FORMAT", "ENCODING",
            "BINARY_FORMAT", "TRANSLATE_CHARACTERS", "TRIM_TRAILING_ZEROS", "QUOTE_ARRAY_VARCHARS", "HEADER_MODE",
            "MAX_ROWS_PER_FILE", "TARGET_FILE_SIZE_MB", "COMPRESSION", "COMPRESSION_LEVEL", "COMPRESSION_BLOCK_SIZE",
            "NUM_COMPRESSION_THREADS", "PARQUET_COMPRESSION", "PARQUET_TYPE_MAPPING", "PARQUET_ROW_GROUP_SIZE_BYTES",
            "PARQUET_DICTIONARY_PAGE_SIZE", "SUCCESS_MARKER", "VERBOSE", "THREADING_MODEL", "BUCKET", "REGION",
            "ENDPOINT", "PATH_STYLE_ACCESS", "AWS_KEY_ID", "AWS_KEY_SECRET", "S3_UPLOAD_PART_SIZE",
            "S3_UPLOAD_PART_PARALLELISM"));

    private final Map<String, String> options = new HashMap<>();
    /**
     * Volatile so that metrics set by one thread are seen by the threads that read them.
     */
    private volatile Optional<ExtractMetrics> metrics = Optional.empty();

    /** Option names are case-insensitive; an unknown name is a ParseException. */
    public ExtractConfiguration(Map<String, String> options) {
        for (Map.Entry<String, String> option : options.entrySet()) {
            // Locale.ROOT keeps upper-casing independent of the default locale. Names differing
            // only in case map to one key, and the later entry in the given map's iteration order
            // wins.
            String name = option.getKey().toUpperCase(Locale.ROOT);
            if (!OPTIONS.contains(name)) {
                throw new ParseException("Unknown extract option " + option.getKey());
            }
            this.options.put(name, option.getValue());
        }
    }

    /**
     * Raw text as given, with no unescaping or trimming.
     */
    private String text(String name, String defaultValue) {
        return options.getOrDefault(name, defaultValue);
    }

    /** Text with Java escapes such as \t and \n turned into their characters. */
    private String escaped(String name, String defaultValue) {
        String value = options.get(name);
        // unescapeJava turns a typed backslash escape into its character, so the text \t becomes a
        // tab and \\ a single backslash. The default is returned without unescaping.
        return value == null ? defaultValue : StringEscapeUtils.unescapeJava(value);
    }

    private char character(String name, char defaultValue) {
        // The default goes through the same length check. The check runs after unescaping, so \t
        // counts as one character.
        String value = escaped(name, String.valueOf(defaultValue));
        if (value.length() != 1) {
            throw new ParseException(String.format("%s must be one character, not '%s'", name, value));
        }
        return value.charAt(0);
    }

    private boolean bool(String name, boolean defaultValue) {
        String value = options.get(name);
        if (value == null) {
            return defaultValue;
        }
        // Only true or false, in any case, are accepted; yes, 1 or an empty value throw.
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            return Boolean.parseBoolean(value);
        }
        throw new ParseException(String.format("%s must be TRUE or FALSE, not '%s'", name, value));
    }

    private Long number(String name, Long defaultValue, long min, long max) {
        String value = options.get(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Surrounding spaces are ignored and min and max are inclusive. An unparsable value
            // and an out-of-range one give the same message, so COMPRESSION_LEVEL=12 fails against
            // 0 to 9.
            long parsed = Long.parseLong(value.trim());
            if (parsed >= min && parsed <= max) {
                return parsed;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new ParseException(String.format("%s must be a whole number from %d to %d, not '%s'", name, min, max, value));
    }

    private int integer(String name, int defaultValue, int min) {
        // The upper bound of Integer.MAX_VALUE makes intValue lossless.
        return number(name, (long) defaultValue, min, Integer.MAX_VALUE).intValue();
    }

    private <E extends Enum<E>> E choice(String name, Class<E> type, E defaultValue) {
        String value = options.get(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Matching ignores case and surrounding spaces, so " gzip " selects GZIP. On failure
            // the message lists the allowed constants.
            return Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new ParseException(String.format("%s must be one of %s, not '%s'", name,
                    Arrays.toString(type.getEnumConstants()), value), e);
        }
    }

    public LocationType getLocationType() {
        return choice("LOCATION_TYPE", LocationType.class, LocationType.LOCAL);
    }

    public FileType getFileType() {
        return choice("FILE_TYPE", FileType.class, FileType.DELIMITED);
    }

    public String getFilePrefix() {
        String prefix = options.get("FILE_PREFIX");
        // An empty FILE_PREFIX counts as missing; there is no default.
        if (prefix == null || prefix.isEmpty()) {
            throw new ParseException("FILE_PREFIX is required");
        }
        return prefix;
    }

    public FilePrefixExists getFilePrefixExists() {
        return choice("FILE_PREFIX_EXISTS", FilePrefixExists.class, FilePrefixExists.FAIL);
    }

    public String getFileExtension() {
        return text("FILE_EXTENSION", ".csv");
    }

    public PartitionMode getPartitionMode() {
        return choice("PARTITION_MODE", PartitionMode.class, PartitionMode.NONE);
    }

    public String getPartitionColumns() {
        // Null when not given, unlike the text getters, which return a default.
        return options.get("PARTITION_COLUMNS");
    }

    public int getNumFetchQueries() {
        return integer("NUM_FETCH_QUERIES", 4, 1);
    }

    public String getFieldDelimiter() {
        // Text, not a char, so the delimiter may be longer than one character after unescaping.
        return escaped("FIELD_DELIMITER", ",");
    }

    public String getRecordDelimiter() {
        return escaped("RECORD_DELIMITER", "\n");
    }

    public char getFieldOptionallyEnclosedBy() {
        return character("FIELD_OPTIONALLY_ENCLOSED_BY", '"');
    }

    public char getEscape() {
        return character("ESCAPE", '"');
    }

    public boolean getQuoteAllFields() {
        return bool("QUOTE_ALL_FIELDS", false);
    }

    public boolean getEscapeUnquotedValues() {
        return bool("ESCAPE_UNQUOTED_VALUES", false);
    }

    public boolean getInputEscaped() {
        return bool("INPUT_ESCAPED", false);
    }

    public String getNullFormat() {
        return text("NULL_FORMAT", "");
    }

    public String getEncoding() {
        return text("ENCODING", "UTF-8");
    }

    public BinaryFormat getBinaryFormat() {
        return choice("BINARY_FORMAT", BinaryFormat.class, BinaryFormat.HEX);
    }

    /**
     * TRANSLATE_CHARACTERS holds pairs of characters, each mapping its first to its second:
     * "|,\t " turns '|' into ',' and a tab into a space.
     */
    public Optional<IntUnaryOperator> getTranslateCharactersConfig() {
        String pairs = escaped("TRANSLATE_CHARACTERS", "");
        // Counts code points, not chars, so a character outside the Basic Multilingual Plane
        // counts as one member of a pair. After unescaping, "|,\t " is four code points and two
        // pairs, while "abc" has three and throws.
        int[] codePoints = pairs.codePoints().toArray();
        if (codePoints.length % 2 != 0) {
            throw new ParseException("TRANSLATE_CHARACTERS must hold pairs of characters, not '" + pairs + "'");
        }
        if (codePoints.length == 0) {
            return Optional.empty();
        }
        Map<Integer, Integer> translation = new HashMap<>();
        for (int i = 0; i < codePoints.length; i += 2) {
            // When a source character appears in more than one pair, the later pair wins.
            translation.put(codePoints[i], codePoints[i + 1]);
        }
        // A character without a pair maps to itself.
        return Optional.of(cp -> translation.getOrDefault(cp, cp));
    }

    public boolean getTrimTrailingZeros() {
        return bool("TRIM_TRAILING_ZEROS", false);
    }

    public boolean getQuoteArrayVarchars() {
        return bool("QUOTE_ARRAY_VARCHARS", false);
    }

    public HeaderMode getHeaderMode() {
        return choice("HEADER_MODE", HeaderMode.class, HeaderMode.NONE);
    }

    /** No limit when not given. */
    public Integer getMaxRowsPerFile() {
        Long rows = number("MAX_ROWS_PER_FILE", null, 1, Integer.MAX_VALUE);
        // The range is 1 to Integer.MAX_VALUE, so the narrowing is lossless; null means no limit.
        return rows == null ? null : rows.intValue();
    }

    /** No limit when not given. */
    public Long getTargetFileSizeMb() {
        // The maximum keeps the size in bytes, the value times 1024*1024, within a long.
        return number("TARGET_FILE_SIZE_MB", null, 1, Long.MAX_VALUE / (1024 * 1024));
    }

    public Compression getCompression() {
        return choice("COMPRESSION", Compression.class, Compression.NONE);
    }

    public int getCompressionLevel() {
        return number("COMPRESSION_LEVEL", 6L, 0, 9).intValue();
    }

    public int getCompressionBlockSize() {
        return integer("COMPRESSION_BLOCK_SIZE", 512 * 1024, 1);
    }

    public int getNumCompressionThreads() {
        // Defaults to the processor count the JVM reports at the time of each call.
        return integer("NUM_COMPRESSION_THREADS", Runtime.getRuntime().availableProcessors(), 1);
    }

    public ParquetCompression getParquetCompression() {
        return choice("PARQUET_COMPRESSION", ParquetCompression.class, ParquetCompression.NONE);
    }

    /** "column:TYPE,..." with Avro type names; empty when not given. */
    public String getParquetTypeMapping() {
        return text("PARQUET_TYPE_MAPPING", "");
    }

    public int getParquetRowGroupSizeBytes() {
        return integer("PARQUET_ROW_GROUP_SIZE_BYTES", 128 * 1024 * 1024, 1);
    }

    public int getParquetDictionaryPageSize() {
        return integer("PARQUET_DICTIONARY_PAGE_SIZE", 1024 * 1024, 1);
    }

    public boolean getSuccessMarker() {
        return bool("SUCCESS_MARKER", false);
    }

    public boolean getVerbose() {
        return bool("VERBOSE", false);
    }

    public PerfCounter.ThreadingModel getThreadingModel() {
        return choice("THREADING_MODEL", PerfCounter.ThreadingModel.class, PerfCounter.ThreadingModel.MULTI_THREADED);
    }

    public String getBucket() {
        return text("BUCKET", "");
    }

    public String getRegion() {
        return text("REGION", "us-east-1");
    }

    public String getEndpoint() {
        return text("ENDPOINT", "https://s3." + getRegion() + ".amazonaws.com");
    }

    public boolean getPathStyleAccess() {
        return bool("PATH_STYLE_ACCESS", false);
    }

    /** Empty when not given, which leaves the credentials to the SDK's default chain. */
    public String getAwsKeyId() {
        return text("AWS_KEY_ID", "");
    }

    public String getAwsKeySecret() {
        return text("AWS_KEY_SECRET", "");
    }

    public int getS3UploadPartSize() {
        // Defaults to AsyncS3OutputStream's buffer size.
        return integer("S3_UPLOAD_PART_SIZE", AsyncS3OutputStream.DEFAULT_BUFFER_SIZE, 1);
    }

    /** 1 uploads each file with the blocking stream; more uploads that many parts at once. */
    public int getS3UploadPartParallelism() {
        return integer("S3_UPLOAD_PART_PARALLELISM", 1, 1);
    }

    public Optional<ExtractMetrics> getMetrics() {
        return metrics;
    }

    public void setMetrics(Optional<ExtractMetrics> metrics) {
        this.metrics = metrics;
    }
}
