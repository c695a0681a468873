package com.dravator.util;

import com.dravator.annotations.SuppressFBWarnings;
import com.dravator.jdbc.SQLStates;
import com.dravator.transport.TransportResult;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import dravator.shaded.com.ibm.asyncutil.util.Either;
import dravator.shaded.com.ibm.asyncutil.util.StageSupport;

/**
 * Collection of utilities for dealing with CompletionStages and specific completion Throwables
 */
public class CompletableFutures {

    /**
     * Static utilities only; the class is never instantiated.
     */
    private CompletableFutures() {
    }

    /**
     * Wrapper type around either a successful value of type <tt>T</tt> or an exception of type <tt>E</tt>.
     */
    public static interface Result<T, E extends Exception> extends Either<T, E> {

        @SuppressWarnings("unchecked")
        public static <E extends Exception> Result<Void, E> voidResult() {
            // The cast holds for any E because the shared instance carries only a null value and
            // never an exception.
            return (Result<Void, E>) VOID_RESULT;
        }

        @SuppressWarnings("unchecked")
        public static <E extends Exception> CompletionStage<Result<Void, E>> voidFuture() {
            return (CompletionStage<Result<Void, E>>) VOID_RESULT_FUTURE;
        }

        /**
         * If this Result is a success, return the wrapped value. Otherwise unwrap and throw the exception.
         * 
         * @return the wrapped value, iff this Result is success
         * @throws E
         *             the wrapped exception, iff this Result is an exception
         */
        public default T get() throws E {
            return left().orElseThrow(() -> right().orElseThrow(IllegalStateException::new));
        }

        /**
         * If this Result is an exception, return the wrapped value. Otherwise throw a {@link IllegalStateException}.
         * 
         * @return the wrapped exception, iff this Result is an exception
         * @throws IllegalStateException
         *             iff this Result is a successful value (not an exception)
         */
        public default E getException() {
            return right().orElseThrow(IllegalStateException::new);
        }

        /**
         * If this Result is a success, return the wrapped value. Otherwise throw a {@link IllegalStateException}.
         * 
         * @return the wrapped value, iff this Result is success
         * @throws IllegalStateException
         *             iff this Result is an exception
         */
        public default T orElseThrow() {
            return left().orElseThrow(IllegalStateException::new);
        }

        /**
         * @return true iff <code>this</code> is an exception
         */
        public default boolean isException() {
            return isRight();
        }

        /**
         * @return true iff <code>this</code> is a success
         */
        public default boolean isSuccess() {
            return !isException();
        }

        /**
         * Map the successful value of a Result with a function, yielding a new Result of the transformed value or
         * carrying over the held exception.
         * 
         * @param fn
         *            - the function to apply if the Result is a success
         * @return a transformed Result if this Result is a success, otherwise the same held exception
         */
        public default <U> Result<U, E> mapSuccess(final Function<? super T, ? extends U> fn) {
            // Failures are rebuilt with CompletableFutures::fail, giving a plain FailedResult.
            // SQLResult and IOResult override this to keep their own types.
            return fold(left -> success(fn.apply(left)), CompletableFutures::fail);
        }

        /**
         * Produce the success value if this Result is a success, otherwise transform the held exception into a value
         * with the given function.
         * 
         * @param fn
         *            - the function to apply to the held exception
         * @return the value from this Result iff <code>this</code> is a success, otherwise the result of fn
         */
        public default T recover(final Function<? super E, ? extends T> fn) {
            return fold(Functions::identity, fn);
        }

        /**
         * This overloads rather than overrides Object.equals, so it runs only when the argument's
         * static type is Result. Collections still call equals(Object). A success never equals a
         * failure.
         */
        public default boolean equals(Result<T, E> other) {
            if (this.isSuccess()) {
                if (!other.isSuccess()) {
                    return false;
                }
            } else {
                if (!other.isException()) {
                    return false;
                }
            }
            return fold(
                left -> other.left().map(left::equals).orElse(false),
                right -> other.right().map(right::equals).orElse(false)
            );
        }

    }

    /**
     * The item may be null. fold always applies the left function and never the right.
     */
    public static class SuccessResult<T, E extends Exception> implements Result<T, E> {

        protected final T item;

        public SuccessResult(T item) {
            this.item = item;
        }

