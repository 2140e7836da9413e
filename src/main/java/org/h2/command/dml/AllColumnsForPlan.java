package org.h2.command.dml;

/**
 * The columns that a query plan reads.
 */
public class AllColumnsForPlan {
}
