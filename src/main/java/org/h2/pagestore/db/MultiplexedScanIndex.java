/*
 * Stores table rows in fixed-size batches of 256 keys, held in a map by batch number, so a row's
 * key is FIRST_KEY plus batch number times 256 plus its slot. Each batch belongs to one multiplex
 * and sits on two doubly linked lists: a global one in creation (and so ascending key) order that
 * scans walk, and a per-multiplex one that key allocation and multiplex deletion walk, with
 * lastBatches holding each multiplex's tail. Rows arrive either at an explicit key through setRow,
 * which creates missing batches on the way, or at the next free slot of the multiplex's tail
 * batch. For tables with undo, emptied batches and killed multiplexes are only recorded during the
 * transaction and reclaimed by postCommitCleanup, while no-undo tables reclaim them at once.
 */
package org.h2.pagestore.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.h2.command.dml.AllColumnsForPlan;
import org.h2.embedded.FWDMultiplexedIndex;
import org.h2.engine.Session;
import org.h2.index.BaseIndex;
import org.h2.index.Cursor;
import org.h2.index.IndexType;
import org.h2.message.DbException;
import org.h2.result.Row;
import org.h2.result.SearchRow;
import org.h2.result.SortOrder;
import org.h2.table.Column;
import org.h2.table.IndexColumn;
import org.h2.table.TableFilter;

/**
 * A multiplexed scan index stores rows.
 */
public class MultiplexedScanIndex extends BaseIndex implements FWDMultiplexedIndex, ScanIndexIface {

    /**
     * Number of key slots per batch; a key maps to batch (key-FIRST_KEY)/256 and slot
     * (key-FIRST_KEY)%256.
     */
    private static final long BATCH_SIZE = 256;
    /**
     * Lowest key this index hands out, 2304, so batch 0 covers keys 2304 to 2559; setRow refuses
     * any key below it.
     */
    private static final long FIRST_KEY = BATCH_SIZE*9;

    //Core data structures
    private final HashMap<Long, Batch> batches = new HashMap<>();

    //Structures to keep track of batches for a given multiplex
    private final HashMap<Long, Batch> lastBatches = new HashMap<>();
    /**
     * Head and tail of the global batch list; getNextRow starts scans at firstBatch and
     * notifyNewBatch appends after lastBatch.
     */
    private Batch firstBatch = null;
    private Batch lastBatch = null;

    //Used batches (batches which at least one row has been added to or removed from)
    private final HashMap<Long, Batch> usedBatches = new HashMap<>();
    private final PageStoreTable tableData;

    /**
     * When true, freed slots are tracked and empty batches are dropped immediately instead of
     * waiting for commit.
     */
    private final boolean noUndo;

    /**
     * Live row count; placeholder rows from getNextPrimaryKey are not counted here.
     */
    private long rowCount = 0;
    /**
     * Next batch number to create; batch numbers only grow, so the global list stays in key order
     * until truncate resets it.
     */
    private long nextOffset = 0;
    /**
     * Batch numbers of killed multiplexes awaiting commit; killedMultiplexesCleanup requires each
     * to be empty by then.
     */
    private final List<Long> killedBatches = new ArrayList<>();

    public MultiplexedScanIndex(PageStoreTable table, int id, IndexColumn[] columns, IndexType indexType, boolean noUndo) {
        super(table, id, table.getName() + "_DATA", columns, indexType);
        this.tableData = table;
        this.noUndo = noUndo;
        nextOffset=0;
    }

    /**
     * Drops the index.
     *
     * @param session the session
     */
    @Override
    public void remove(Session session) {
        // Dropping the index just discards all batches, same as truncate.
        truncate(session);
    }

    @Override
    public void truncate(Session session) {
        // Large objects are removed only for persistent tables that can hold them, before the
        // batches referencing them are dropped.
        if (tableData.getContainsLargeObject() && tableData.isPersistData()) {
            database.getLobStorage().removeAllForTable(table.getId());
        }
        batches.clear();
        lastBatches.clear();
        usedBatches.clear();
        killedBatches.clear();
        tableData.setRowCount(0);
        rowCount = 0;
        nextOffset = 0;
        firstBatch = null;
        lastBatch  = null;

    }

