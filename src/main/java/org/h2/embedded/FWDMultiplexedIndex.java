package org.h2.embedded;

import java.util.ArrayList;

import org.h2.engine.Session;
import org.h2.result.Row;

/**
 * An index whose rows belong to multiplexes, groups of rows that are emptied or dropped at once.
 */
public interface FWDMultiplexedIndex {

    /**
     * Reserves the next key of a multiplex.
     *
     * @param s the session
     * @param multiplex the multiplex
     * @return the reserved key
     */
    long getNextPrimaryKey(Session s, int multiplex);

    /**
     * Releases a key.
     *
     * @param s the session
     * @param multiplex the multiplex
     * @param pk the key
     * @return true if the key held a row or a reservation
     */
    boolean clearPrimaryKey(Session s, int multiplex, long pk);

    /**
     * Drops all batches of a multiplex.
     *
     * @param session the session
     * @param multiplex the multiplex
     * @return the removed rows, or null where they are not collected
     */
    ArrayList<Row> killMultiplex(Session session, long multiplex);
}
