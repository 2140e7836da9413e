/*
 * Keeps LOB byte arrays in memory, one list per table id, created on the first add; removing a
 * table drops its whole list.
 */
package org.h2.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps the LOB data of each table in memory.
 */
public class LobStorage {

    private final HashMap<Integer, List<byte[]>> lobs = new HashMap<>();

    public void addLob(int tableId, byte[] data) {
        lobs.computeIfAbsent(tableId, id -> new ArrayList<>()).add(data);
    }

    public List<byte[]> getLobs(int tableId) {
        // A table with no LOBs gets an immutable empty list.
        return lobs.getOrDefault(tableId, List.of());
    }

    public void removeAllForTable(int tableId) {
        lobs.remove(tableId);
    }
}
