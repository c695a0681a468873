/*
 * Checks the shell's password masking rules and then a whole shell session. Each terminal is
 * virtual: input comes from a fixed string and everything drawn goes to a byte buffer, so a test
 * can search the screen text for what must or must not appear.
 */
package com.dravator.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravator.TestServers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import dravator.shaded.org.jline.reader.LineReader;
import dravator.shaded.org.jline.reader.LineReaderBuilder;
import dravator.shaded.org.jline.terminal.Attributes;
import dravator.shaded.org.jline.terminal.Terminal;
import dravator.shaded.org.jline.terminal.TerminalBuilder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DravatorShellTest {

    private static LineReader reader(String input, ByteArrayOutputStream screen) throws IOException {
        // No echo from the terminal itself: what the screen shows is what the reader displays.
        Attributes attributes = new Attributes();
        attributes.setLocalFlag(Attributes.LocalFlag.ECHO, false);
        // system(false) builds a terminal over the two in-memory streams instead of the process
        // console.
        Terminal terminal = TerminalBuilder.builder().system(false).type("ansi").attributes(attributes)
                .streams(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)), screen).build();
        return LineReaderBuilder.builder().terminal(terminal).build();
    }

    @Test
    void passwordIsMaskedOnScreenAndInHistory() throws Exception {
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        LineReader reader = reader("connect to jdbc:dravator://h:1/db user u using 'secret'\n", screen);
        // The callback is passed as the masking callback, changing what is drawn and what history
        // stores, while readLine still returns the line as typed.
        String line = reader.readLine("> ", null, new PasswordMaskingCallback(true), null);
        assertEquals("connect to jdbc:dravator://h:1/db user u using 'secret'", line);
        String shown = screen.toString(StandardCharsets.UTF_8);
        assertFalse(shown.contains("secret"), shown);
        // On screen each character after the quote becomes a star up to the line's end, so the
        // six-character password plus its closing quote show as seven stars; history always stores
        // five stars, whatever the length.
        assertTrue(shown.contains("using '*******"), shown);
        assertEquals("connect to jdbc:dravator://h:1/db user u using '*****", reader.getHistory().get(0).toString());
    }

    @Test
    void maskingRules() {
        PasswordMaskingCallback mask = new PasswordMaskingCallback(true);
        // Doubled quotes belong to the password, so seven characters give seven stars and the
        // quote before the space stays; a value after password= is masked up to the semicolon.
        assertEquals("connect to x user u using '*******' ", mask.display("connect to x user u using 'a''b''c' "));
        assertEquals("connect to x password=****; select 1", mask.display("connect to x password=abcd; select 1"));
        // A closing quote at the end of the line stays masked.
        assertEquals("create user bob password '***", mask.display("create user bob password 'x1'"));
        assertEquals("alter user bob set password plain", mask.display("alter user bob set password plain"));
        assertEquals("alter user bob set password '*****", mask.history("alter user bob set password 'longer-secret'"));
        // Built with false, the callback leaves the history line exactly as typed.
        assertEquals("connect to x using 'pw'", new PasswordMaskingCallback(false).history("connect to x using 'pw'"));
    }

    @Test
    void shellConnectsRunsSqlAndExtracts(@TempDir Path dir) throws Exception {
        String url = TestServers.url("shell");
        // The script fails one login, logs in as admin, fills a table, creates a second user,
        // changes its password, grants it select, reconnects as that user, queries, runs one valid
        // and one invalid extract and quits; the line after quit must never run.
        String input = String.join("\n",
                "connect to " + url + " user admin using 'wrong'",
                "connect to " + url + " user " + TestServers.ADMIN + " password=" + TestServers.ADMIN_PASSWORD,
                "create table fruit (id int, name varchar(10));",
                "insert into fruit values (1, 'apple'), (2, 'pear')",
                "create user bob password 'x1'",
                "alter user bob set password 'y2'",
                "grant select on fruit to bob",
                "connect to " + url + " user bob using 'y2'",
                "select * from fruit order by id",
                "extract FILE_PREFIX='" + dir + "/out/fruit' HEADER_MODE=FIRST_FILE select * from fruit order by id",
                "extract COMPRESSION=ZIP FILE_PREFIX=" + dir + "/bad select 1",
                "quit", "select 'not run'", "");
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        // Reader and writer share the screen buffer, so echoed input and the shell's output land
        // in one text, in order.
        new DravatorShell(reader(input, screen), new java.io.PrintWriter(screen, true)).run();
        String shown = screen.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("Error: Wrong user name or password"), shown);
        assertTrue(shown.contains("2 row(s) affected"), shown);
        assertTrue(shown.contains("id | name\n1 | apple\n2 | pear\n2 row(s)"), shown);
        assertTrue(shown.contains("Extract done."), shown);
        assertEquals("id,name\n1,apple\n2,pear\n", Files.readString(dir.resolve("out/fruit_0.csv")));
        assertTrue(shown.contains("Error: ") && shown.contains("COMPRESSION must be one of"), shown);
        assertFalse(shown.contains("not run"), shown);
        // Neither the changed user password nor the admin password may appear anywhere on screen.
        assertFalse(shown.contains("y2") || shown.contains(TestServers.ADMIN_PASSWORD), shown);
    }
}
