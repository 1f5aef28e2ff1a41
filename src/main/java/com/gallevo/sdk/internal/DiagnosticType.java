package com.gallevo.sdk.internal;

/**
 * Kinds of diagnostic entries in the debug data. This SDK version records none.
 */
public enum DiagnosticType implements ValueProvider {
    ;

    public final int value;

    private DiagnosticType(int value) {
        this.value = value;
    }

    @Override
    public final int getValue() {
        return this.value;
    }
}
