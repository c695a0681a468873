/*
 * Reads every record of a local Parquet file into memory through the Avro reader, so tests can
 * check what an extract wrote.
 */
package com.dravator;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import dravator.shaded.org.apache.avro.generic.GenericRecord;

import org.apache.parquet.avro.AvroParquetReader;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.io.LocalInputFile;

/** Reads back what an extract wrote to Parquet. */
public final class ParquetFiles {

    private ParquetFiles() {
    }

    public static List<GenericRecord> read(Path file) throws IOException {
        List<GenericRecord> records = new ArrayList<>();
        try (ParquetReader<GenericRecord> reader = AvroParquetReader.<GenericRecord>builder(new LocalInputFile(file)).build()) {
            // The reader returns null after its last record, which ends the loop, and the try
            // block closes the file.
            for (GenericRecord record = reader.read(); record != null; record = reader.read()) {
                records.add(record);
            }
        }
        return records;
    }
}
