package org.h2.pagestore.db;

import org.h2.engine.Database;
import org.h2.engine.Session;
import org.h2.result.Row;
import org.h2.table.Table;

/**
 * A page-store table: keeps its rows in a multiplexed scan index.
 */
public class PageStoreTable extends Table {

    private final MultiplexedScanIndex scanIndex;
    private final boolean persistData;
    private final boolean containsLargeObject;
    private boolean updating;
    private long rowCount;

    public PageStoreTable(Database database, int id, String name, boolean persistData,
            boolean containsLargeObject, boolean noUndo) {
        super(database, id, name, noUndo);
        this.persistData = persistData;
        this.containsLargeObject = containsLargeObject;
        // Built last, after persistData and containsLargeObject are set, because the index is
        // handed this table while it is still being constructed.
        scanIndex = new MultiplexedScanIndex(this, id, null, null, noUndo);
    }

    public MultiplexedScanIndex getScanIndex() {
        return scanIndex;
    }

    public void addRow(Session session, Row row) {
        scanIndex.add(session, row);
        // The count changes only after the index accepts the row; if add throws, it stays as it
        // was.
        rowCount++;
    }

    public void removeRow(Session session, Row row) {
        scanIndex.remove(session, row);
        rowCount--;
    }

    /**
     * Replaces a row; the new row carries the old row's key in column 0.
     *
     * @param session the session
     * @param oldRow the row to replace
     * @param newRow the row that takes its place
     */
    public void updateRow(Session session, Row oldRow, Row newRow) {
        // True only between the removal and the add below; the finally clears it even if either
        // throws.
        updating = true;
        try {
            // Goes to the index directly, so rowCount is the same before and after an update.
            scanIndex.remove(session, oldRow);
            scanIndex.add(session, newRow);
        } finally {
            updating = false;
        }
    }

    public boolean isUpdating() {
        return updating;
    }

    public boolean getContainsLargeObject() {
        return containsLargeObject;
    }

    public boolean isPersistData() {
        return persistData;
    }

    /**
     * Overwrites the counter that addRow and removeRow keep.
     */
    public void setRowCount(long rowCount) {
        this.rowCount = rowCount;
    }

    public long getRowCountApproximation() {
        return rowCount;
    }
}
