/*
 * Turns each data row into one line of delimited text for the non-Parquet extract path. Null,
 * byte-array, string and double cells are first rewritten in place according to the extract
 * configuration. The shared writer then renders the whole list to a string, which is carried in a
 * FlattenedRow; data end markers pass through untouched.
 */
package com.dravator.util;

import com.dravator.cli.extract.ExtractConfiguration;
import com.dravator.cli.extract.wrappers.ByteArrayWrapperFactory;

import java.util.List;
import java.util.Optional;
import java.util.function.IntUnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dravator.shaded.com.univocity.parsers.common.AbstractWriter;

/**
 * RowTransformer for conversion to XG extract types - the results of this end up being written out in some form
 * such as CSV - and is not utilized for Parquet.
 */
public class ExtractTransformer implements RowTransformer {

    /**
     * Matches a fraction made only of zeros, or else keeps the shortest fraction before a run of
     * trailing zeros. With the replacement "$1", "1.0" becomes "1", because the unmatched group
     * inserts nothing.
     */
    protected static final Pattern TRAILING_ZEROS_PATTERN = Pattern.compile("\\.0*$|(\\.\\d*?)0+$");

    private AbstractWriter<?> formatter;
    private ExtractConfiguration extractConfig;

    public ExtractTransformer(AbstractWriter<?> formatter, ExtractConfiguration extractConfig) {
        this.formatter = formatter;
        this.extractConfig = extractConfig;
    }

    @Override
    public Row transform(Row row) {
        // The left branch holds the column values; the right branch, a data end marker, returns
        // the same row object unchanged.
        return row.fold(
            columnValues -> {
                // This must run before formatting, and it mutates the caller's list, so that list
                // has to support set.
                sanitizeValues(columnValues, extractConfig);
                String fmt = formatter.writeRowToString(columnValues);
                return new FlattenedRow(fmt);
            },
            __ -> row
        );
    }

    private void sanitizeValues(final List<Object> row, ExtractConfiguration extractConfig) {
        int numCols = row.size();
        Optional<IntUnaryOperator> translator = extractConfig.getTranslateCharactersConfig();

        for (int i = 0; i < numCols; i++) {
            Object element = row.get(i);

            // first check if the item was null
            if (element == null) {
                element = extractConfig.getNullFormat();
                row.set(i, element);
            } else if (element instanceof byte[]) {
                element = ByteArrayWrapperFactory.getWrapper((byte[]) element, extractConfig.getBinaryFormat());
                row.set(i, element);
            } else if (element instanceof String) {
                // Without a translation config, strings stay as they are; with one, each Unicode
                // code point, surrogate pairs included, is mapped and then appended again.
                if (translator.isPresent()) {
                    String value = (String) element;
                    StringBuilder translated = new StringBuilder(value.length());
                    int cp;
                    for (int j = 0; j < value.length(); j += Character.charCount(cp)) {
                        cp = value.codePointAt(j);
                        cp = translator.get().applyAsInt(cp);
                        translated.appendCodePoint(cp);
                    }
                    row.set(i, translated.toString());
                }
            } else if (element instanceof Double && extractConfig.getTrimTrailingZeros()) {
                String value = Double.toString((double) element);
                Matcher matcher = TRAILING_ZEROS_PATTERN.matcher(value);
                element = matcher.replaceFirst("$1");
                // The cell now holds a String rather than a Double, so the writer prints the
                // trimmed text.
                row.set(i, element);
            }
        }
    }
}
