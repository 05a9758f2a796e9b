/*
 * Holds WFExecStatus, the status passed with each task log upload; the private constructor
 * prevents instances.
 */
package com.zenmedex.api.messages;

public final class WorkflowEnumsOuterClass {

    private WorkflowEnumsOuterClass() {
    }

    public enum WFExecStatus {
        WFEXECSTATUS_SUCCESS,
        WFEXECSTATUS_FAILED
    }
}
