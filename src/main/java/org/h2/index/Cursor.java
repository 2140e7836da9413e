package org.h2.index;

import org.h2.result.Row;

/**
 * Walks the rows that an index finds.
 */
public interface Cursor {

    /**
     * Moves to the next row.
     *
     * @return true if there is one
     */
    boolean next();

    /**
     * The row reached by the last next call that returned true.
     */
    Row get();
}
