package org.h2.result;

/**
 * The sort order of a query.
 */
public class SortOrder {
}