        @Override
        public boolean isLeft() {
            return true;
        }

        @Override
        public boolean isRight() {
            return false;
        }

        @Override
        public T get() {
            // Returns the item directly, null included, without going through left().
            return item;
        }

        @Override
        public T orElseThrow() {
            return item;
        }

        @Override
        public E getException() {
            throw new IllegalStateException();
        }

        @Override
        public <V> V fold(Function<? super T, ? extends V> leftFn, Function<? super E, ? extends V> rightFn) {
            return leftFn.apply(item);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // A null item hashes to 31. An item with hash h hashes to 31 + h.
            result = prime * result + ((item == null) ? 0 : item.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Exact class match: a SuccessResult and a SuccessSQLResult holding the same item are
            // not equal.
            if (getClass() != obj.getClass())
                return false;
            SuccessResult<T, E> other = (SuccessResult<T, E>)obj;
            if (item == null) {
                if (other.item != null)
                    return false;
            } else if (!item.equals(other.item))
                return false;
            return true;
        }

        @Override
        public String toString() {
            return String.format("[%s]", item);
        }

    }

    public static class FailedResult<T, E extends Exception> implements Result<T, E> {

        protected final E exception;

        public FailedResult(E exception) {
            this.exception = exception;
        }

        @Override
        public boolean isLeft() {
            return false;
        }

        @Override
        public boolean isRight() {
            return true;
        }

        @Override
        public T get() throws E {
            // Rethrows the stored instance itself, so its stack trace is from where it was
            // created. A null exception makes this throw NullPointerException.
            throw exception;
        }

        @Override
        public T orElseThrow() {
            throw new IllegalStateException();
        }

        @Override
        public E getException() {
            return exception;
        }

        @Override
        public <V> V fold(Function<? super T, ? extends V> leftFn, Function<? super E, ? extends V> rightFn) {
            return rightFn.apply(exception);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((exception == null) ? 0 : exception.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            FailedResult<T, E> other = (FailedResult<T, E>)obj;
            if (exception == null) {
                if (other.exception != null)
                    return false;
            } else if (!exception.equals(other.exception))
                return false;
            return true;
        }

        @Override
        public String toString() {
            return String.format("[%s]", exception);
        }

    }

    /**
     * Each combinator here returns SQLResult, so chained calls keep the SQL-specific getException
     * and getErrorCode.
     */
    @SuppressWarnings("unchecked")
    public static interface SQLResult<T> extends Result<T, SQLException> {

        public static SQLResult<Void> voidResult() {
            return (SQLResult<Void>) VOID_SQL_RESULT;
        }

        public static CompletionStage<SQLResult<Void>> voidFuture() {
            return (CompletionStage<SQLResult<Void>>) VOID_SQL_RESULT_FUTURE;
        }

        @Override
        public default <U> SQLResult<U> mapSuccess(final Function<? super T, ? extends U> fn) {
            // SQLResult::fail keeps a failure as FailedSQLResult instead of the base FailedResult.
            return fold(left -> success(fn.apply(left)), SQLResult::fail);
        }

        public default <U> CompletionStage<SQLResult<U>> mapSuccessAsync(final Function<? super T, ? extends CompletionStage<SQLResult<U>>> fn) {
            // On success, the stage returned by fn is passed through unchanged. On failure, fn is
            // never called, and the failure comes back as an already-completed stage.
            return fold(left -> fn.apply(left), SQLResult::failAsync);
        }

        public default <U> SQLResult<U> flatMapSuccess(final Function<? super T, ? extends SQLResult<U>> fn) {
            return fold(fn::apply, SQLResult::fail);
        }

        public default boolean isWarning() {
            // Warnings travel on the failure side because SQLWarning extends SQLException. A
            // success is never a warning.
            return fold(Functions::alwaysFalse, ex -> ex instanceof SQLWarning);
        }

        @Override
        public default SQLException getException() {
            // On success this returns SQLStates.OK.clone() instead of throwing as the base version
            // does, so callers can read a status from either side.
            return right().orElseGet(SQLStates.OK::clone);
        }

        public default int getErrorCode() {
            // A success reports OK's SQL code; a failure reports its exception's error code.
            return fold(Functions.constant(SQLStates.OK.getSqlCode()), SQLException::getErrorCode);
        }

