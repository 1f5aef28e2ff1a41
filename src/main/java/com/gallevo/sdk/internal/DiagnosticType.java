package com.gallevo.sdk.internal;

/**
 * Kinds of diagnostic entries in the debug data. This SDK version records none.
 */
public enum DiagnosticType {
    ;

    public final int value;

    private DiagnosticType(int value) {
        this.value = value;
    }
}
