/*
 * Turns a workflow definition into a task graph and runs it. The constructor fixes the environment
 * map once: a schedule timestamp plus variables decoded from the CSM_WF_ENV_VARS JSON list.
 * executeWorkflow then builds a Dag in two passes, wraps it in a fresh DagExecutionContext,
 * notifies the workflow listener and starts the root tasks directly. Tasks with dependencies are
 * started not here but by the context's notifyComplete once their incoming tasks finish. After the
 * root loop returns, the context's stored exception and success flag choose between the workflow
 * listener's success and failure callbacks.
 */
package com.zenmedex.wfexecutor;

import com.zenmedex.CesiumException;
import com.zenmedex.api.wf.WFEnvVariable;
import com.zenmedex.api.wf.WorkflowDefinition;
import com.zenmedex.api.wf.tasks.AWSEMRSparkRunTaskDefinition;
import com.zenmedex.api.wf.tasks.BashTaskDefinition;
import com.zenmedex.api.wf.tasks.DockerRunTaskDefinition;
import com.zenmedex.api.wf.tasks.HttpTaskDefinition;
import com.zenmedex.api.wf.tasks.JavaTaskDefinition;
import com.zenmedex.api.wf.tasks.LDAPTaskDefinition;
import com.zenmedex.api.wf.tasks.PythonTaskDefinition;
import com.zenmedex.api.wf.tasks.TaskDefinition;
import com.zenmedex.wfexecutor.api.TaskLifecycleNotificationListenable;
import com.zenmedex.wfexecutor.api.WorkflowLifecycleNotificationListenable;
import com.zenmedex.wfexecutor.remote.LDAPCredentials;
import com.zenmedex.wfexecutor.remote.RemoteCredentialsStore;
import com.zenmedex.wfexecutor.tasks.AWSEMRSparkRunTask;
import com.zenmedex.wfexecutor.tasks.DockerRunTask;
import com.zenmedex.wfexecutor.tasks.HttpTask;
import com.zenmedex.wfexecutor.tasks.JavaTask;
import com.zenmedex.wfexecutor.tasks.LDAPCommandsTask;
import com.zenmedex.wfexecutor.tasks.PyTask;
import com.zenmedex.wfexecutor.tasks.ShellTask;
import com.zenmedex.wfexecutor.tasks.tasklogger.TaskLogger;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowExecutor {
    private static final Logger LOGGER = LoggerFactory.getLogger(WorkflowExecutor.class);
    /**
     * The map built by constructEnvVars, not the raw map passed in; this one map is handed to
     * every task command and to each context.
     */
    private final Map<String, String> envVarsMap;
    private final Map<String, String> workflowInputs;
    private final TaskLifecycleNotificationListenable taskCompletionNotification;
    private final WorkflowLifecycleNotificationListenable workflowCompletionNotification;
    private final TaskLogger taskLogger;
    private final Map<String, WorkflowVariables> workflowExecutionVariables;
    private final RemoteCredentialsStore remoteCredentialsStore;

    /**
     * WorkflowExecutor init
     * @param envVarsMap - raw env.vars; the workflow env.vars are read from the "CSM_WF_ENV_VARS" entry
     * @param workflowInputs - map of inputs defined for the workflow to execute
     * @param taskCompletionNotification - task lifecycle callback
     * @param workflowCompletionNotification - workflow lifecycle callback
     */


    public WorkflowExecutor( Map<String, String> envVarsMap,
                             Map<String, String> workflowInputs,
                             TaskLifecycleNotificationListenable taskCompletionNotification,
                             WorkflowLifecycleNotificationListenable workflowCompletionNotification,
                             Map<String, WorkflowVariables> workflowExecutionVariables,
                             RemoteCredentialsStore remoteCredentialsStore) throws CesiumException {
        // Bad CSM_WF_ENV_VARS JSON fails construction with CesiumException, and the timestamp is
        // fixed here, so every run by this executor sees the same CSM_SCHEDULED_TIME.
        this.envVarsMap = constructEnvVars(envVarsMap);
        this.workflowInputs = workflowInputs;
        this.taskCompletionNotification = taskCompletionNotification;
        this.workflowCompletionNotification = workflowCompletionNotification;
        this.workflowExecutionVariables = workflowExecutionVariables;
        // One TaskLogger serves all tasks of every run on this executor.
        this.taskLogger = new TaskLogger();
        this.remoteCredentialsStore = remoteCredentialsStore;
    }

    /**
     * Result holds CSM_SCHEDULED_TIME plus each decoded variable by name. A missing entry decodes
     * as "[]", leaving only the timestamp; variables are put after it, so one named
     * CSM_SCHEDULED_TIME replaces it, and for repeated names the last in the list wins.
     */
    protected Map<String, String> constructEnvVars(Map<String, String> rawEnvVarsMap) throws CesiumException {
        Map<String, String> envVars = new HashMap<>();
        envVars.put("CSM_SCHEDULED_TIME", String.valueOf(System.currentTimeMillis()));
        final String rawWFVars = rawEnvVarsMap.getOrDefault("CSM_WF_ENV_VARS", "[]");
        List<WFEnvVariable> vars = null;
        try {
            // The anonymous TypeReference keeps the List element type, so Jackson builds
            // WFEnvVariable objects rather than generic maps.
            vars = new ObjectMapper().readValue(rawWFVars, new TypeReference<List<WFEnvVariable>>() {});
        } catch (Exception e) {
            LOGGER.error("Serialization error", e);
            throw new CesiumException("error deserializing WFEnvVars", e);
        }

        vars.stream().forEach(wfEnvVariable -> {
           envVars.put(wfEnvVariable.getName(), wfEnvVariable.getValue());
        });
        return envVars;
    }

    public void executeWorkflow(WorkflowDefinition workflowDefinition, String workflowRunId, String workflowId) throws CesiumException {
        // Each call gets a fresh context and Dag but shares this executor's env vars, inputs map,
        // variables and listeners.
        DagExecutionContext dagContext = new DagExecutionContext(envVarsMap, workflowInputs, workflowExecutionVariables, taskCompletionNotification)
                .setDag(construct(workflowRunId,workflowDefinition, taskLogger))
                .setWorkflowRunId(workflowRunId)
                .setWorkflowId(workflowId);
        // The workflow listener sees the run before any task starts.
        this.workflowCompletionNotification.onStart(dagContext);

        Task [] tasks = dagContext.getDag().getNodes();
        // A root listed more than once is one Task instance, started only at its first index.
        Set<Task> startedRoots = new HashSet<>();
        //Start roots vertices
        for(Task vertex: tasks){
            LOGGER.debug("vertx.incoming: "+vertex.getIncomingNodes());
            // A root has null or empty incoming nodes; roots start in definition order on this
            // thread, and a failing root does not stop later roots because the loop never checks
            // the context.
            if ((vertex.getIncomingNodes() == null || vertex.getIncomingNodes().isEmpty()) && startedRoots.add(vertex)) {
                this.taskCompletionNotification.onStart(vertex.getTaskID(), vertex.getTaskName());
                vertex.getTaskCommand().execute(dagContext);
            }
        }

        // Evaluated when the root loop returns, so it covers only completions recorded by then. An
        // empty task list leaves exception and flag null and reports success; a task reporting
        // failure with no error sets the flag false and reports failure.
        if (dagContext.getException() == null &&
                (dagContext.getWorkflowSucceeded() == null || dagContext.getWorkflowSucceeded())) {
            this.workflowCompletionNotification.onSuccess(dagContext);
        } else {
            this.workflowCompletionNotification.onFailure(dagContext);
        }
    }

    /**
     * Two passes, one creating a Task per distinct id with its command and one wiring
     * dependencies, so dependsOn may name tasks defined later in the list.
     */
    private Dag construct(String wfRunId, WorkflowDefinition definition, TaskLogger taskLogger) throws CesiumException {
        // A null definition or task list is rejected; an empty list yields a Dag with no nodes.
        if (definition == null || definition.getTasks() == null)
            throw new CesiumException("Invalid Definition. Empty tasks");

        Dag dag = new Dag();
        dag.setDagID(wfRunId);
        // One slot per definition, so a repeated id fills several slots with the same Task
        // instance.
        dag.setNodes(new Task[definition.getTasks().size()]);
        Map<String, Task > tasksById = new HashMap<>();
        for (int i = 0; i < definition.getTasks().size(); i++){
            TaskDefinition  taskDefinition = definition.getTasks().get(i);
            // A later definition reusing an id keeps the first one's name, type and command.
            Task tempTask = tasksById.get(taskDefinition.getId());
            if(tempTask == null){
                tempTask = new Task();
                tempTask.setTaskName(taskDefinition.getName());
                tempTask.setTaskID(taskDefinition.getId());
                tempTask.setTaskType(taskDefinition.getType());

                // Each type's definition is cast to its subclass and wrapped in the matching
                // command with the shared env vars and logger; any other type leaves the command
                // unset.
                switch (taskDefinition.getType()){
                    case BashTask:
                        BashTaskDefinition bashTaskDefinition =(BashTaskDefinition)taskDefinition;
                        ShellTask shellTask = new ShellTask( bashTaskDefinition, envVarsMap, taskLogger);
                        tempTask.setTaskCommand(shellTask);
                        break;
                    case PythonTask:
                        PythonTaskDefinition pythonTaskDefinition =(PythonTaskDefinition)taskDefinition;
                        PyTask pyTask = new PyTask( pythonTaskDefinition, envVarsMap, taskLogger);
                        tempTask.setTaskCommand(pyTask);
                        break;
                    case HttpTask:
                        HttpTaskDefinition httpTaskDefinition =(HttpTaskDefinition)taskDefinition;
                        HttpTask httpTask = new HttpTask( httpTaskDefinition, envVarsMap, taskLogger);
                        tempTask.setTaskCommand(httpTask);
                        break;
                    case JavaTask:
                        JavaTaskDefinition javaTaskDefinition =(JavaTaskDefinition)taskDefinition;
                        JavaTask jarTask = new JavaTask( javaTaskDefinition, envVarsMap, taskLogger);
                        tempTask.setTaskCommand(jarTask);
                        break;
                    case DockerRunTask:
                        DockerRunTaskDefinition dockerRunTaskDefinition = (DockerRunTaskDefinition)taskDefinition;
                        DockerRunTask dockerRunTask = new DockerRunTask(dockerRunTaskDefinition, envVarsMap, taskLogger);
                        tempTask.setTaskCommand(dockerRunTask);
                        break;
                    case AWSEMRSparkRunTask:
                        AWSEMRSparkRunTaskDefinition awsemrSparkRunTaskDef = (AWSEMRSparkRunTaskDefinition)taskDefinition;
                        AWSEMRSparkRunTask awsemrSparkRunTask = new AWSEMRSparkRunTask(awsemrSparkRunTaskDef, envVarsMap, taskLogger);
                        tempTask.setTaskCommand(awsemrSparkRunTask);
                        break;
                    case LDAPTask:
                        LDAPTaskDefinition ldapTaskDefinition =(LDAPTaskDefinition)taskDefinition;
                        // Credentials come from the store by the task's remote system id and are
                        // cast to LDAPCredentials.
                        LDAPCredentials ldapCredentials = (LDAPCredentials)remoteCredentialsStore.get(ldapTaskDefinition.getLdapRemoteSystemId());
                        LDAPCommandsTask ldapCommandRunTask = new LDAPCommandsTask(ldapTaskDefinition, envVarsMap, ldapCredentials,
                                taskLogger);
                        tempTask.setTaskCommand(ldapCommandRunTask);
                        break;
                    default:
                        break;
                }
                tasksById.put(tempTask.getTaskID(), tempTask);
            }
            // add to list
            dag.getNodes()[i] = tempTask;
        }

        // 2nd pass to construct dag
        for (int i = 0; i < definition.getTasks().size(); i++){
            TaskDefinition  taskDefinition = definition.getTasks().get(i);
            // get to incoming, if any
            if (taskDefinition.getDependsOn() != null && taskDefinition.getDependsOn().size() > 0){
                Task tempTask = tasksById.get(taskDefinition.getId());
                if(tempTask != null){
                    // A fresh list per definition means that for a repeated id the last definition
                    // with dependencies wins: id a with dependsOn [b] and then [c] ends with
                    // incoming [c].
                    tempTask.setIncomingNodes(new ArrayList<>());
                    for (String dpTask: taskDefinition.getDependsOn()){
                        // An unknown id aborts the whole build. Cycles and self-references are not
                        // checked; such tasks are not roots and wait on one another.
                        if (!tasksById.containsKey(dpTask))
                            throw new CesiumException("Invalid Definition. Unknown dependsOn task: " + dpTask);
                        tempTask.getIncomingNodes().add(tasksById.get(dpTask));
                    }
                }
            }

        }
        // Dag.toString falls back to Object's class-and-hash text, so this logs no task detail.
        LOGGER.debug("Built dag: "+dag.toString());
        return dag;
    }
}
