package org.h2.engine;

import java.util.LinkedHashSet;

import org.h2.pagestore.db.PageStoreTable;
import org.h2.result.Row;
import org.h2.table.Table;
import org.h2.value.Value;

/**
 * A session: creates rows and runs the cleanup of changed tables at commit.
 */
public class Session {

    private final LinkedHashSet<Table> onCommitCleanTables = new LinkedHashSet<>();

    /**
     * The memory estimate is not used, and the new row's key stays 0 until set.
     */
    public Row createRow(Value[] data, int memory) {
        return new Row(data);
    }

    /**
     * Remembers a table whose scan index has cleanup to do at commit.
     *
     * @param table the table
     */
    public void addOnCommitCleanTable(Table table) {
        onCommitCleanTables.add(table);
    }

    /**
     * Commits: runs the cleanup of each remembered table once, then forgets them.
     */
    public void commit() {
        // Each table runs once, in the order it was first added; the cast means only page-store
        // tables may be added.
        for (Table table : onCommitCleanTables) {
            ((PageStoreTable) table).getScanIndex().postCommitCleanup();
        }
        // Reached only if every cleanup returns normally; otherwise the tables stay remembered.
        onCommitCleanTables.clear();
    }
}
