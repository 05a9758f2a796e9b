/*
 * End-to-end tests of WorkflowExecutor that run real sh and echo commands and check the recorded
 * callbacks and task logs. They cover dependency ordering and the shared working folder, stopping
 * after a failure, a duplicated task id, and rejection of invalid definitions or environment JSON.
 */
package com.zenmedex.wfexecutor;

import static com.zenmedex.wfexecutor.Recorder.bash;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenmedex.CesiumException;
import com.zenmedex.api.wf.WorkflowDefinition;
import com.zenmedex.wfexecutor.remote.RemoteCredentialsStore;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class WorkflowExecutorTest {

    @Test
    void runsDependentTaskAfterItsParentInTheWorkflowFolder() throws Exception {
        // CSM_WF_ENV_VARS holds a JSON array of name/value pairs; here it becomes the GREETING
        // variable seen by the task's shell.
        Map<String, String> env = Map.of("CSM_WF_ENV_VARS", "[{\"name\":\"GREETING\",\"value\":\"hello\"}]");
        // b is listed first but depends on a, so the events prove the executor orders tasks by
        // dependency, and b's cat proves both tasks share one folder.
        Recorder run = Recorder.run(env, Map.of(), Map.of(),
                bash("b", "sh", List.of("-c", "cat a.txt; echo \"env=$GREETING at=$CSM_SCHEDULED_TIME in=$(pwd)\""), "a"),
                bash("a", "sh", List.of("-c", "echo a-ran > a.txt")));

        assertEquals(List.of("workflow start", "start a", "success a", "start b", "success b", "workflow success"), run.events);
        String log = run.logs.get("b");
        assertTrue(log.contains("a-ran"), log);
        // Group 1 is the digits of CSM_SCHEDULED_TIME; group 2 is the pwd output, checked against
        // workflows/<workflowId>.
        Matcher m = Pattern.compile("env=hello at=(\\d+) in=(.*)").matcher(log);
        assertTrue(m.find(), log);
        assertEquals(new File("workflows", run.workflowId).getAbsolutePath(), m.group(2));
        assertTrue(run.logs.containsKey("a"));
    }

    @Test
    void failedParentStopsTheWorkflow() throws Exception {
        // a exits with status 3, which counts as a failure, so its dependent b is never started.
        Recorder run = Recorder.run(Map.of(),
                bash("a", "sh", List.of("-c", "exit 3")),
                bash("b", "sh", List.of("-c", "echo b-ran"), "a"));

        assertEquals(List.of("workflow start", "start a", "failure a", "workflow failure"), run.events);
        // get("a") can only succeed if a's log was uploaded even though the task failed.
        assertFalse(run.logs.get("a").contains("b-ran"));
    }

    @Test
    void rootListedTwiceRunsOnce() throws Exception {
        // Two tasks with the same id "a" produce a single start/success pair.
        Recorder run = Recorder.run(Map.of(), bash("a", "echo", List.of("a-ran")), bash("a", "echo", List.of("a-ran")));
        assertEquals(List.of("workflow start", "start a", "success a", "workflow success"), run.events);
    }

    @Test
    void rejectsInvalidDefinitionsAndEnvVars() throws Exception {
        Recorder recorder = new Recorder();
        WorkflowExecutor executor = new WorkflowExecutor(Map.of(), Map.of(), recorder, recorder, Map.of(),
                RemoteCredentialsStore.getInstance());
        // A definition with no tasks is rejected, and so is one whose task depends on an unknown
        // id.
        assertThrows(CesiumException.class, () -> executor.executeWorkflow(new WorkflowDefinition(), "run-1", "wf"));
        WorkflowDefinition unknownParent = new WorkflowDefinition();
        unknownParent.setTasks(List.of(bash("b", "echo", List.of(), "missing")));
        assertThrows(CesiumException.class, () -> executor.executeWorkflow(unknownParent, "run-1", "wf"));
        // Both rejections happen before any listener callback fires.
        assertTrue(recorder.events.isEmpty());

        // Invalid environment JSON is rejected in the constructor, before any workflow runs.
        assertThrows(CesiumException.class, () -> new WorkflowExecutor(Map.of("CSM_WF_ENV_VARS", "not json"), Map.of(),
                recorder, recorder, Map.of(), RemoteCredentialsStore.getInstance()));
    }
}
