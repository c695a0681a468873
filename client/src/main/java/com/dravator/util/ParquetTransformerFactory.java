/*
 * Builds one Avro record schema from the first query's JDBC metadata and hands out pooled
 * ParquetRowTransformer instances that share it. initializeIfNeeded must finish before acquire,
 * because new transformers read the cached schema, metadata and column type names. getSchema lets
 * other threads wait for the schema, and released transformers go back to a concurrent deque for
 * reuse.
 */
package com.dravator.util;

import com.dravator.cli.extract.ExtractConfiguration;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import dravator.shaded.org.apache.avro.Schema;
import dravator.shaded.org.apache.avro.SchemaBuilder;

public class ParquetTransformerFactory implements RowTransformerFactory {
    private final Deque<ParquetRowTransformer> transformers;
    private final ExtractConfiguration extractConfig;
    /**
     * Guards one-time setup: only the first initializeIfNeeded call builds state, and later calls
     * change nothing, even when they pass different metadata.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    private volatile ResultSetMetaData metaData;
    private volatile Schema schema;
    private volatile List<String> avroColumnNames;
    /**
     * Pre-cached column type names from JDBC to avoid repeated calls during transformation.
     */
    private volatile String[] columnTypeNames;

    public ParquetTransformerFactory(ExtractConfiguration extractConfig) {
        this.transformers = new ConcurrentLinkedDeque<>();
        this.extractConfig = extractConfig;
    }

    @Override
    public ParquetRowTransformer acquire() {
        ParquetRowTransformer ret = transformers.poll();
        if (ret != null) {
            return ret;
        }
        return new ParquetRowTransformer(schema, metaData, columnTypeNames);
    }

    @Override
    public void release(RowTransformer transformer) {
        transformers.add((ParquetRowTransformer) transformer);
    }

    public void initializeIfNeeded(ResultSetMetaData metadata) throws SQLException {
        if (!initialized.get()) {
            synchronized (this) {
                if (!initialized.get()) {
                    // metaData and avroColumnNames are assigned first because generateAvroSchema
                    // reads both from fields rather than from parameters.
                    this.metaData = metadata;
                    this.avroColumnNames = new ArrayList<>(metadata.getColumnCount());

                    this.schema = generateAvroSchema(extractConfig);

                    // Pre-cache column type names from JDBC to avoid repeated calls during transformation
                    this.columnTypeNames = new String[metadata.getColumnCount()];
                    for (int i = 0; i < metadata.getColumnCount(); i++) {
                        // JDBC columns are 1-based while the array is 0-based. Names are only
                        // trimmed and uppercased here; ParquetRowTransformer later strips any
                        // parenthesized precision, so "numeric(12,2)" ends up as "NUMERIC".
                        this.columnTypeNames[i] = metadata.getColumnTypeName(i + 1).trim().toUpperCase();
                    }

                    initialized.set(true);
                }
            }
        }
    }

    public Schema getSchema() throws SQLException {
        // Polls every 10 ms until initializeIfNeeded assigns the schema, and waits forever if that
        // never happens. An interrupt ends the wait as an SQLException.
        while (schema == null) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new SQLException(e);
            }
        }
        return schema;
    }

    private Schema generateAvroSchema(ExtractConfiguration extractConfig) throws SQLException {
        SchemaBuilder.FieldAssembler<Schema> fieldAssembler =
            SchemaBuilder.record("DravatorParquetRecord").fields();

        Map<String, Schema> parquetMappingOverride = new HashMap<>();
        // The mapping is comma-separated column:TYPE pairs such as "price:DOUBLE", where TYPE must
        // exactly match an Avro Schema.Type constant name. An unknown name throws
        // IllegalArgumentException, and a pair with no colon throws
        // ArrayIndexOutOfBoundsException. Keys are lowercased, so column matching ignores case.
        if (!extractConfig.getParquetTypeMapping().isEmpty()) {
            for (String mapping : extractConfig.getParquetTypeMapping().split(",")) {
                String[] columnType = mapping.split(":");
                parquetMappingOverride.put(columnType[0].toLowerCase(), Schema.create(Schema.Type.valueOf(columnType[1])));
            }
        }

        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            String oldColumnName = metaData.getColumnName(i);
            // Each sanitized name joins the list before the next column is handled, so duplicates
            // get a counter suffix: two columns named id become id and id_0.
            String newColumnName = ParquetRowTransformer.sanitizeAvroColumnName(oldColumnName, avroColumnNames);
            avroColumnNames.add(newColumnName);

            // columnNullableUnknown counts as nullable, so only columns declared columnNoNulls get
            // a non-union type.
            boolean isNullable = metaData.isNullable(i) != ResultSetMetaData.columnNoNulls;
            String columnTypeName = metaData.getColumnTypeName(i);
            // A fresh counter for each column makes nested tuple record names restart their
            // numbering at 1 in every column.
            AtomicInteger recordCounter = new AtomicInteger();

            // TODO: if a data type override is given, that should also apply to nested types, not only top level
            Schema fieldSchema;
            if (parquetMappingOverride.containsKey(oldColumnName.toLowerCase())) {
                fieldSchema = parquetMappingOverride.get(oldColumnName.toLowerCase());
            } else {
                fieldSchema = ParquetRowTransformer.mapColumnTypeToAvroSchema(columnTypeName, metaData, i, false, recordCounter);
            }

            if (isNullable) {
                fieldAssembler =
                    fieldAssembler
                        .name(newColumnName)
                        .prop("original_column_name", oldColumnName)
                        .type(Schema.createUnion(Schema.create(Schema.Type.NULL), fieldSchema))
                        .withDefault(null);
            } else {
                fieldAssembler =
                    fieldAssembler
                        .name(newColumnName)
                        .prop("original_column_name", oldColumnName)
                        .type(fieldSchema)
                        .noDefault();
            }
        }
        return fieldAssembler.endRecord();
    }
}