    /**
     * Collects every live row of the multiplex and empties its slots, keeping the batches
     * themselves.
     */
    public ArrayList<Row> removeAll(Session session, int multiplex) {
        return killMultiplex(session,multiplex,true);
    }

    @Override
    public Row getRow(Session session, long key) {
        // Example: key 2604 gives offset 300, so batch 1, slot 44; a missing batch or slot past
        // the batch end yields null.
        key -= FIRST_KEY;
        return batches.containsKey(key/ BATCH_SIZE)?
               batches.get(key/BATCH_SIZE).get((int)(key%BATCH_SIZE)):null;
    }

    /**
     * Column 0 carries the wanted key and column 1 the multiplex; if the key is below FIRST_KEY or
     * its batch was already removed, the row goes into a newly created batch of its multiplex with
     * a fresh key instead.
     */
    @Override
    public void add(Session session, Row row) {
        // don't use the session at all
        if(!setRow(row.getValue(0).getLong(),row))  {
            //Notice that we use the multiplex of the row here
            add(row,row.getValue(1).getInt(),true);
        }
        // Counted whether the row went to its requested key or to a new batch.
        rowCount++;
    }


    /**
     * Runs after commit for tables registered through addOnCommitCleanTable: killed batches are
     * dropped first, then each used batch is either reclaimed if empty or, if it is its
     * multiplex's tail, has its null slots collected so later adds can refill them.
     */
    public void postCommitCleanup() {
        killedMultiplexesCleanup();
        for(Map.Entry<Long,Batch> usedBatch : usedBatches.entrySet()) {
            Batch usedB = usedBatch.getValue();
            Batch lastBatchForMultiplex = lastBatches.get(usedB.multiplex);
            Long batchN = usedBatch.getKey();
            if(usedB.isEmpty()){
                batchCleanUp(usedB,lastBatchForMultiplex,batchN);
            } else if(lastBatchForMultiplex == usedB){
                usedB.rebuildFree();
            }
        }

        this.usedBatches.clear();
    }

    /**
     * Each queued batch must have been emptied by the time of commit; a non-empty one aborts with
     * IllegalStateException and leaves the remaining entries queued.
     */
    public void killedMultiplexesCleanup() {
        for(Long batchN : this.killedBatches) {
            Batch b = this.batches.get(batchN);
            if(b.isEmpty()) {
                this.batches.remove(batchN);
                this.usedBatches.remove(batchN);

                Long multiplex = b.multiplex;
                if(this.lastBatches.get(multiplex) == b) {
                    this.lastBatches.remove(multiplex);
                }
                notifyRemovedBatch(b);
            } else {
                // Recovers the batch number from the batch's first key for the error message.
                long n = (b.offset-FIRST_KEY)/BATCH_SIZE;
                throw new IllegalStateException("Requested to remove batch "+n+" with mutliplex "+b.multiplex);
            }
        }
        this.killedBatches.clear();
    }

    @Override
    public void remove(Session session, Row row) {

        //We acccess the batch for the row and remove it
        //Then we need to do additional bookkeeping to mark this batch as used
        Long batchN = (row.getKey()-FIRST_KEY)/BATCH_SIZE;
        Batch batch = batches.get(batchN);

        // During an update the slot is vacated only to be refilled by set, so cardinality and
        // free-slot tracking are left alone.
        boolean updating = tableData.isUpdating();
        batch.remove(row,updating);
        rowCount--;

        // Undo tables defer reclaiming until commit, since a rollback may put the row back.
        if(!updating&&(!noUndo)) {
            usedBatches.put(batchN,batch);
            session.addOnCommitCleanTable(table);
        }


        if(!updating&&batch.isEmpty()) {
            //If it's a no-undo table we can clean this batch if it's empty
            //If it's neither a no-undo table nor an updating operation, then we should keep everything as-is until the current session commits
            //a) To check again for rows being left in the batch
            //b) To recover from a potential rollback
            long multiplex = row.getValue(1).getInt();
            Batch lastBatchForMultiplex = lastBatches.get(multiplex);
            // Only no-undo tables reclaim the emptied batch right away; undo tables leave it to
            // postCommitCleanup.
            if(noUndo) {
                batchCleanUp(batch,lastBatchForMultiplex,batchN);
            }
        }

    }

