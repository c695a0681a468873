package com.dravator.util;

import com.dravator.jdbc.DataEndMarker;
import com.dravator.jdbc.XGArray;
import com.dravator.jdbc.XGTuple;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import dravator.shaded.org.apache.avro.LogicalTypes;
import dravator.shaded.org.apache.avro.Schema;
import dravator.shaded.org.apache.avro.SchemaBuilder;
import dravator.shaded.org.apache.avro.generic.GenericData;
import dravator.shaded.org.apache.avro.util.Utf8;

/**
 * A RowTransformer that converts data coming from the server - following the Dravator internal types - and converts that
 * data into Avro specific types that will be written to Parquet.
 */
public class ParquetRowTransformer implements RowTransformer {

    final Schema schema;
    final ResultSetMetaData metadata;
    // Pre-normalized column types for faster lookup during transform()
    private final String[] normalizedColumnTypes;
    // Pre-cached field schemas from the Avro schema for faster lookup during transform()
    private final Schema[] fieldSchemas;

    /**
     * A slightly wrapped GenericData.Record to detect Data End Markers more easily.
     */
    public class DravatorParquetRow extends GenericData.Record implements Row {

        /**
         * Marker rows carry no column values; fold and the isLeft/isRight checks depend on this
         * flag alone.
         */
        private final boolean isDEM;

        private DravatorParquetRow(Schema schema, boolean isDEM) {
            super(schema);
            this.isDEM = isDEM;
        }

        @Override
        public boolean isLeft() {
            return !isDEM;
        }

        @Override
        public boolean isRight() {
            return isDEM;
        }

        @Override
        public boolean isDataEndMarker() {
            return isDEM;
        }

        /*
        Converts the record back into a list of column values if used. Note this is slow given the
        calls to get().
         */
        @Override
        public <V> V fold(Function<? super List<Object>, ? extends V> leftFn, Function<? super DataEndMarker, ? extends V> rightFn) {
            // Values come back in schema field order, one get() per field.
            if (isLeft()) {
                List<Object> values = new ArrayList<>();
                for (Schema.Field field : getSchema().getFields()) {
                    values.add(get(field.name()));
                }

                return leftFn.apply(values);
            } else {
                return rightFn.apply(new DataEndMarker());
            }
        }
    }
    /**
     * Creates a new ParquetRowTransformer with the valid ResultMetaData derived from the SQL query.
     * @param schema the valid schema to use to write these to.
     * @param metadata the metadata relating to the column values
     * @param columnTypeNames pre-cached column type names (avoids repeated getColumnTypeName JDBC calls)
     */
    public ParquetRowTransformer(Schema schema, ResultSetMetaData metadata, String[] columnTypeNames) {
        // columnTypeNames[i] must describe the same column as schema field i and row value i,
        // because transform indexes all three by position.
        this.schema = schema;
        this.metadata = metadata;

        // Pre-normalize and cache ALL column types once for faster lookup during transform()
        this.normalizedColumnTypes = new String[columnTypeNames.length];
        for (int i = 0; i < columnTypeNames.length; i++) {
            this.normalizedColumnTypes[i] = normalizeDravatorType(columnTypeNames[i]);
        }

        // Pre-cache field schemas for faster lookup during transform()
        List<Schema.Field> fields = schema.getFields();
        this.fieldSchemas = new Schema[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            this.fieldSchemas[i] = fields.get(i).schema();
        }
    }

    /**
     * Normalizes a column type name from the JDBC driver to the base Dravator type.
     * Strips any precision/scale specifications (e.g., "NUMERIC(12,10)" becomes "NUMERIC")
     * and converts to uppercase for case-insensitive matching.
     *
     * @param type the raw column type name from JDBC
     * @return the normalized type name without precision/scale
     */
    private static String normalizeDravatorType(String type) {
        if (type == null) {
            return null;
        }
        // Example: "numeric(12,10)" becomes "NUMERIC" and "ARRAY(INT)" becomes "ARRAY", which is
        // how nested types reach the ARRAY and TUPLE cases.
        String upper = type.toUpperCase().trim();
        int paren = upper.indexOf('(');
        return paren != -1 ? upper.substring(0, paren) : upper;
    }

