/*
 * Holds a DAG's id, set to the workflow run id by WorkflowExecutor, and its tasks in definition
 * order.
 */
package com.zenmedex.wfexecutor;

public class Dag {
    String dagID;
    Task[] nodes;

    public String getDagID() {
        return dagID;
    }

    public void setDagID(String dagID) {
        this.dagID = dagID;
    }

    public Task[] getNodes() {
        return nodes;
    }

    public void setNodes(Task[] nodes) {
        this.nodes = nodes;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
