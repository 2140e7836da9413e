package org.h2.table;

import org.h2.engine.Database;

/**
 * A table of a database.
 */
public abstract class Table {

    private final Database database;
    private final int id;
    private final String name;
    private final boolean noUndo;

    protected Table(Database database, int id, String name, boolean noUndo) {
        this.database = database;
        this.id = id;
        this.name = name;
        this.noUndo = noUndo;
    }

    public Database getDatabase() {
        return database;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * A no-undo table frees what its rows leave behind at once, without waiting for a commit.
     *
     * @return true for a no-undo table
     */
    public boolean isNoUndo() {
        return noUndo;
    }

    /**
     * Appends the table's name as an SQL identifier, quoted where it has to be.
     *
     * @param builder the builder to append to
     * @param alwaysQuote whether to quote a plain identifier too
     * @return the builder
     */
    public StringBuilder getSQL(StringBuilder builder, boolean alwaysQuote) {
        // Only uppercase letters, digits and underscores, not starting with a digit, stay bare:
        // ORDERS stays as is, orders becomes "orders".
        if (!alwaysQuote && name.matches("[A-Z_][A-Z_0-9]*")) {
            return builder.append(name);
        }
        // Inner double quotes are doubled, so a"b becomes "a""b".
        return builder.append('"').append(name.replace("\"", "\"\"")).append('"');
    }
}
