/*
 * Checks how CompletableFutures.blockingGet turns future outcomes into exceptions, what success
 * results carry, and FetchSummary's text. A timeout and a cancel both become a SQLException with
 * the canceled SQLState. IOException and SQLException failures are rethrown as the same instance,
 * and any other failure is wrapped in an IOException as its cause.
 */
package com.dravator.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravator.jdbc.FetchSummary;
import com.dravator.jdbc.SQLStates;
import com.dravator.util.CompletableFutures.IOResult;
import com.dravator.util.CompletableFutures.SQLResult;

import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CompletableFuturesTest {

    @Test
    void blockingGetReportsTimeoutsAndCancelsAsCanceledAndUnwrapsFailures() {
        // A future that never completes times out after 10 ms; the message ends with the amount
        // and the TimeUnit name.
        SQLException timedOut = assertThrows(SQLException.class,
                () -> CompletableFutures.blockingGet(new CompletableFuture<>(), 10, TimeUnit.MILLISECONDS));
        assertEquals(SQLStates.OPERATION_CANCELED.clone().getSQLState(), timedOut.getSQLState());
        assertTrue(timedOut.getMessage().endsWith("after 10 MILLISECONDS"));

        CompletableFuture<Object> canceled = new CompletableFuture<>();
        canceled.cancel(false);
        assertEquals(SQLStates.OPERATION_CANCELED.clone().getSQLState(),
                assertThrows(SQLException.class, () -> CompletableFutures.blockingGet(canceled)).getSQLState());

        IOException io = new IOException("disk");
        assertSame(io, assertThrows(IOException.class,
                () -> CompletableFutures.blockingGet(CompletableFuture.failedFuture(io))));
        SQLException sql = new SQLException("bad");
        assertSame(sql, assertThrows(SQLException.class,
                () -> CompletableFutures.blockingGet(CompletableFuture.failedFuture(sql))));
        // The timed variant unwraps a SQLException failure the same way as the untimed one.
        assertSame(sql, assertThrows(SQLException.class,
                () -> CompletableFutures.blockingGet(CompletableFuture.failedFuture(sql), 1, TimeUnit.SECONDS)));
        IllegalStateException other = new IllegalStateException("x");
        assertSame(other, assertThrows(IOException.class,
                () -> CompletableFutures.blockingGet(CompletableFuture.failedFuture(other))).getCause());
    }

    @Test
    void successResultsGiveAStatusInsteadOfAnException() {
        // A success result still returns an exception object, a SQLException holding the OK state,
        // so callers can read a status without a null check.
        assertEquals(SQLStates.OK.clone().getSQLState(), SQLResult.success(1).getException().getSQLState());
        assertNotNull(IOResult.success(1).getException());
    }

    @Test
    void fetchSummaryText() {
        FetchSummary summary = new FetchSummary();
        // With no rows and no flags the summary reads as a ping; after setDemFound, DEM replaces
        // the row count in the text.
        assertEquals("[ping, seq=0]", summary.toString());
        summary.setSequenceNumber(7);
        summary.setNumRows(3);
        assertEquals("[3 row(s), seq=7]", summary.toString());
        summary.setDemFound(true);
        assertEquals("[DEM, seq=7]", summary.toString());
    }
}
