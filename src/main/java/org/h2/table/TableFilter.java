package org.h2.table;

/**
 * A table as it takes part in a query.
 */
public class TableFilter {
}