    /**
     * Transform a SQL Row into an Avro Record.
     *
     * @param row a valid SQL row from the result set.
     * @return a cast to a Avro Parquet record.
     */
    @Override
    public DravatorParquetRow transform(Row row) throws SQLException {

        // An end marker becomes a field-less record flagged as a marker.
        if (row.isRight()) {
            return new DravatorParquetRow(schema, true);
        }

        List<Object> values = row.left().get();
        DravatorParquetRow record = new DravatorParquetRow(schema, false);

        // The row must have no more values than there are cached column types and field schemas,
        // or indexing throws.
        for (int i = 0; i < values.size(); i++) {
            // Use pre-normalized type and pre-cached schema instead of repeated JDBC calls
            Object avroValue = convertSqlToAvroValue(
                    values.get(i),
                    normalizedColumnTypes[i],
                    fieldSchemas[i]
            );

            // Put by position, which relies on field order matching the column order.
            record.put(i, avroValue);
        }

        return record;
    }

    /**
     * Sanitizes a column name for Avro compatibility and ensures it's unique.
     * <p>
     * Avro names must start with a [A-Za-z_] and subsequently contain only [A-Za-z0-9_].
     * If more than one column has the same name, subsequent calls to this method with the same column name
     * appends `_N` to the sanitized name, where `N` is a counter. We might consider this a name collision,
     * but sometimes queries can include columns with duplicate names (particularly if they aren't
     * qualified). To avoid these collisions, we ensure the names are unique.
     */
    public static String sanitizeAvroColumnName(String columnName, Collection<String> existingNames) {
        // Each character that is not a letter or digit becomes '_', e.g. "order-id" gives
        // "order_id". An empty columnName throws at charAt(0) below.
        StringBuilder newNameBuilder = new StringBuilder();
        for (int i = 0; i < columnName.length(); i++) {
            if (Character.isLetterOrDigit(columnName.charAt(i))) {
                newNameBuilder.append(columnName.charAt(i));
            } else {
                newNameBuilder.append('_');
            }
        }
        // if the removed illegal characters caused the first letter to be a numeric digit,
        // we need to prepend an underscore to the output column name - dravator allows
        // identifiers prefixed by some numeric characters
        if (Character.isDigit(newNameBuilder.charAt(0))) {
            // Example: "1abc" becomes "_1abc".
            newNameBuilder.insert(0, '_');
        }

        String newName = newNameBuilder.toString();

        // The suffix counter starts at 0, so the second "a" becomes "a_0" and the third "a_1". The
        // caller must add the result to existingNames, or later duplicates get the same name.
        if (existingNames.contains(newName)) {
            String base = newName;
            int i = 0;
            while (existingNames.contains(newName)) {
                newName = String.format("%s_%d", base, i);
                i++;
            }
        }
        return newName;
    }