        public static <T> SQLResult<T> success(T item) {
            return new SuccessSQLResult<>(item);
        }

        public static <T> SQLResult<T> fail(SQLException e) {
            return new FailedSQLResult<>(e);
        }

        public static <T> CompletionStage<SQLResult<T>> successAsync(T item) {
            return StageSupport.completedStage(new SuccessSQLResult<>(item));
        }

        public static <T> CompletionStage<SQLResult<T>> failAsync(SQLException e) {
            return StageSupport.completedStage(new FailedSQLResult<>(e));
        }

        public static <T> SQLResult<T> failOrMarshal(Throwable throwable) {
            // An SQLException (or subclass) is kept as is. Any other throwable goes through
            // marshalSQLException.
            return fail(marshalThrowable(throwable, SQLException.class, CompletableFutures::marshalSQLException));
        }

        public static <T> CompletionStage<SQLResult<T>> failOrMarshalAsync(Throwable throwable) {
            return StageSupport.completedStage(failOrMarshal(throwable));
        }

        public default CompletionStage<SQLResult<T>> recoverAsync(final Function<? super SQLException, ? extends CompletionStage<SQLResult<T>>> fn) {
            // A success is rewrapped as a completed stage; fn runs only on failure.
            return fold(SQLResult::successAsync, fn);
        }

    }

    static class SuccessSQLResult<T> extends SuccessResult<T, SQLException> implements SQLResult<T> {

        SuccessSQLResult(T item) {
            super(item);
        }

        @Override
        public SQLException getException() {
            return SQLResult.super.getException();
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((item == null) ? 0 : item.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            SuccessSQLResult<T> other = (SuccessSQLResult<T>)obj;
            if (item == null && other.item != null)
                return false;
            return Objects.equals(item, other.item);
        }

    }

    static class FailedSQLResult<T> extends FailedResult<T, SQLException> implements SQLResult<T> {

        FailedSQLResult(SQLException e) {
            super(e);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((exception == null) ? 0 : Objects.hash(exception.getErrorCode(), exception.getSQLState()));
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            FailedSQLResult<T> other = (FailedSQLResult<T>)obj;
            if (exception == null)
                return false;
            // Failures compare by error code and SQL state only. Two distinct exceptions with the
            // same code and state are equal, whatever their messages.
            return exception.getErrorCode() == other.exception.getErrorCode() &&
                    Objects.equals(exception.getSQLState(), other.exception.getSQLState());
        }

    }

    @SuppressWarnings("unchecked")
    public static interface IOResult<T> extends Result<T, IOException> {

        public static IOResult<Void> voidResult() {
            return (IOResult<Void>) VOID_IO_RESULT;
        }

        public static CompletionStage<IOResult<Void>> voidFuture() {
            return (CompletionStage<IOResult<Void>>) VOID_IO_RESULT_FUTURE;
        }

        @Override
        public default <U> IOResult<U> mapSuccess(final Function<? super T, ? extends U> fn) {
            return fold(left -> success(fn.apply(left)), IOResult::fail);
        }

        public default <U> IOResult<U> flatMapSuccess(final Function<? super T, ? extends IOResult<U>> fn) {
            return fold(fn::apply, IOResult::fail);
        }

        @Override
        public default IOException getException() {
            // On success this returns a new IOException instead of throwing.
            return right().orElseGet(IOException::new);
        }

        public static <T> IOResult<T> success(T item) {
            return new SuccessIOResult<>(item);
        }

        public static <T> IOResult<T> fail(IOException e) {
            return new FailedIOResult<>(e);
        }

        public static <T> CompletionStage<IOResult<T>> successAsync(T item) {
            return StageSupport.completedStage(new SuccessIOResult<>(item));
        }

        public static <T> CompletionStage<IOResult<T>> failAsync(IOException e) {
            return StageSupport.completedStage(new FailedIOResult<>(e));
        }

        public static <T> IOResult<T> failOrMarshal(Throwable throwable) {
            // A non-IOException becomes the cause of a new IOException.
            return fail(marshalThrowable(throwable, IOException.class, IOException::new));
        }

        public static <T> CompletionStage<IOResult<T>> failOrMarshalAsync(Throwable throwable) {
            return StageSupport.completedStage(failOrMarshal(throwable));
        }

    }

