package org.h2.index;

/**
 * The type of an index.
 */
public class IndexType {
}