    /**
     * ARRAY and TUPLE recurse into their element types. recordCounter numbers the tuple records
     * created within one call tree, so their record names differ.
     */
    public static Schema mapColumnTypeToAvroSchema(
            String columnType, ResultSetMetaData metadata, int columnIndex, boolean parentIsArray, AtomicInteger recordCounter) throws SQLException {
        String normalizedType = columnType.toUpperCase().trim();

        // sure would be nice to switch on a more native java type
        if (normalizedType.startsWith("ARRAY(") && normalizedType.endsWith(")")) {
            int startParen = normalizedType.indexOf('(');
            int endParen = normalizedType.lastIndexOf(')');
            // Example: "ARRAY(INT)" gives "INT". Array elements are wrapped in a union with NULL.
            String elementType = normalizedType.substring(startParen + 1, endParen).trim();
            return Schema.createArray(
                    Schema.createUnion(
                            Schema.create(Schema.Type.NULL),
                            mapColumnTypeToAvroSchema(elementType, metadata, columnIndex, true, recordCounter)));
        }
        if (normalizedType.startsWith("TUPLE(") && normalizedType.endsWith(")")) {
            // For nested types, we need to extract the inner content
            // The format is TUPLE(...inner types...)
            int startParen = normalizedType.indexOf('(');
            int endParen = normalizedType.lastIndexOf(')');
            String tupleContent = normalizedType.substring(startParen + 1, endParen).trim();

            // Parse the inner content manually since it's just a comma-separated list
            // without the leading TUPLE(
            List<String> fieldTypes = new ArrayList<>();
            StringBuilder currentType = new StringBuilder();
            // Commas inside nested parentheses do not split. "INT, TUPLE(INT,CHAR)" gives "INT"
            // and " TUPLE(INT,CHAR)"; the leading space is removed by the recursive call's trim.
            int parenDepth = 0;

            for (char c : tupleContent.toCharArray()) {
                if (c == '(') {
                    parenDepth++;
                    currentType.append(c);
                } else if (c == ')') {
                    parenDepth--;
                    currentType.append(c);
                } else if (c == ',' && parenDepth == 0) {
                    String type = currentType.toString();
                    if (!type.isEmpty()) {
                        fieldTypes.add(type);
                    }
                    currentType = new StringBuilder();
                } else {
                    currentType.append(c);
                }
            }

            // Add the last type
            String lastType = currentType.toString().trim();
            if (!lastType.isEmpty()) {
                fieldTypes.add(lastType);
            }

            // The counter is incremented first, so the first tuple is named "tuple_1".
            String tupleName = (parentIsArray ? "arraytuple_" : "tuple_") + recordCounter.incrementAndGet();
            SchemaBuilder.RecordBuilder<Schema> recordBuilder = SchemaBuilder.record(tupleName);
            SchemaBuilder.FieldAssembler<Schema> fieldAssembler = recordBuilder.fields();

            for (int i = 0; i < fieldTypes.size(); i++) {
                Schema fieldSchema =
                        mapColumnTypeToAvroSchema(
                                fieldTypes.get(i), metadata, columnIndex, false, recordCounter);
                // Fields are positional, "field_0", "field_1", and so on. convertSqlToAvroValue
                // writes tuple values under the same names.
                fieldAssembler =
                        fieldAssembler
                                .name("field_" + i)
                                .type(
                                        Schema.createUnion(
                                                Schema.create(Schema.Type.NULL), fieldSchema))
                                .withDefault(null);
            }
            Schema tupleSchema = fieldAssembler.endRecord();
            // Keeps the source element types alongside the Avro record.
            tupleSchema.addProp("dravator.type", "TUPLE");
            tupleSchema.addProp("dravator.fieldTypes", String.join(",", fieldTypes));
            return tupleSchema;
        }

        switch (normalizedType) {
            case "BYTE":
            case "SHORT":
            case "SMALLINT":
            case "INT":
            case "INTEGER":
                return Schema.create(Schema.Type.INT);

            case "FLOAT":
            case "REAL":
                return Schema.create(Schema.Type.FLOAT);

            case "DOUBLE":
                return Schema.create(Schema.Type.DOUBLE);

            case "LONG":
            case "BIGINT":
                return Schema.create(Schema.Type.LONG);

            case "TIMESTAMP":
                // Microseconds, matching the value computed in the TIMESTAMP conversion.
                return LogicalTypes.timestampMicros()
                        .addToSchema(Schema.create(Schema.Type.LONG));

            case "TIME":
                // Milliseconds in an int, matching the TIME conversion.
                return LogicalTypes.timeMillis()
                        .addToSchema(Schema.create(Schema.Type.INT));

            case "DATE":
                return LogicalTypes.date()
                        .addToSchema(Schema.create(Schema.Type.INT));

            case "BOOLEAN":
                return Schema.create(Schema.Type.BOOLEAN);

            case "BINARY":
            case "VARBINARY":
                return Schema.create(Schema.Type.BYTES);

            case "DECIMAL":
            case "NUMERIC":
                // Precision and scale come from the top-level column at columnIndex, including
                // when the decimal is nested inside an array or tuple.
                int precision = metadata.getPrecision(columnIndex);
                int scale = metadata.getScale(columnIndex);
                return LogicalTypes.decimal(precision, scale)
                        .addToSchema(Schema.create(Schema.Type.BYTES));

            case "UUID":
                return LogicalTypes
                        .uuid()
                        .addToSchema(Schema.create(Schema.Type.STRING));

            case "IP":
            case "IPV4":
            case "CHAR":
            case "VARCHAR":
            // account for Geography:
            case "ST_POINT":
            case "ST_LINESTRING":
            case "ST_POLYGON":
            // Every unrecognised type name is written as a string.
            default:
                return Schema.create(Schema.Type.STRING);
        }
    }

