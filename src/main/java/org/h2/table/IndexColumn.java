package org.h2.table;

/**
 * A column of an index.
 */
public class IndexColumn {
}