    static class SuccessIOResult<T> extends SuccessResult<T, IOException> implements IOResult<T> {

        SuccessIOResult(T item) {
            super(item);
        }

        @Override
        public IOException getException() {
            return IOResult.super.getException();
        }

    }

    static class FailedIOResult<T> extends FailedResult<T, IOException> implements IOResult<T> {

        FailedIOResult(IOException e) {
            super(e);
        }

    }

    /**
     * These shared instances must stay above the *_FUTURE fields. Static fields initialize in text
     * order, and a future declared earlier would wrap null.
     */
    @SuppressWarnings("unchecked")
    private static final Result<?, ?> VOID_RESULT = success(null);

    @SuppressWarnings("unchecked")
    private static final SQLResult<?> VOID_SQL_RESULT = SQLResult.success(null);

    @SuppressWarnings("unchecked")
    private static final IOResult<?> VOID_IO_RESULT = IOResult.success(null);

    /**
     * Shared by every voidfuture() caller. obtrudeValue or obtrudeException on it would change
     * what all of them see.
     */
    @SuppressWarnings("unchecked")
    private static final CompletableFuture<?> VOID_FUTURE = CompletableFuture.completedFuture(null);

    @SuppressWarnings("unchecked")
    private static final CompletionStage<? extends Result<?, ?>> VOID_RESULT_FUTURE = StageSupport.completedStage(VOID_RESULT);

    @SuppressWarnings("unchecked")
    private static final CompletionStage<? extends SQLResult<?>> VOID_SQL_RESULT_FUTURE = StageSupport.completedStage(
            VOID_SQL_RESULT);

    @SuppressWarnings("unchecked")
    private static final CompletionStage<? extends IOResult<?>> VOID_IO_RESULT_FUTURE = StageSupport.completedStage(VOID_IO_RESULT);

    @SuppressWarnings("unchecked")
    public static final CompletableFuture<Void> voidfuture() {
        return (CompletableFuture<Void>) VOID_FUTURE;
    }

    public static final <T, E extends Exception> Result<T, E> success(T item) {
        return new SuccessResult<>(item);
    }

    public static final <T, E extends Exception> Result<T, E> fail(E e) {
        return new FailedResult<>(e);
    }

    public static SQLException marshalSQLException(Throwable e) {
        if (e instanceof SQLException) {
            return (SQLException) e;
        } else if (e instanceof Exception) {
            // newGenericException takes an Exception, so Errors and other non-Exception throwables
            // are first wrapped in a plain Exception.
            return SQLStates.newGenericException((Exception) e);
        } else {
            return SQLStates.newGenericException(new Exception(e));
        }
    }

    @SuppressFBWarnings(value = "BC_UNCONFIRMED_CAST", justification = "cast is intentional")
    public static <E extends Exception> E marshalThrowable(
        Throwable e,
        Class<? extends E> clazz,
        Function<Throwable, E> f
    ) {
        // Uses the runtime class of e, so e must not be null. Subclasses pass through: an
        // SQLWarning with clazz SQLException is returned as itself.
        if (clazz.isAssignableFrom(e.getClass())) {
            return clazz.cast(e);
        } else {
            return f.apply(e);
        }
    }

    /**
     * If <tt>t</tt> has a cause and is an instance of one of <tt>clazz</tt>, return its cause. Otherwise return
     * <tt>t</tt>.
     * 
     * @param t
     *            the throwable to unwrap
     * @param clazz
     *            the wrapper types to unwrap
     * @return the cause of <tt>t</tt> or <tt>t</tt> itself
     */
    public static Throwable unwrapThrowable(final Throwable t, final Class<?>... clazz) {
        // Without a cause, t comes back even if it is a listed wrapper type. Only one level is
        // unwrapped: CompletionException(ExecutionException(IOException)) yields the
        // ExecutionException.
        if (t.getCause() == null) {
            return t;
        }
        if (clazz.length == 0) {
            return t;
        }
        // The single-class path skips building a stream and gives the same outcome as the else
        // branch.
        if (clazz.length == 1 ) {
            if (clazz[0].isAssignableFrom(t.getClass())){
                return t.getCause();
            }
        } else {
            if (Arrays.stream(clazz).anyMatch(c -> c.isAssignableFrom(t.getClass()))) {
                return t.getCause();
            }
        }
        return t;
    }

