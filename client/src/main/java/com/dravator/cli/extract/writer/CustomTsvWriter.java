package com.dravator.cli.extract.writer;

import com.dravator.cli.extract.ExtractConfiguration;

import java.io.Writer;

import dravator.shaded.com.univocity.parsers.common.AbstractWriter;
import dravator.shaded.com.univocity.parsers.tsv.TsvWriterSettings;

/**
 * Writes delimited rows with any field delimiter. A value that holds the delimiter, a line break
 * or the enclosing character is enclosed, as is every value under QUOTE_ALL_FIELDS; inside it,
 * the enclosing and escape characters are preceded by the escape character.
 */
public class CustomTsvWriter extends AbstractWriter<TsvWriterSettings> {

    private final String delimiter;
    private final char enclosure;
    private final char escape;
    private final boolean quoteAllFields;

    public CustomTsvWriter(Writer writer, TsvWriterSettings settings, ExtractConfiguration extractConfig) {
        super(writer, settings);
        this.delimiter = extractConfig.getFieldDelimiter();
        this.enclosure = extractConfig.getFieldOptionallyEnclosedBy();
        this.escape = extractConfig.getEscape();
        this.quoteAllFields = extractConfig.getQuoteAllFields();
    }

    @Override
    protected void initialize(TsvWriterSettings settings) {
    }

    @Override
    protected void processRow(Object[] row) {
        for (int i = 0; i < row.length; i++) {
            if (i != 0) {
                appendToRow(delimiter.toCharArray());
            }
            String value = getStringValue(row[i]);
            if (value == null) {
                value = nullValue == null ? "" : nullValue;
            }
            boolean enclose = quoteAllFields || value.contains(delimiter) || value.indexOf('\n') >= 0
                    || value.indexOf('\r') >= 0 || value.indexOf(enclosure) >= 0;
            if (enclose) {
                appender.append(enclosure);
            }
            for (int j = 0; j < value.length(); j++) {
                char c = value.charAt(j);
                if (enclose && (c == enclosure || c == escape)) {
                    appender.append(escape);
                }
                appender.append(c);
            }
            if (enclose) {
                appender.append(enclosure);
            }
            appendValueToRow();
        }
    }
}
