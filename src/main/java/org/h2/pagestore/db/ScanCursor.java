/*
 * Walks a scan index row by row: next hands the index the current row, starting with null, and
 * keeps the answer until that answer is null.
 */
package org.h2.pagestore.db;

import org.h2.index.Cursor;
import org.h2.result.Row;

/**
 * The cursor of a scan index.
 */
public class ScanCursor implements Cursor {

    private final ScanIndexIface scan;
    private Row row;

    public ScanCursor(ScanIndexIface scan) {
        this.scan = scan;
    }

    @Override
    public boolean next() {
        row = scan.getNextRow(row);
        return row != null;
    }

    @Override
    public Row get() {
        return row;
    }
}
