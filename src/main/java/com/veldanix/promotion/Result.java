package com.veldanix.promotion;

/**
 * The outcome of a download: Success with its data, Error or TimeOut with the exception behind it.
 */
public abstract class Result<T> {

    /**
     * The private constructor limits subclasses to the three nested here, so instanceof checks on
     * them cover every case.
     */
    private Result() {
    }

    public static final class Success<T> extends Result<T> {
        public final T data;

        public Success(T data) {
            this.data = data;
        }
    }

    public static final class Error<T> extends Result<T> {
        public final Exception exception;

        public Error(Exception exception) {
            this.exception = exception;
        }
    }

    public static final class TimeOut<T> extends Result<T> {
        public final Exception exception;

        public TimeOut(Exception exception) {
            this.exception = exception;
        }
    }
}
