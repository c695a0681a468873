/*
 * Checks the CSV-style text that ExtractTransformerFactory's transformer makes from one row under
 * different options. render adds the required FILE_PREFIX, transforms a single row, and returns
 * the one line it produces, so each assertion compares a whole rendered line.
 */
package com.dravator.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dravator.cli.extract.ExtractConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExtractTransformerTest {

    private static String render(Map<String, String> options, Object... values) throws Exception {
        Map<String, String> all = new HashMap<>(options);
        all.put("FILE_PREFIX", "unused");
        ExtractTransformerFactory factory = new ExtractTransformerFactory(new ExtractConfiguration(all));
        Row row = factory.acquire().transform(Row.of(new ArrayList<>(Arrays.asList(values))));
        return (String) row.left().get().get(0);
    }

    @Test
    void commaSeparatedValues() throws Exception {
        Map<String, String> options = Map.of("NULL_FORMAT", "\\N", "TRANSLATE_CHARACTERS", "|/",
                "TRIM_TRAILING_ZEROS", "true");
        // With these options, a comma forces quotes, null becomes \N, and bytes become uppercase
        // hex. The character | is turned into /, and 3.0 loses its trailing zero. The quotes in
        // say "hi" stay as they are because that field has no comma.
        assertEquals("\"a,b\",\\N,0AFF,x/y,3,1.25,1.0E10,say \"hi\"",
                render(options, "a,b", null, new byte[] {0x0A, (byte) 0xFF}, "x|y", 3.0, 1.2500, 1.0E10, "say \"hi\""));
        // Without TRIM_TRAILING_ZEROS, 3.0 keeps its ".0"; BASE64 changes how bytes are rendered.
        assertEquals("3.0,AP8=", render(Map.of("BINARY_FORMAT", "BASE64"), 3.0, new byte[] {0, (byte) 0xFF}));
    }

    @Test
    void otherDelimitersEncloseAndEscapeThroughCustomTsvWriter() throws Exception {
        // With a tab delimiter, fields holding a tab, a newline or a quote are enclosed in double
        // quotes and inner quotes are doubled.
        assertEquals("a\tb\t\"c\td\"\t\"line\nbreak\"\t\"say \"\"hi\"\"\"\tNULL",
                render(Map.of("FIELD_DELIMITER", "\\t", "NULL_FORMAT", "NULL"), "a", "b", "c\td", "line\nbreak", "say \"hi\"", null));
        // The escape character goes before each enclosing quote and before itself, and
        // QUOTE_ALL_FIELDS encloses every field, even one with nothing special in it.
        assertEquals("'it\\'s'||'a\\\\b'",
                render(Map.of("FIELD_DELIMITER", "||", "FIELD_OPTIONALLY_ENCLOSED_BY", "'", "ESCAPE", "\\\\",
                        "QUOTE_ALL_FIELDS", "true"), "it's", "a\\b"));
    }
}
