package com.dravator.transport;

import com.dravator.util.CompletableFutures;

import java.io.IOException;

/**
 * The outcome of a transport call: its value, or the IOException that ended it.
 */
public interface TransportResult<T> extends CompletableFutures.Result<T, IOException> {

    static <T> TransportResult<T> fail(IOException e) {
        return new Failure<>(e);
    }

    /** An IOException is kept as it is; any other throwable becomes the cause of one. */
    static <T> TransportResult<T> failOrMarshal(Throwable throwable) {
        return fail(CompletableFutures.marshalThrowable(throwable, IOException.class, IOException::new));
    }

    final class Failure<T> extends CompletableFutures.FailedResult<T, IOException> implements TransportResult<T> {
        Failure(IOException e) {
            super(e);
        }
    }
}
