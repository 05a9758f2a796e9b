/*
 * Recorder serves as both the task and the workflow listener for one workflow execution, so a test
 * can check what happened in what order. run wraps the given tasks in a WorkflowDefinition, hands
 * the same recorder to WorkflowExecutor as both listeners, and returns only after executeWorkflow
 * has returned. Callbacks append to events in the order they arrive, and logFileUpload stores each
 * task's log text by task name, so both maps are complete once run returns.
 */
package com.zenmedex.wfexecutor;

import com.zenmedex.CesiumException;
import com.zenmedex.api.messages.WorkflowEnumsOuterClass;
import com.zenmedex.api.wf.WorkflowDefinition;
import com.zenmedex.api.wf.tasks.BashTaskDefinition;
import com.zenmedex.api.wf.tasks.TaskDefinition;
import com.zenmedex.wfexecutor.api.TaskLifecycleNotificationListenable;
import com.zenmedex.wfexecutor.api.WorkflowLifecycleNotificationListenable;
import com.zenmedex.wfexecutor.remote.RemoteCredentialsStore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipInputStream;

/**
 * Test helper: the caller's listeners, recording every callback of one run and the text of each
 * task log zip handed to logFileUpload.
 */
public class Recorder implements TaskLifecycleNotificationListenable, WorkflowLifecycleNotificationListenable {
    /**
     * Entries read "workflow start", "start <task>", "success <task>" and so on; tests compare the
     * whole list, so a new or reordered callback breaks them.
     */
    public final List<String> events = new ArrayList<>();
    /**
     * Keyed by task name, so a second upload for the same name replaces the first.
     */
    public final Map<String, String> logs = new HashMap<>();
    /**
     * Random per recorder, so each run gets its own workflow folder, which the executor uses as
     * the tasks' working directory, workflows/<workflowId>.
     */
    public final String workflowId = "wf-" + UUID.randomUUID();

    /**
     * Shorthand with no environment entries and no workflow variables.
     */
    public static Recorder run(Map<String, String> inputs, TaskDefinition... tasks) throws CesiumException {
        return run(new HashMap<>(), inputs, new HashMap<>(), tasks);
    }

    public static Recorder run(Map<String, String> env, Map<String, String> inputs,
                               Map<String, WorkflowVariables> variables, TaskDefinition... tasks) throws CesiumException {
        Recorder recorder = new Recorder();
        WorkflowDefinition definition = new WorkflowDefinition();
        definition.setTasks(Arrays.asList(tasks));
        // The recorder is passed twice, once per listener role, and every run uses the execution
        // id "run-1".
        new WorkflowExecutor(env, new HashMap<>(inputs), recorder, recorder, variables, RemoteCredentialsStore.getInstance())
                .executeWorkflow(definition, "run-1", recorder.workflowId);
        return recorder;
    }

    public static BashTaskDefinition bash(String id, String command, List<String> args, String... dependsOn) {
        return BashTaskDefinition.bashTaskBuilder().id(id).name(id).command(command).args(args)
                .dependsOn(Arrays.asList(dependsOn)).build();
    }

    /**
     * Reads only the last event, so a failed task followed by a successful workflow would still
     * count; with no events, get(-1) throws IndexOutOfBoundsException.
     */
    public boolean succeeded() {
        return events.get(events.size() - 1).equals("workflow success");
    }

    @Override
    public void onStart(String wfExecId, String taskName) {
        events.add("start " + taskName);
    }

    @Override
    public void onSuccess(String wfExecId, String taskName) {
        events.add("success " + taskName);
    }

    @Override
    public void onFailure(String wfExecId, String taskName, Throwable throwable) {
        events.add("failure " + taskName);
    }

    @Override
    public void logFileUpload(String wfExecId, String taskName, Path logFileZipPath,
                              WorkflowEnumsOuterClass.WFExecStatus status) {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(logFileZipPath))) {
            // Only the first zip entry is read; readAllBytes stops at the end of that entry, and
            // the text is decoded with the platform default charset.
            zip.getNextEntry();
            logs.put(taskName, new String(zip.readAllBytes()));
            // The zip is deleted once read; any I/O error is rethrown unchecked from inside the
            // executor's callback.
            Files.delete(logFileZipPath);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void onStart(ExecutionContent content) {
        events.add("workflow start");
    }

    @Override
    public void onSuccess(ExecutionContent content) {
        events.add("workflow success");
    }

    @Override
    public void onFailure(ExecutionContent content) {
        events.add("workflow failure");
    }
}
