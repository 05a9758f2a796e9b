/*
 * Runs single Bash echo tasks and checks the logged output to see which placeholders are replaced.
 * Task inputs and values of another workflow are substituted. Unknown or unmatched forms stay
 * unchanged.
 */
package com.zenmedex.wfexecutor;

import static com.zenmedex.wfexecutor.Recorder.bash;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PlaceholdersTest {

    @Test
    void resolvesInputsAndWorkflowVariablesInCommandAndArgs() throws Exception {
        WorkflowVariables wf = new WorkflowVariables();
        wf.setInputs(Map.of("K", "wf-in"));
        wf.setOutputs(Map.of("K", "wf-out"));
        // This overload takes an empty first map, then the inputs map and a map of
        // WorkflowVariables keyed by "WF". The command itself comes from ${inputs.CMD}, showing
        // that command is resolved as well as args.
        Recorder run = Recorder.run(Map.of(), Map.of("CMD", "echo", "NAME", "alice"), Map.of("WF", wf),
                bash("t", "${inputs.CMD}", List.of("[${inputs.NAME}]", "[${workflows.WF.inputs.K}]", "[${workflows.WF.outputs.K}]")));

        assertTrue(run.succeeded(), run.events.toString());
        // echo joins its args with spaces, and each log line is expected to begin with "::INFO::
        // ".
        assertTrue(run.logs.get("t").contains("::INFO:: [alice] [wf-in] [wf-out]\n"), run.logs.get("t"));
    }

    @Test
    void unresolvedPlaceholdersStayAsWritten() throws Exception {
        // Two placeholders in one string are both replaced, giving "1-2". An unknown form, a
        // missing input and a reference to a task that does not exist are all left as written.
        Recorder run = Recorder.run(Map.of("A", "1", "B", "2"),
                bash("t", "echo", List.of("${inputs.A}-${inputs.B}", "${nope}", "${inputs.MISSING}", "${tasks.x.outputs.y}")));

        assertTrue(run.succeeded(), run.events.toString());
        assertTrue(run.logs.get("t").contains("::INFO:: 1-2 ${nope} ${inputs.MISSING} ${tasks.x.outputs.y}\n"), run.logs.get("t"));
    }
}
