package com.gallevo.sdk.internal;

/**
 * Runtime exception that carries no stack trace and ignores causes.
 */
public final class StacklessRuntimeException extends RuntimeException {
    /**
     * Throwable's constructor calls this, so no stack is ever captured and getStackTrace returns
     * an empty array.
     */
    @Override
    public final synchronized Throwable fillInStackTrace() {
        return this;
    }

    /**
     * Any cause passed here is discarded, so getCause stays null.
     */
    @Override
    public final synchronized Throwable initCause(Throwable cause) {
        return this;
    }
}
