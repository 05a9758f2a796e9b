/*
 * Shows the wiring a caller needs to run a workflow from code. Task definitions go into a
 * WorkflowDefinition, and the listeners and the inputs map go into the WorkflowExecutor
 * constructor. executeWorkflow then starts the run on that definition. The inputs map sets NAME to
 * "world", so greet's args resolve to "Hello," and "world".
 */
import com.zenmedex.api.messages.WorkflowEnumsOuterClass;
import com.zenmedex.api.wf.WorkflowDefinition;
import com.zenmedex.api.wf.tasks.BashTaskDefinition;
import com.zenmedex.wfexecutor.ExecutionContent;
import com.zenmedex.wfexecutor.WorkflowExecutor;
import com.zenmedex.wfexecutor.api.TaskLifecycleNotificationListenable;
import com.zenmedex.wfexecutor.api.WorkflowLifecycleNotificationListenable;
import com.zenmedex.wfexecutor.remote.RemoteCredentialsStore;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a two-task Bash workflow: "greet" depends on "prepare" and takes ${inputs.NAME} in its
 * args. Every lifecycle callback is printed.
 */
public class RunWorkflow {

    public static void main(String[] args) throws Exception {
        // The command is run through sh -c, so the shell expands $(pwd); that text has no "${", so
        // placeholder resolution leaves it as written.
        BashTaskDefinition prepare = BashTaskDefinition.bashTaskBuilder()
                .id("prepare").name("prepare")
                .command("sh").args(List.of("-c", "echo preparing in $(pwd)"))
                .build();
        // dependsOn holds "prepare", the id given to the first task, which makes greet wait for
        // it.
        BashTaskDefinition greet = BashTaskDefinition.bashTaskBuilder()
                .id("greet").name("greet")
                .command("echo").args(List.of("Hello,", "${inputs.NAME}"))
                .dependsOn(List.of("prepare"))
                .build();
        WorkflowDefinition definition = new WorkflowDefinition();
        // List.of gives an immutable list, so tasks must be added before this call rather than to
        // the list afterwards.
        definition.setTasks(List.of(prepare, greet));

        // Each task callback gets the workflow execution id and the task name; this listener
        // prints only the name, plus the error on failure.
        TaskLifecycleNotificationListenable taskListener = new TaskLifecycleNotificationListenable() {
            public void onStart(String wfExecId, String taskName) {
                System.out.println("task started: " + taskName);
            }

            public void onSuccess(String wfExecId, String taskName) {
                System.out.println("task succeeded: " + taskName);
            }

            public void onFailure(String wfExecId, String taskName, Throwable throwable) {
                System.out.println("task failed: " + taskName + " " + throwable);
            }

            // Called with the path of a zipped task log and the task's final WFExecStatus.
            public void logFileUpload(String wfExecId, String taskName, Path logFileZipPath,
                                      WorkflowEnumsOuterClass.WFExecStatus status) {
                System.out.println("task log: " + taskName + " " + logFileZipPath + " " + status);
            }
        };
        // Workflow callbacks receive an ExecutionContent; on failure, getException carries the
        // error that is printed.
        WorkflowLifecycleNotificationListenable workflowListener = new WorkflowLifecycleNotificationListenable() {
            public void onStart(ExecutionContent content) {
                System.out.println("workflow started: " + content.getWorkflowId());
            }

            public void onSuccess(ExecutionContent content) {
                System.out.println("workflow succeeded: " + content.getWorkflowId());
            }

            public void onFailure(ExecutionContent content) {
                System.out.println("workflow failed: " + content.getWorkflowId() + " " + content.getException());
            }
        };

        // Map.of is immutable, so it is copied into a HashMap to give the executor a mutable map;
        // NAME here feeds ${inputs.NAME}.
        Map<String, String> inputs = new HashMap<>(Map.of("NAME", "world"));
        // The first and fifth constructor arguments are empty maps, and credentials come from the
        // shared RemoteCredentialsStore singleton.
        new WorkflowExecutor(new HashMap<>(), inputs, taskListener, workflowListener, new HashMap<>(),
                RemoteCredentialsStore.getInstance())
                .executeWorkflow(definition, "run-1", "example");
    }
}