    /**
     * A multiplex's tail batch is kept but emptied so the multiplex still has a batch to add into;
     * any other batch is removed from the map and unlinked from both lists.
     */
    private void batchCleanUp(Batch batch, Batch lastBatch, Long batchIdx) {
        if(lastBatch!=batch) {
            //If this isn't the last batch we can get rid of it safely
            notifyRemovedBatch(batches.remove(batchIdx));
        } else {
            //If it is, we should keep it for the multiplex
            batch.clear();
        }
    }

    @Override
    public Row getNextRow(Row row) {
        long key;
        Batch current;
        // A null row starts a scan at the head of the global list with key -1, which
        // Batch.getNextRow clamps to slot 0.
        if(row == null) {
            if ((!batches.isEmpty())&&(rowCount!=0)) {
                key = -1;
                current = firstBatch;

            } else {
                return null;
            }
        } else {
            key = row.getKey();
            current = batches.get((key-FIRST_KEY)/BATCH_SIZE);
        }

        // Walks slot by slot; when a batch is exhausted the same key is kept, and since later
        // batches have larger offsets the position clamps to their slot 0.
        while(current!=null) {
            Long nextKey = current.getNextRow(key);
            if (nextKey == null) {
                current = current.nextBatch;
                continue;
            } else {
                key = nextKey;
                Row nextRow = current.get((int) ((key - FIRST_KEY) % BATCH_SIZE));
                // Empty slots and empty rows are skipped by looping again with the advanced key in
                // the same batch.
                if(nextRow==null || nextRow.isEmpty()) continue;
                return nextRow;
            }
        }
        
        return null;
    }

    @Override
    public String getCreateSQL() {
        return null;
    }

    @Override
    public void close(Session session) {
        // nothing to do
    }

    @Override
    public Cursor find(Session session, SearchRow first, SearchRow last) {
        return new ScanCursor(this);
    }

    @Override
    public double getCost(Session session, int[] masks,
            TableFilter[] filters, int filter, SortOrder sortOrder, AllColumnsForPlan allColumnsSet) {
        // Fixed penalty of 1000 over the row estimate so a full scan is costed above the row count
        // alone.
        return tableData.getRowCountApproximation() + 1000L;
    }

    @Override
    public long getRowCount(Session session) {
        return rowCount;
    }

    @Override
    public int getColumnIndex(Column col) {
        // the scan index cannot use any columns
        return -1;
    }

    @Override
    public boolean isFirstColumn(Column column) {
        return false;
    }

    @Override
    public void checkRename() {
        throw DbException.getUnsupportedException("SCAN");
    }

    @Override
    public boolean needRebuild() {
        return false;
    }

    @Override
    public boolean canGetFirstOrLast() {
        return false;
    }

    @Override
    public Cursor findFirstOrLast(Session session, boolean first) {
        throw DbException.getUnsupportedException("SCAN");
    }

    @Override
    public long getRowCountApproximation() {
        return rowCount;
    }

    @Override
    public long getDiskSpaceUsed() {
        // TODO estimate disk space usage
        return 0;
    }

    @Override
    public String getPlanSQL() {
        StringBuilder buff = new StringBuilder();
        table.getSQL(buff, false).append(".tableScan");
        return buff.toString();
    }

    @Override
    public long getNextPrimaryKey(Session s, int multiplex) {
        return getNextPrimaryKey(s,multiplex, false);
    }

