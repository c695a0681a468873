/*
 * Opens a connection through LocalAttach with the server's token, runs a query on it, and checks
 * that a different token is refused with the invalid-authorization SQLState 28000.
 */
package com.dravator.procedures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravator.TestServers;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class LocalAttachTest {

    @Test
    void theServersTokenOpensAConnectionAndAnotherIsRefused() throws Exception {
        // The connection is closed by try-with-resources before the refusal is tried.
        try (Connection connection = LocalAttach.doLocalAttach(TestServers.port(), "attach", TestServers.TOKEN)) {
            ResultSet rs = connection.createStatement().executeQuery("SELECT 40 + 2");
            assertTrue(rs.next());
            assertEquals(42, rs.getInt(1));
        }
        SQLException refused = assertThrows(SQLException.class,
                () -> LocalAttach.doLocalAttach(TestServers.port(), "attach", "b3RoZXI="));
        assertEquals("28000", refused.getSQLState());
    }
}
