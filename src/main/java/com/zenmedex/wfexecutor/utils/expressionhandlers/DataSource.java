/*
 * Supplies the data of type T that belongs to a given prefix string.
 */
package com.zenmedex.wfexecutor.utils.expressionhandlers;

public interface DataSource<T> {
    T source(String prefix);
}