    /**
     * Reserves a key by placing a one-column placeholder row in a batch of the multiplex and
     * returning the key it was given; the caller is expected to later fill that key through add,
     * or release it with clearPrimaryKey.
     */
    public long getNextPrimaryKey(Session s, int multiplex, boolean reuse) {
        Row row = s.createRow(null, 1);
        // Reuse scans the multiplex's batches from its first one forward for one with a free slot;
        // it only applies to no-undo tables, where batches track free slots.
        if(reuse&&table.isNoUndo()) {
            Batch lastB = lastBatches.get((long)multiplex);
            if(lastB==null) {
                //If there are no batches for this multiplex, add a new one
                add(row, multiplex,false);
            } else {
                //Find the first possible batch with available IDs
                Batch aux = lastB;
                while(aux.prevMultiplexBatch!=null) {
                    aux = aux.prevMultiplexBatch;
                }
                while((aux!=null)&&(aux.isFull())) {
                    aux = aux.nextMultiplexBatch;
                }
                if(aux==null) {
                    add(row, multiplex,false);
                } else {
                    aux.add(row);
                }

            }
        } else {
            add(row, multiplex,false);
        }
        // The key was set by Batch.add when the placeholder took its slot.
        return row.getKey();
    }

    /**
     * Releases a reserved key by clearing its slot; returns false if no row occupies that key.
     */
    @Override
    public boolean clearPrimaryKey(Session s, int multiplex, long pk) {

        Row r = getRow(s,pk);

        if(r==null) return false;
        else {
            Long batchN = (r.getKey()-FIRST_KEY)/BATCH_SIZE;
            Batch batch = batches.get(batchN);
            batch.remove(r,false);
            return true;
        }
    }

    @Override
    public ArrayList<Row> killMultiplex(Session session, long multiplex) {
        return killMultiplex(session, multiplex, false);
    }

    /**
     * With toRemove false the multiplex's batches are dropped outright (at once for no-undo
     * tables, at commit otherwise); with toRemove true its live rows are collected and cleared but
     * the batches stay. Batches are visited from the multiplex tail backward.
     */
    private ArrayList<Row> killMultiplex(Session session, long multiplex, boolean toRemove) {
        //This is a delete-multiplex operation

        ArrayList<Row> rowToRemove;
        if (toRemove) {
            rowToRemove = new ArrayList<> ();
        } else {
            rowToRemove = null;
        }

        // True for the drop-batches path, false when only rows are being removed.
        boolean removed = !toRemove; //Check if the batch is being removed
        Batch current = (removed&&noUndo)?lastBatches.remove(multiplex): lastBatches.get(multiplex);
        while (current != null) {
            // On the drop path every counted row in the batch is cancelled; the remove path
            // recounts below.
            int numCancelled = current.cardinality;
            long currentBatchN = (current.offset - FIRST_KEY) / BATCH_SIZE;
            Batch currentBatch = (removed&&noUndo)?batches.remove(currentBatchN): batches.get(currentBatchN);
            if (toRemove) {
                //We may need to remove some rows
                numCancelled = 0;
                ArrayList<Row> batchRows = currentBatch.batchRows;
                int numRows = batchRows.size();
                for (int i = 0; i < numRows; i++) {
                    Row row = batchRows.get(i);
                    if((row==null)||row.isDeleted()) continue;

                    rowToRemove.add(row);
                    batchRows.set(i,null);
                    numCancelled++;
                }
                // Cardinality drops only by live rows taken here, since rows already marked
                // deleted are skipped.
                current.cardinality -= numCancelled;
                if(noUndo) {
                    batchCleanUp(currentBatch,lastBatches.get(multiplex),currentBatchN);
                } else {
                    usedBatches.put(currentBatchN,currentBatch);
                    session.addOnCommitCleanTable(table);
                }
            }
            rowCount -= numCancelled;
            // No-undo batches are unlinked now; others are queued and checked for emptiness at
            // commit.
            if (removed) {
                if (!noUndo) {
                    killedBatches.add(currentBatchN);
                    session.addOnCommitCleanTable(table);
                } else {
                    notifyRemovedBatch(currentBatch);
                }
            }
            current = current.prevMultiplexBatch;
        }

        return rowToRemove;
    }

