/*
 * Exercises the multiplexed scan index through a page-store table and a session. Each test opens a
 * table, reserves keys per multiplex, adds and removes rows, and checks keys, scan order, row
 * counts and what session.commit changes. The asserted keys show 256-key batches starting at
 * FIRST, each owned by one multiplex. No-undo tables, opened with true, are expected to drop
 * emptied batches at once, and undo tables only at commit.
 */
package org.h2.pagestore.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.h2.engine.Database;
import org.h2.engine.Session;
import org.h2.index.Cursor;
import org.h2.message.DbException;
import org.h2.result.Row;
import org.h2.value.Value;
import org.junit.Test;

public class MultiplexedScanIndexTest {

    /**
     * First key the tests expect the index to hand out; batch starts then follow at FIRST + 256,
     * FIRST + 512 and so on.
     */
    private static final long FIRST = 2304;

    private final Database database = new Database();
    /**
     * JUnit builds a new instance for each test, so the session and its remembered tables never
     * carry over between tests.
     */
    private final Session session = new Session();
    private PageStoreTable table;
    private MultiplexedScanIndex index;

    private void open(boolean noUndo) {
        table = new PageStoreTable(database, 1, "ORDERS", true, false, noUndo);
        index = table.getScanIndex();
    }

    /**
     * Column 0 holds the key value and column 1 the multiplex; the row's own key stays 0 until the
     * index sets it.
     */
    private Row row(long key, int multiplex) {
        return session.createRow(new Value[] {Value.get(key), Value.get(multiplex)}, 1);
    }

    private Row add(long key, int multiplex) {
        Row row = row(key, multiplex);
        table.addRow(session, row);
        return row;
    }

    private Row addNext(int multiplex) {
        return add(index.getNextPrimaryKey(session, multiplex), multiplex);
    }

    private List<Long> scan() {
        List<Long> keys = new ArrayList<>();
        Cursor cursor = index.find(session, null, null);
        while (cursor.next()) {
            keys.add(cursor.get().getKey());
        }
        return keys;
    }

    @Test
    public void storesRowsOfTwoMultiplexes() {
        open(false);
        Row last = null;
        // 257 keys fill the first batch of multiplex 1 and spill one into a second batch at FIRST
        // + 256, so multiplex 2 starts a third batch at FIRST + 512.
        for (int i = 0; i < 257; i++) {
            last = addNext(1);
        }
        assertEquals(FIRST + 256, last.getKey());
        assertEquals(FIRST + 512, addNext(2).getKey());
        Row appended = add(0, 2);
        assertSame(appended, index.getRow(session, appended.getKey()));
        // 259 is 257 rows of multiplex 1 plus two of multiplex 2.
        assertEquals(259, index.getRowCount(session));
    }

    @Test
    public void scanGoesInBatchOrderAndSkipsReservedKeys() {
        open(false);
        addNext(1);
        index.getNextPrimaryKey(session, 1);
        addNext(2);
        addNext(1);
        // Keys given are FIRST, a reserved FIRST + 1 without a row, FIRST + 256 for multiplex 2,
        // then FIRST + 2; batch order puts FIRST + 2 before FIRST + 256 and skips FIRST + 1.
        assertEquals(Arrays.asList(FIRST, FIRST + 2, FIRST + 256), scan());
    }

    @Test
    public void undoTableDropsEmptiedBatchOnlyAtCommit() {
        open(false);
        Row row = add(FIRST, 1);
        add(FIRST + 256, 1);
        table.removeRow(session, row);
        // Before a commit the emptied first batch is still there, so the row gets FIRST back.
        table.addRow(session, row);
        assertEquals(FIRST, row.getKey());
        table.removeRow(session, row);
        session.commit();
        // After the commit the emptied batch is gone and the row lands in a new batch at FIRST +
        // 512.
        table.addRow(session, row);
        assertEquals(FIRST + 512, row.getKey());
        assertEquals(Arrays.asList(FIRST + 256, FIRST + 512), scan());
    }

    @Test
    public void noUndoTableDropsEmptiedBatchAtOnceUnlessLastOfMultiplex() {
        open(true);
        Row first = add(FIRST, 1);
        Row last = add(FIRST + 256, 1);
        table.removeRow(session, last);
        // Emptying the multiplex's newest batch keeps it, so the row gets FIRST + 256 again.
        table.addRow(session, last);
        assertEquals(FIRST + 256, last.getKey());
        table.removeRow(session, first);
        // Emptying the older batch drops it at once, so the row moves to a new batch at FIRST +
        // 512.
        table.addRow(session, first);
        assertEquals(FIRST + 512, first.getKey());
    }

    @Test
    public void updateKeepsKeyAndRowCount() {
        open(false);
        Row old = addNext(1);
        addNext(1);
        Row updated = row(old.getKey(), 1);
        // updateRow removes and adds through the index without changing the table's count, so both
        // counts stay 2.
        table.updateRow(session, old, updated);
        assertEquals(old.getKey(), updated.getKey());
        assertSame(updated, index.getRow(session, old.getKey()));
        assertEquals(2, index.getRowCount(session));
        assertEquals(2, table.getRowCountApproximation());
    }

