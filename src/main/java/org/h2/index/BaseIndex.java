/*
 * Base of the indexes of a table: the constructor keeps the table and takes its database, which
 * subclasses reach through the two protected fields, and every other operation is abstract.
 * Subclasses store and remove rows, look them up by key, walk them through a Cursor from find,
 * answer cost, row count and plan questions for the planner, and drop or truncate their contents.
 */
package org.h2.index;

import org.h2.command.dml.AllColumnsForPlan;
import org.h2.engine.Database;
import org.h2.engine.Session;
import org.h2.result.Row;
import org.h2.result.SearchRow;
import org.h2.result.SortOrder;
import org.h2.table.Column;
import org.h2.table.IndexColumn;
import org.h2.table.Table;
import org.h2.table.TableFilter;

/**
 * The base of an index of a table.
 */
public abstract class BaseIndex {

    protected final Table table;
    protected final Database database;

    protected BaseIndex(Table table, int id, String name, IndexColumn[] columns, IndexType indexType) {
        this.table = table;
        // The table must not be null, as its database is read here.
        this.database = table.getDatabase();
    }

    public abstract void remove(Session session);

    public abstract void truncate(Session session);

    public abstract Row getRow(Session session, long key);

    public abstract void add(Session session, Row row);

    public abstract void remove(Session session, Row row);

    public abstract String getCreateSQL();

    public abstract void close(Session session);

    /**
     * The scans shown pass null for both bounds to walk every row.
     */
    public abstract Cursor find(Session session, SearchRow first, SearchRow last);

    public abstract double getCost(Session session, int[] masks, TableFilter[] filters, int filter,
            SortOrder sortOrder, AllColumnsForPlan allColumnsSet);

    public abstract long getRowCount(Session session);

    public abstract int getColumnIndex(Column col);

    public abstract boolean isFirstColumn(Column column);

    public abstract void checkRename();

    public abstract boolean needRebuild();

    public abstract boolean canGetFirstOrLast();

    public abstract Cursor findFirstOrLast(Session session, boolean first);

    public abstract long getRowCountApproximation();

    public abstract long getDiskSpaceUsed();

    public abstract String getPlanSQL();
}
