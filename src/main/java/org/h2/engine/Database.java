package org.h2.engine;

import org.h2.store.LobStorage;

/**
 * A database: what its tables share.
 */
public class Database {

    /**
     * One store for the whole database; its tables share it, keyed by table id.
     */
    private final LobStorage lobStorage = new LobStorage();

    public LobStorage getLobStorage() {
        return lobStorage;
    }
}
