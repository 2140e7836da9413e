package org.h2.result;

import org.h2.value.Value;

/**
 * A row of a table: its column values and its key.
 */
public class Row implements SearchRow {

    private final Value[] data;
    /**
     * 0 until setKey is called.
     */
    private long key;
    private boolean deleted;

    public Row(Value[] data) {
        this.data = data;
    }

    public Value getValue(int index) {
        return data[index];
    }

    public long getKey() {
        return key;
    }

    public void setKey(long key) {
        this.key = key;
    }

    /**
     * A row without data only holds a key.
     *
     * @return true if the row has no data
     */
    public boolean isEmpty() {
        // A null data array marks a key-only row; getValue on such a row throws a
        // NullPointerException.
        return data == null;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
