package com.dravator.cli.extract.wrappers;

import com.dravator.cli.extract.ExtractConfiguration;

import java.util.Base64;

/**
 * Wraps binary values so that their text is the bytes in the configured format.
 */
public final class ByteArrayWrapperFactory {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private ByteArrayWrapperFactory() {
    }

    /** An object whose toString gives the bytes as upper-case hex ("0AFF") or Base64 ("Cv8="). */
    public static Object getWrapper(byte[] bytes, ExtractConfiguration.BinaryFormat format) {
        return new Object() {
            @Override
            public String toString() {
                if (format == ExtractConfiguration.BinaryFormat.BASE64) {
                    return Base64.getEncoder().encodeToString(bytes);
                }
                char[] text = new char[bytes.length * 2];
                for (int i = 0; i < bytes.length; i++) {
                    text[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0xF];
                    text[2 * i + 1] = HEX_DIGITS[bytes[i] & 0xF];
                }
                return new String(text);
            }
        };
    }
}