    /**
     * Blockingly get the value of a {@link CompletableFuture}, waiting at most the given time
     * 
     * @param <T>
     *            the resulting type
     * @param future
     *            the future
     * @return the result when it arrives
     * @throws IOException
     *             If this future was interrupted or otherwise completed exceptionally
     * @throws SQLException
     *             If this future was cancelled, timed out, or completed with an SQLException.
     */
    public static <T> T blockingGet(final CompletableFuture<T> future, final long timeout, final TimeUnit unit) throws IOException, SQLException {
        try {
            return future.get(timeout, unit);
        } catch (CompletionException e) {
            // IOException and SQLException causes are rethrown as they are. Anything else is
            // wrapped in an IOException.
            if (e.getCause() != null) {
                final Throwable unwrapped = unwrapThrowable(e.getCause(), CompletionException.class, ExecutionException.class);
                if (IOException.class.isAssignableFrom(unwrapped.getClass())) {
                    throw (IOException) unwrapped;
                } else if (SQLException.class.isAssignableFrom(unwrapped.getClass())) {
                    throw (SQLException) unwrapped;
                } else {
                    throw new IOException(unwrapped);
                }
            } else {
                throw new SQLException(e); 
            }
        } catch (CancellationException e) {
            throw SQLStates.OPERATION_CANCELED.cloneAndSpecify(
                String.format("Operation canceled by the client application, context: %s", e.getMessage()));
        } catch (InterruptedException e) {
            // Restores the interrupt flag, since the IOException replaces the InterruptedException
            // that carried it.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } catch (ExecutionException e) {
            if (e.getCause() != null) {
                final Throwable unwrapped = unwrapThrowable(e.getCause(), CompletionException.class, ExecutionException.class);
                if (IOException.class.isAssignableFrom(unwrapped.getClass())) {
                    throw (IOException) unwrapped;
                } else if (SQLException.class.isAssignableFrom(unwrapped.getClass())) {
                    throw (SQLException) unwrapped;
                } else {
                    throw new IOException(unwrapped);
                }
            } else {
                throw new IOException(e);
            }
        } catch (TimeoutException e) {
            // A timeout is reported as a cancellation, e.g. "after 30 SECONDS", but the future
            // itself is not cancelled and keeps running.
            throw SQLStates.OPERATION_CANCELED
                .cloneAndSpecify(String.format("Operation canceled by the client application after %d %s", timeout, unit.name()));
        }
    }

    /**
     * Blockingly get the value of a {@link CompletionStage}
     * 
     * @param <T>
     *            the resulting type
     * @param stage
     *            the stage
     * @return the result when it arrives
     * @throws IOException
     *             If this future was interrupted or otherwise completed exceptionally
     * @throws SQLException
     *             If this future was cancelled or completed with an SQLException.
     */
    public static <T> T blockingGet(final CompletionStage<T> stage) throws IOException, SQLException {
        // No time limit: this waits until the stage completes.
        return blockingGet(stage.toCompletableFuture());
    }

