/*
 * Builds one page-store table, gives two rows to each of multiplexes 1 and 2 under keys reserved
 * from the scan index, and prints a full scan. It then removes every row of multiplex 1, commits
 * so the session runs the cleanup of the tables it remembered, prints the scan again and ends with
 * the index's plan SQL.
 */
import org.h2.engine.Database;
import org.h2.engine.Session;
import org.h2.index.Cursor;
import org.h2.pagestore.db.MultiplexedScanIndex;
import org.h2.pagestore.db.PageStoreTable;
import org.h2.result.Row;
import org.h2.value.Value;

/**
 * Stores rows of two multiplexes, scans them, empties one multiplex and scans again.
 */
public class ScanIndexExample {

    public static void main(String[] args) {
        Session session = new Session();
        PageStoreTable table = new PageStoreTable(new Database(), 1, "ORDERS", true, false, false);
        MultiplexedScanIndex index = table.getScanIndex();
        for (int multiplex = 1; multiplex <= 2; multiplex++) {
            for (int i = 0; i < 2; i++) {
                long key = index.getNextPrimaryKey(session, multiplex);
                // Column 0 repeats the reserved key, column 1 holds the multiplex and column 2 a
                // value such as 201 for multiplex 2 with i = 1.
                Value[] data = {Value.get(key), Value.get(multiplex), Value.get(100 * multiplex + i)};
                table.addRow(session, session.createRow(data, 1));
            }
        }
        print(session, index);
        index.removeAll(session, 1);
        session.commit();
        System.out.println("after removeAll(1) and commit:");
        print(session, index);
        System.out.println(index.getPlanSQL());
    }

    private static void print(Session session, MultiplexedScanIndex index) {
        Cursor cursor = index.find(session, null, null);
        while (cursor.next()) {
            Row row = cursor.get();
            System.out.println("key " + row.getKey() + ", multiplex " + row.getValue(1).getInt()
                    + ", value " + row.getValue(2).getLong());
        }
    }
}