    /**
     * Places a row at an exact key, first creating every batch from nextOffset up to the key's
     * batch, each assigned to this row's multiplex. Example: with nextOffset 0 and key 2904,
     * batches 0, 1 and 2 are created and the row goes to batch 2, slot 88.
     */
    private boolean setRow(long key, Row row) {
        if(key<FIRST_KEY) return false;
        //This could be done synchronized for each batch too, but requires further optimizations
        Long batchN = (key-FIRST_KEY)/BATCH_SIZE;
        int pos = (int) ((key-FIRST_KEY)%BATCH_SIZE);
        // Each new batch is linked before lastBatches is updated, because notifyNewBatch reads the
        // old tail.
        while(batchN>=nextOffset) {
            //Notice that we use the row's multiplex here
            long multiplex = row.getValue(1).getInt();
            final Batch newBatch = new Batch(FIRST_KEY + (nextOffset * BATCH_SIZE), noUndo, multiplex);
            notifyNewBatch(newBatch, multiplex);
            batches.put(nextOffset++,newBatch);
            lastBatches.put(multiplex, newBatch);
        }

        Batch batch = batches.get(batchN);
        // The batch number lies below nextOffset but its batch was already removed, so the caller
        // falls back to a new batch.
        if(batch==null) return false;

        return batch.set(pos, row, tableData.isUpdating());
    }

    /**
     * With advance true a new batch is always started; otherwise the multiplex's tail batch is
     * used unless it is full or missing.
     */
    private void add(Row row, long multiplex,boolean advance) {
        Batch lastB = advance?null:lastBatches.get(multiplex);
        if((lastB==null)||lastB.isFull()) {
            final Batch newBatch = new Batch(FIRST_KEY+(nextOffset*BATCH_SIZE),noUndo,multiplex);
            notifyNewBatch(newBatch, multiplex);
            batches.put(nextOffset++,newBatch);
            lastBatches.put(multiplex, newBatch);
            lastB = newBatch;

        }
        lastB.add(row);
        row.setDeleted(false);
    }

    /**
     * Unlinks a batch from the global and multiplex lists and moves firstBatch or lastBatch past
     * it; a null batch, as returned when the map held none, is ignored.
     */
    private void notifyRemovedBatch(Batch batch) {
        if(batch!=null) {
            if(batch.prevBatch!=null) {
                batch.prevBatch.nextBatch = batch.nextBatch;
            }

            if(batch.prevMultiplexBatch!=null) {
                batch.prevMultiplexBatch.nextMultiplexBatch =
                    batch.nextMultiplexBatch;
            }

            if(batch.nextBatch!=null) {
                batch.nextBatch.prevBatch = batch.prevBatch;
            }

            if(batch.nextMultiplexBatch!=null) {
                batch.nextMultiplexBatch.prevMultiplexBatch =
                    batch.prevMultiplexBatch;
            }

            if(firstBatch==batch) {
                firstBatch = batch.nextBatch;
            }

            if(lastBatch==batch) {
                lastBatch = batch.prevBatch;
            }
        }
    }

    /**
     * Appends the batch at the end of both its multiplex list and the global list.
     */
    private void notifyNewBatch(Batch newBatch, long multiplex) {
        Batch lastMultiplexBatch = lastBatches.get(multiplex);
        newBatch.prevMultiplexBatch = lastMultiplexBatch;
        newBatch.nextMultiplexBatch = null;
        if(lastMultiplexBatch != null) {
            lastMultiplexBatch.nextMultiplexBatch = newBatch;
        }

        if(firstBatch==null) {
            firstBatch = newBatch;
        }

        if(lastBatch!=null) {
            lastBatch.nextBatch = newBatch;
            newBatch.prevBatch = lastBatch;
        }

        lastBatch = newBatch;
    }

