package org.h2.pagestore.db;

import org.h2.result.Row;

/**
 * An index that can be walked row by row.
 */
public interface ScanIndexIface {

    /**
     * Gets the row after the given one.
     *
     * @param row the current row, or null for the first
     * @return the next row, or null at the end
     */
    Row getNextRow(Row row);
}
