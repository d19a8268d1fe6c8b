// Stand-in for Play services' Task (play-services-tasks): the finished result of a call, or the
// exception it ended with.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** The result; the exception it ended with is thrown when it has the given type. */
    public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
        if (exception != null) {
            if (exceptionType.isInstance(exception)) throw exceptionType.cast(exception);
            throw new IllegalStateException(exception);
        }
        return result;
    }
}