    /**
     * A run of up to 256 slots starting at key offset; null entries are vacant slots and
     * cardinality counts the occupied ones.
     */
    static class Batch {
        private Batch prevMultiplexBatch = null;
        private Batch nextMultiplexBatch = null;
        private Batch prevBatch = null;
        private Batch nextBatch = null;
        private final long offset;
        private final ArrayList<Row> batchRows;
        /**
         * Vacant slot indexes to refill in ascending order; null means none are tracked, which is
         * the normal state for undo batches until rebuildFree runs.
         */
        private TreeSet<Integer> free;
        private int cardinality = 0;
        private final long multiplex;
        private final boolean noUndo;

       Batch(long start,boolean noUndo, long multiplex) {
           batchRows = new ArrayList<>();
           offset = start;
           this.multiplex = multiplex;
           this.noUndo = noUndo;
           //Only no-undo batches track free slots from the start
           this.free = noUndo?new TreeSet<>():null;
       }

       public void clear() {
           batchRows.clear();
           if(free!=null) free.clear();
           cardinality = 0;
       }

        public boolean isEmpty() {
            return this.cardinality==0;
        }
       

        public Long getNextRow(long key) {
           // Position after the given key; a key below this batch's offset, such as -1 or one from
           // an earlier batch, clamps to slot 0.
           long pos = (key-offset)+1;
           if(pos<0) pos=0;
           if(batchRows.size()<=pos) {
               return null;
           }
           return offset+pos;
       }

       public int size() {
           return batchRows.size();
       }

       public Row get(int pos) {
           return (pos>=0)&&(pos<batchRows.size())?batchRows.get(pos):null;
       }

       public boolean isFull() {
           // A batch is full once all 256 slots exist and no vacated slot is tracked for
           // refilling.
           return (batchRows.size()==BATCH_SIZE)&&((free==null)||(free.isEmpty()));
       }

       public void add(Row row) {
           final Integer pos;
           // The lowest free slot is refilled first; otherwise the row is appended at the next
           // slot.
           if((this.free!=null)&&((pos=this.free.pollFirst())!=null)) {
               row.setKey(this.offset+pos);
               this.batchRows.set(pos,row);
               // Undo batches drop an exhausted free set so it is rebuilt only at the next commit
               // cleanup.
               if(this.free.isEmpty()&&(!this.noUndo)) this.free = null;
           } else {
               row.setKey(this.offset+this.batchRows.size());
               this.batchRows.add(row);
           }
           
           this.cardinality++;
       }

       public boolean set(int index, Row row, boolean updating) {
           if(index<0) return false;
           int size = this.batchRows.size();
           // Grows the list with nulls up to the target slot; for no-undo batches each padded
           // slot, including the target, is recorded as free.
           for(int i=size; i<=index; i++) {
               this.batchRows.add(null);
               if((this.free!=null)&&(noUndo)) this.free.add(i);
           }
           row.setKey(this.offset+index);

           // Cardinality rises and the slot leaves the free set only when a vacant slot is filled
           // outside an update; overwriting an existing row changes neither.
           if(this.batchRows.set(index,row)==null) {
                if(!updating) {
                    this.cardinality++;
                    if(this.free!=null) this.free.remove(index);
                }
           }
           return true;
       }

       /**
        * Empties the row's slot by key; a key past the end of the list throws DbException 90112
        * with the size and index.
        */
       public void remove(Row row, boolean updating) {
           final int index = (int)(row.getKey()-this.offset);

           if(this.batchRows.size()<=index) {
               throw DbException.get(90112, ""+batchRows.size()+": "+index);
           }

           this.batchRows.set(index,null);

           // Outside updates the slot counts as vacated and, for no-undo batches, becomes reusable
           // at once.
           if(!updating) {
               this.cardinality--;
               if((this.free!=null)&&(noUndo)) this.free.add(index);
           }
        }

       /**
        * Records every null slot as free, creating the set if needed, so an undo batch can refill
        * holes after commit.
        */
       public void rebuildFree() {
           for(int i=0; i<this.batchRows.size(); i++) {
                if(this.batchRows.get(i)==null) {
                    if(this.free==null) this.free = new TreeSet<>();
                    this.free.add(i);
                }
           }
       }

   }
}
