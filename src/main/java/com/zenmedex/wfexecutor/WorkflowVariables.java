/*
 * A mutable pair of maps holding one workflow's values. In PlaceholdersTest it is passed in a map
 * keyed by "WF", so ${workflows.WF.inputs.K} resolves from inputs and ${workflows.WF.outputs.K}
 * from outputs.
 */
package com.zenmedex.wfexecutor;

import java.util.Map;

/**
 * Inputs and outputs of one workflow, read by ${workflows.WF.inputs.NAME} and
 * ${workflows.WF.outputs.NAME}.
 */
public class WorkflowVariables {
    /**
     * Package-private, so code in this package can read it without the getter; it is null until
     * setInputs is called.
     */
    Map<String, String> inputs;
    Map<String, String> outputs;

    public Map<String, String> getInputs() {
        return inputs;
    }

    public void setInputs(Map<String, String> inputs) {
        this.inputs = inputs;
    }

    public Map<String, String> getOutputs() {
        return outputs;
    }

    public void setOutputs(Map<String, String> outputs) {
        this.outputs = outputs;
    }
}