    /**
     * Returns the first non-NULL branch of a union; a non-union schema is returned unchanged.
     */
    private static Schema unwrapNullableSchema(Schema schema) {
        if (schema.getType() == Schema.Type.UNION) {
            for (Schema s : schema.getTypes()) {
                if (s.getType() != Schema.Type.NULL) {
                    return s;
                }
            }
        }
        return schema;
    }

    private static SQLException typeMismatchError(String dravatorType, String expectedJavaType, Object value) {
        // value must be non-null; every caller has already returned on null.
        return new SQLException(String.format(
                "Type conversion error for Dravator type '%s'. Expected Java type '%s' but received '%s' with value '%s'. Please update the driver mapping or schema.",
                dravatorType, expectedJavaType, value.getClass().getName(), value));
    }

    private static Object convertSqlToAvroValue(Object value, String normalizedType, Schema avroSchema)
            throws SQLException {
        // Nulls return before any type check, so a null value never raises a mismatch.
        if (value == null) {
            return null;
        }

        final Schema actualSchema = unwrapNullableSchema(avroSchema);

        // Use pre-normalized type for switch instead of calling normalizeDravatorType
        switch (normalizedType) {
            case "ARRAY":
                if (value instanceof XGArray) {
                    XGArray xgArray = (XGArray) value;
                    Object[] arrayElements = (Object[]) xgArray.getArray();

                    List<Object> avroArray = new ArrayList<>(arrayElements.length);
                    Schema elementSchema = actualSchema.getElementType();
                    // Normalize the element type for recursive call
                    String childNormalizedType = normalizeDravatorType(xgArray.getBaseTypeName());

                    for (Object element : arrayElements) {
                        avroArray.add(convertSqlToAvroValue(element, childNormalizedType, elementSchema));
                    }
                    return avroArray;
                } else {
                    throw typeMismatchError("ARRAY", "com.dravator.jdbc.XGArray", value);
                }

            case "TUPLE":
                if (value instanceof XGTuple) {
                    XGTuple xgTuple = (XGTuple) value;
                    Object[] tupleElements = xgTuple.getAttributes();
                    String[] elementTypes = xgTuple.getElementTypes();

                    GenericData.Record tupleRecord = new GenericData.Record(actualSchema);
                    for (int i = 0; i < tupleElements.length; i++) {
                        // The schema must have at least as many fields as the tuple has
                        // attributes, or get(i) throws.
                        Schema fieldSchema = actualSchema.getFields().get(i).schema();
                        String fieldType = elementTypes[i];
                        String childNormalizedType = normalizeDravatorType(fieldType);
                        Object childValue =
                                convertSqlToAvroValue(tupleElements[i], childNormalizedType, fieldSchema);
                        tupleRecord.put("field_" + i, childValue);
                    }
                    return tupleRecord;
                } else {
                    throw typeMismatchError("TUPLE", "com.dravator.jdbc.XGTuple", value);
                }

            case "BOOLEAN":
                if (value instanceof Boolean) {
                    return value;
                } else {
                    throw typeMismatchError("BOOLEAN", "Boolean", value);
                }

            // Avro has no type smaller than int, so bytes are widened to int
            case "BYTE":
                if (value instanceof Number) {
                    return ((Number) value).intValue();
                } else {
                    throw typeMismatchError("BYTE", "Number", value);
                }

            case "SHORT":
            case "SMALLINT":
            case "INT":
            case "INTEGER":
                if (value instanceof Number) {
                    return ((Number) value).intValue();
                } else {
                    throw typeMismatchError("INTEGER", "Number", value);
                }

            case "LONG":
            case "BIGINT":
                if (value instanceof Number) {
                    return ((Number) value).longValue();
                } else {
                    throw typeMismatchError("BIGINT", "Number", value);
                }

            case "FLOAT":
            case "REAL":
                if (value instanceof Number) {
                    return ((Number) value).floatValue();
                } else {
                    throw typeMismatchError("REAL", "Number", value);
                }

            case "DOUBLE":
                if (value instanceof Number) {
                    return ((Number) value).doubleValue();
                } else {
                    throw typeMismatchError("DOUBLE", "Number", value);
                }

            case "BINARY":
            case "VARBINARY":
                if (value instanceof byte[]) {
                    return ByteBuffer.wrap((byte[]) value);
                } else {
                    throw typeMismatchError("BINARY", "byte[]", value);
                }

            case "DATE":
                if (value instanceof java.sql.Date) {
                    // Days since 1970-01-01, e.g. 1970-01-02 gives 1.
                    return (int) (((java.sql.Date) value).toLocalDate().toEpochDay());
                } else if (value instanceof java.time.LocalDate) {
                    return (int) (((java.time.LocalDate) value).toEpochDay());
                } else {
                    throw typeMismatchError("DATE", "java.sql.Date or java.time.LocalDate", value);
                }

            case "TIME":
                // convert the nanos of day to millis of day
                if(value instanceof java.sql.Time) {
                    // Example: 12:00:00 is 43_200_000_000_000 nanoseconds, which gives 43_200_000
                    // milliseconds.
                    return (int) (((java.sql.Time) value).toLocalTime().toNanoOfDay() / 1_000_000L);
                } else if (value instanceof java.time.LocalTime) {
                    // do a conversion to millis.
                    return (int) (((java.time.LocalTime) value).toNanoOfDay() / 1_000_000L);
                } else {
                    throw typeMismatchError("TIME", "java.sql.Time or java.time.LocalTime", value);
                }

            case "TIMESTAMP":
                if (value instanceof java.sql.Timestamp) {
                    java.sql.Timestamp ts = (java.sql.Timestamp) value;
                    // getTime() already includes whole milliseconds; nanos modulo 1_000_000 adds
                    // only the sub-millisecond part. Example: 1500 ms with 500_123_000 nanos gives
                    // 1_500_000 + 123 = 1_500_123 microseconds.
                    return (ts.getTime() * 1000L) + (ts.getNanos() % 1000000) / 1000;
                } else {
                    throw typeMismatchError("TIMESTAMP", "java.sql.Timestamp", value);
                }

            case "DECIMAL":
            case "NUMERIC":
                if (value instanceof BigDecimal) {
                    // Only the unscaled two's-complement bytes are stored; readers apply the
                    // schema's scale, so the value is first brought to it. Example: 1.5 in a
                    // scale 2 column stores 150.
                    BigDecimal decimal = (BigDecimal) value;
                    if (actualSchema.getLogicalType() instanceof LogicalTypes.Decimal) {
                        decimal = decimal.setScale(((LogicalTypes.Decimal) actualSchema.getLogicalType()).getScale(), RoundingMode.HALF_UP);
                    }
                    return ByteBuffer.wrap(decimal.unscaledValue().toByteArray());
                } else {
                    throw typeMismatchError("DECIMAL", "java.math.BigDecimal", value);
                }

            case "UUID":
            case "ST_POINT":
            case "ST_LINESTRING":
            case "ST_POLYGON":
            case "IP":
            case "IPV4":
            case "CHAR":
            case "VARCHAR":
            default:
                // Utf8 is kept as is; any other object is written as its toString().
                if (value instanceof Utf8) {
                    return value;
                }
                return value.toString();
        }
    }
}
