/*
 * Lets callers branch on getType() instead of parsing the message. The LDAP test expects
 * CREDENTIALS_NOT_FOUND when no credentials are stored under a task's remote system id.
 */
package com.zenmedex;

/**
 * A workflow that cannot run, with the reason as its type.
 */
public class WorkflowRunException extends CesiumException {

    public enum WFRunExceptionType {
        CREDENTIALS_NOT_FOUND,
        REMOTE_SYSTEM_NOT_SUPPORTED
    }

    /**
     * Final and set by both constructors, so the type never changes after construction.
     */
    private final WFRunExceptionType type;

    public WorkflowRunException(WFRunExceptionType type, String message) {
        super(message);
        this.type = type;
    }

    public WorkflowRunException(WFRunExceptionType type, String message, Throwable cause) {
        super(message, cause);
        this.type = type;
    }

    public WFRunExceptionType getType() {
        return type;
    }
}