    @Test
    public void clearPrimaryKeyAndReuseOfOldestBatch() {
        open(true);
        for (int i = 0; i < 257; i++) {
            index.getNextPrimaryKey(session, 1);
        }
        // FIRST + 5 is reserved without a row, so clearing it releases a reservation.
        assertTrue(index.clearPrimaryKey(session, 1, FIRST + 5));
        Row removed = add(FIRST + 6, 1);
        table.removeRow(session, removed);
        // After its row is removed, FIRST + 6 holds neither a row nor a reservation.
        assertFalse(index.clearPrimaryKey(session, 1, FIRST + 6));
        assertEquals(FIRST + 257, index.getNextPrimaryKey(session, 1));
        // Plain reservation continues the newest batch; with true the freed FIRST + 5 of the
        // oldest batch is expected back.
        assertEquals(FIRST + 5, index.getNextPrimaryKey(session, 1, true));
        // keys of existing batches beyond their filled slots, or below the first key, hold no row
        assertFalse(index.clearPrimaryKey(session, 1, FIRST + 300));
        assertNull(index.getRow(session, FIRST - 1));
    }

    @Test
    public void removeAllReturnsOnlyThatMultiplexsRows() {
        open(true);
        Row a = add(FIRST, 1);
        Row b = add(FIRST + 256, 1);
        Row other = addNext(2);
        // Only multiplex 1's rows come back, the newer batch's row first.
        assertEquals(Arrays.asList(b, a), index.removeAll(session, 1));
        assertEquals(Arrays.asList(other.getKey()), scan());
        assertEquals(1, index.getRowCount(session));
    }

    @Test
    public void killMultiplex() {
        open(true);
        addNext(1);
        Row other = addNext(2);
        index.killMultiplex(session, 1);
        assertEquals(Arrays.asList(other.getKey()), scan());

        open(false);
        Row row = addNext(1);
        index.removeAll(session, 1);
        index.killMultiplex(session, 1);
        // With the rows removed first, killing an undo table's multiplex leaves the row gone after
        // commit.
        session.commit();
        assertNull(index.getRow(session, row.getKey()));
        addNext(1);
        index.killMultiplex(session, 1);
        // Killing a multiplex that still holds a row in an undo table is expected to make commit
        // throw.
        assertThrows(IllegalStateException.class, session::commit);
    }

    @Test
    public void commitFreesKeysOfUndoTablesLastBatch() {
        open(false);
        Row row = addNext(1);
        addNext(1);
        table.removeRow(session, row);
        // Until commit the freed key FIRST is not handed out again, so the next key is FIRST + 2.
        assertEquals(FIRST + 2, index.getNextPrimaryKey(session, 1));
        session.commit();
        assertEquals(FIRST, index.getNextPrimaryKey(session, 1));
    }

    @Test
    public void truncate() {
        table = new PageStoreTable(database, 1, "P", true, true, false);
        // Table 2 is not persisted; both tables hold one LOB each.
        PageStoreTable temporary = new PageStoreTable(database, 2, "T", false, true, false);
        database.getLobStorage().addLob(1, new byte[1]);
        database.getLobStorage().addLob(2, new byte[1]);
        index = table.getScanIndex();
        Row removed = add(FIRST, 1);
        add(FIRST + 256, 1);
        table.removeRow(session, removed);
        index.killMultiplex(session, 1);
        index.truncate(session);
        temporary.getScanIndex().truncate(session);
        assertEquals(Arrays.asList(), scan());
        assertEquals(0, table.getRowCountApproximation());
        // Only the persisted table's LOBs are expected to go; the other table keeps its one LOB.
        assertTrue(database.getLobStorage().getLobs(1).isEmpty());
        assertEquals(1, database.getLobStorage().getLobs(2).size());

        // batches emptied or killed before the truncate must not touch new batches at commit
        add(FIRST, 1);
        add(FIRST + 256, 1);
        // The removal and kill made before the truncate must leave these new rows in place through
        // the commit.
        session.commit();
        assertEquals(Arrays.asList(FIRST, FIRST + 256), scan());
    }

    @Test
    public void plannerAnswersAndErrors() {
        open(false);
        table.addRow(session, row(0, 1));
        // One stored row gives a cost of 1001.0.
        assertEquals(1001.0, index.getCost(session, null, null, 0, null, null), 0);
        assertEquals("ORDERS.tableScan", index.getPlanSQL());
        assertThrows(DbException.class, index::checkRename);
        assertThrows(DbException.class, () -> index.findFirstOrLast(session, true));
        Row beyond = row(FIRST + 10, 1);
        beyond.setKey(FIRST + 10);
        // A key past the filled slots of its batch is expected to raise error code 90112, which
        // the message carries in brackets.
        DbException e = assertThrows(DbException.class, () -> index.remove(session, beyond));
        assertTrue(e.getMessage().contains("90112"));
    }
}
