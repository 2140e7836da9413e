package org.h2.result;

/**
 * A row that a search starts or stops at.
 */
public interface SearchRow {
}
