package org.h2.table;

/**
 * A column of a table.
 */
public class Column {
}