    /**
     * Blockingly get the value of a {@link CompletableFuture}
     * 
     * @param <T>
     *            the resulting type
     * @param future
     *            the future
     * @return the result when it arrives
     * @throws IOException
     *             If this future was interrupted or otherwise completed exceptionally
     * @throws SQLException
     *             If this future was cancelled or completed with an SQLException.
     */
    public static <T> T blockingGet(final CompletableFuture<T> future) throws IOException, SQLException {
        try {
            return future.get();
        } catch (CancellationException e) {
            throw SQLStates.OPERATION_CANCELED.cloneAndSpecify(
                String.format("Operation canceled by the client application, context: %s", e.getMessage()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } catch (ExecutionException e) {
            if (e.getCause() != null) {
                final Throwable unwrapped = unwrapThrowable(e.getCause(), CompletionException.class, ExecutionException.class);
                if (IOException.class.isAssignableFrom(unwrapped.getClass())) {
                    throw (IOException) unwrapped;
                } else if (SQLException.class.isAssignableFrom(unwrapped.getClass())) {
                    throw (SQLException) unwrapped;
                } else {
                    throw new IOException(unwrapped);
                }
            } else {
                throw new IOException(e); 
            }
        }
    }

    /**
     * Helper method to implement the blockingGet() pattern when handling a CompletionStage<OR> returning a
     * Result<T, E>. This helper function will unify the left and right branches of the OR to return directly
     * the Result. The onMarshal function converts a throwable raised by the stage into the Result's exception type.
     * See also {@link #blockingGetSQLResult(CompletionStage)}
     * 
     * @param <T>
     * @param <E>
     * @param stage
     *            The CompletionStage<OR> to be evaluated
     * @param onMarshal
     *            Function converting a throwable from the CompletionStage<OR> into an exception of type E
     * @return a concrete Result<T, E>
     */
    public static <T, E extends Exception> Result<T, E> blockingGetResult(
        final CompletionStage<? extends Result<T, E>> stage,
        Function<Throwable, E> onMarshal
    ) {
        try {
            // Failures are always returned, never thrown. Catching Throwable turns Errors into
            // failed results too, after one wrapper level is removed.
            return stage.toCompletableFuture().join();
        } catch (Throwable e) {
            // fail here builds a plain FailedResult, not an SQL or IO subtype.
            return fail(onMarshal.apply(unwrapThrowable(e, CompletionException.class, ExecutionException.class)));
        }
    }

    /**
     * Helper method to implement the blockingGet() pattern when handling a CompletionStage<OR> returning a Result<T,
     * SQLException>. This helper function will unify the left and right branches of the OR to return directly the
     * Result
     * 
     * @param <T>
     * @param stage
     *            The CompletionStage<OR> to be evaluated
     * @return a concrete Result<T, E>
     */
    public static <T> SQLResult<T> blockingGetSQLResult(final CompletionStage<SQLResult<T>> stage) {
        try {
            return stage.toCompletableFuture().join();
        } catch (Throwable e) {
            // A SQLException cause is kept as is; other causes are converted by
            // marshalSQLException.
            return SQLResult.failOrMarshal(unwrapThrowable(e, CompletionException.class, ExecutionException.class));
        }
    }

    /**
     * Helper method to implement the blockingGet() pattern when handling a CompletionStage<OR> returning a Result<T,
     * IOException>. This helper function will unify the left and right branches of the OR to return directly the
     * Result. See also {@link #blockingGetResult(CompletionStage, Function)}
     * 
     * @param <T>
     * @param stage
     *            The CompletionStage<OR> to be evaluated
     * @return a concrete Result<T, E>
     */
    public static <T> IOResult<T> blockingGetIOResult(final CompletionStage<IOResult<T>> stage) {
        try {
            return stage.toCompletableFuture().join();
        } catch (Throwable e) {
            // An IOException cause is kept as is; other causes are wrapped in a new IOException.
            return IOResult.failOrMarshal(unwrapThrowable(e, CompletionException.class, ExecutionException.class));
        }
    }

    /**
     * Helper method to implement the blockingGet() pattern when handling a CompletionStage<OR> returning a
     * TransportResult<T>.
     * 
     * @param <T>
     * @param stage
     *            The CompletionStage<OR> to be evaluated
     * @return a concrete TransportResult<T>
     */
    public static <T> TransportResult<T> blockingGetTransportResult(final CompletionStage<TransportResult<T>> stage) {
        try {
            return stage.toCompletableFuture().join();
        } catch (Throwable e) {
            return TransportResult.failOrMarshal(unwrapThrowable(e, CompletionException.class, ExecutionException.class));
        }
    }

    /**
     * A single daemon thread, so pending sleeps never keep the JVM alive. It only handles timing,
     * not the work itself.
     */
    static final ScheduledExecutorService SCHEDULER = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
        final Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });

    public static CompletionStage<Void> sleep(final long timeout, final TimeUnit unit) {
        // The scheduler thread only hands r off, so stages chained on this one never run on, or
        // hold up, the single SCHEDULER thread. A zero or negative delay schedules r at once.
        return CompletableFuture.supplyAsync(
            Functions::noopBoxedVoid,
            // after the delay, run the completion on the common pool
            r -> SCHEDULER.schedule(() -> Executors.commonPool().execute(r), timeout, unit) 
        );
    }

}
