/*
 * Holds one long per value; getInt narrows it by a plain cast, so values outside the int range
 * wrap.
 */
package org.h2.value;

/**
 * One column value.
 */
public final class Value {

    private final long value;

    private Value(long value) {
        this.value = value;
    }

    public static Value get(long value) {
        return new Value(value);
    }

    public long getLong() {
        return value;
    }

    public int getInt() {
        return (int) value;
    }
}
