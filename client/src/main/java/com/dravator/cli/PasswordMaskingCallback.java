package com.dravator.cli;

import java.util.function.Predicate;

import dravator.shaded.org.apache.commons.lang3.StringUtils;
import dravator.shaded.org.jline.reader.MaskingCallback;

/**
 * JLine masking callback that hides passwords in connect, create user and alter user commands,
 * both on screen and in history.
 */
public final class PasswordMaskingCallback implements MaskingCallback {
    /**
     * boolean to indicate whether passwords should be masked
     */
    boolean shouldMask = true;
    public PasswordMaskingCallback(boolean shouldMask) {
        this.shouldMask = shouldMask;
    }
    @Override
    public String display(String line) {
        if (!shouldMask) {
            return line;
        }
        // The trimmed line is only used for the prefix check. Masking runs on the original line,
        // so its length and spacing are kept.
        String trimmedLine = line.trim();
        if (StringUtils.startsWithIgnoreCase(trimmedLine, "connect to ")) {
            // For connect, everything after "password=" or " using " is masked, quoted or not, up
            // to a ';' or the end of the line.
            return maskCommand(line, maskedLine -> StringUtils.endsWithIgnoreCase(maskedLine, "password=")
                    || StringUtils.endsWithIgnoreCase(maskedLine, " using "), false);
        } else if  (StringUtils.startsWithIgnoreCase(trimmedLine, "create user ")) {
            // With the DDL flag, characters after the keyword stay visible until an opening quote,
            // so only a quoted password is masked.
            return maskCommand(line, maskedLine -> StringUtils.endsWithIgnoreCase(maskedLine, " password"), true);
        } else if (StringUtils.startsWithIgnoreCase(trimmedLine, "alter user ")) {
            return maskCommand(line, maskedLine -> StringUtils.endsWithIgnoreCase(maskedLine, " set password"), true);
        }
        return line;
    }
    @Override
    public String history(String line) {
        if (!shouldMask) {
            return line;
        }
        String trimmedLine = line.trim();
        if (StringUtils.startsWithIgnoreCase(trimmedLine, "connect to")
                || StringUtils.startsWithIgnoreCase(trimmedLine, "alter user")
                || StringUtils.startsWithIgnoreCase(trimmedLine, "create user")) {
            String pattern = "(\\*+)";
            // Each run of '*' becomes exactly five, so history does not reveal the password
            // length; 12 masked characters become "*****".
            return display(line).replaceAll(pattern, "*****");
        } else {
            return line;
        }
    }

    /**
     * Function masks the command in the SQL terminal
     * @param line                  line from the terminal
     * @param predicate             the predicate to check before setting password=true
     * @param isDDLStatement        if the statement is a DDL or not
     * @return                      the masked query string
     */
    private String maskCommand(String line, Predicate<StringBuilder> predicate, boolean isDDLStatement) {
        // Each input character adds exactly one output character, and the replace below swaps one
        // for one. So index i in maskedLine always matches index i in line.
        StringBuilder maskedLine = new StringBuilder();
        boolean isPassword = false;

        // check if password is surrounded by quotes
        boolean isQuoted = false;
        int passwordStart = -1;
        for (int i = 0; i < line.length(); i++) {
            if(!isPassword) {
                maskedLine.append(line.charAt(i));
                // check if predicate is satisfied and if so, then the password will start after
                if (predicate.test(maskedLine)) {
                    isPassword = true;
                    passwordStart = i + 1;
                }
            } else {
                if (i == passwordStart) {
                    // this is start of the password
                    if (line.charAt(i) == '\'') { // password is in quotes (surrounded by quotes)
                        isQuoted = true;
                        maskedLine.append('\'');
                    } else if (line.charAt(i) == ';') { // statement ends before any password
                        isPassword = false;
                        maskedLine.append(';');
                    } else if (isDDLStatement) { // keep this character unmasked and move the password start
                        passwordStart = i + 1;
                        maskedLine.append(line.charAt(i));
                    } else {
                        maskedLine.append('*');
                    }
                } else if(isQuoted) {
                    int numQuotes = 0;

                    // On a non-quote character that follows quotes, count that run of quotes,
                    // stopping before the opening quote. Doubled quotes are escapes, so an odd run
                    // ends the password. In 'a''b' the run before b is 2 (still inside) and the
                    // run after b is 1 (closed).
                    if ((i > passwordStart + 1) && line.charAt(i) != '\'' && line.charAt(i - 1) == '\'') {
                        int j = i - 1;
                        while ((j > passwordStart) && line.charAt(j) == '\'') {
                            numQuotes++;
                            j--;
                        }
                    }

                    if (numQuotes % 2 != 0) { // password has formatted correctly and reached the end
                        isQuoted = false;
                        isPassword = false;
                        // Restores the closing quote, which was masked as '*' one step earlier. A
                        // closing quote at the very end of the line has no following character and
                        // stays masked.
                        maskedLine.replace(i-1, i, "'");
                        maskedLine.append(line.charAt(i));
                    } else {
                        maskedLine.append('*');
                    }

                } else if (line.charAt(i) == ';') {
                    isPassword = false;
                    maskedLine.append(';');
                } else {
                    maskedLine.append('*');
                }
            }
        }

        return maskedLine.toString();
    }

}
