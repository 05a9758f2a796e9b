/*
 * Tags a parsed placeholder variable with one of four kinds, so callers can cast it to the
 * matching listener class.
 */
package com.zenmedex.wfexecutor.utils.expressionhandlers;

public interface VariableInterface {
    enum Type {
        WORKFLOW_INPUT,
        WORKFLOW_OUTPUT,
        TASK_OUTPUT,
        COMMON_INPUT
    }
    Type getType();
}
