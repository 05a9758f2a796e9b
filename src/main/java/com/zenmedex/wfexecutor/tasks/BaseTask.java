/*
 * Shared run path for tasks: execute copies the stored definition through ObjectMapperUtils as its
 * type's definition class, fills in the copy's @Placeholders fields from the DAG context, hands
 * the copy to the subclass's doExecute, stores the response under the task name in the context and
 * reports completion with the task's log zip. Any exception from copying, substitution or
 * doExecute is caught and reported as a failed completion rather than propagated, so execute
 * itself does not throw for those.
 */
package com.zenmedex.wfexecutor.tasks;

import com.zenmedex.api.Placeholders;
import com.zenmedex.api.wf.tasks.TaskDefinition;
import com.zenmedex.wfexecutor.DagExecutionContext;
import com.zenmedex.wfexecutor.api.TaskExecutionResponse;
import com.zenmedex.wfexecutor.api.TaskInterface;
import com.zenmedex.wfexecutor.tasks.tasklogger.TaskLogger;
import com.zenmedex.wfexecutor.utils.ObjectMapperUtils;
import com.zenmedex.wfexecutor.utils.ReflectionUtil;
import com.zenmedex.wfexecutor.utils.expressionhandlers.ExpressionHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class that handles some common tasks except execution.
 */
public abstract class BaseTask implements TaskInterface {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseTask.class);
    protected final TaskLogger taskLogger;
    protected final Map<String,String> wfEnvVars;
    protected final TaskDefinition taskDefinition;
    public static final String WINDOWS = "windows";
    /**
     * Decided once at class load from the os.name property; subclasses use it to pick
     * platform-specific endpoints.
     */
    public static final boolean IS_WINDOWS = System.getProperty("os.name")
            .toLowerCase().startsWith(WINDOWS);

    public BaseTask(TaskDefinition taskDefinition,
                    Map<String, String> wfEnvVars,
                    TaskLogger taskLogger) {
        this.taskDefinition = taskDefinition;
        this.wfEnvVars = wfEnvVars;
        this.taskLogger = taskLogger;
    }

    public String getId() {
        return taskDefinition.getId();
    }

    public String getName() {
        return taskDefinition.getName();
    }

    public abstract TaskExecutionResponse doExecute(DagExecutionContext context, TaskDefinition taskDefinition);

    @Override
    public void execute(DagExecutionContext context) {
        try {
            // Substitution works on the object cloneObject returns, typed by the definition's task
            // type, and that result is what doExecute receives.
            TaskDefinition copy = ObjectMapperUtils.cloneObject(taskDefinition, taskDefinition.getType().getTaskDefinitionClass());
            TaskDefinition outTaskDefn = replacePlaceHolders(context, copy);
            TaskExecutionResponse response = doExecute(context, outTaskDefn);
            // The response goes into the map before notifyComplete runs, so it is already there
            // when completion is signalled.
            context.getTaskResponseMap().put(getName(), response);
            this.taskLogger.logInfo(
                    "Notifying completion of taskId:" + this.getId() +
                            " taskName:" + this.getName() + ", succeeded:" + response.isSucceeded());
            context.notifyComplete(
                    this.getId(), this.getName(), "",
                    response.getException(),
                    response.isSucceeded(),
                    taskLogger.getTaskLogZipFile()
            );

        } catch (Exception ex) {
            // If the failure happens before the put above, no response is recorded under this
            // task's name; completion is still reported, as failed.
            LOGGER.error("Exception in task execution", ex);
            this.taskLogger.logError("Exception in task execution :"+ex);
            context.notifyComplete(this.getId(), this.getName(),
                    "Caught an exception", ex, false, taskLogger.getTaskLogZipFile());
        }
    }

    protected TaskDefinition replacePlaceHolders(
            DagExecutionContext context, TaskDefinition taskDefinition) {

        Field[] fieldsWithAnnotation = FieldUtils
                .getFieldsWithAnnotation(taskDefinition.getClass(), Placeholders.class);
        for (Field field : fieldsWithAnnotation) {
            findAndReplacePlaceholders(context, taskDefinition, field);
        }
        return taskDefinition;
    }

    /**
     * Dispatches on the exact declared type, so a field declared as HashMap or ArrayList is left
     * untouched: String fields are replaced when non-null, String values in a Map are rewritten in
     * the same map, and List fields are rebuilt element by element.
     */
    private void findAndReplacePlaceholders(DagExecutionContext context, Object objectInContext, Field field) {

        if (field.getType().equals(String.class)) {

            String stringValue = (String) ReflectionUtil.getValue(objectInContext, field);
            stringValue = extract(context, stringValue);
            if (stringValue != null) {
                ReflectionUtil.setValue(objectInContext, field, stringValue);
            }

        } else if (field.getType().equals(Map.class)) {

            Map<String, Object> map = (Map<String, Object>) ReflectionUtil.getValue(objectInContext, field);
            if (map != null) {
                map.entrySet().stream().filter(
                        e -> (e.getValue().getClass().equals(String.class))).forEach(stringObjectEntry -> {
                    String stringValue = (String) stringObjectEntry.getValue();
                    stringValue = extract(context, stringValue);
                    if (stringValue != null) {
                        map.put(stringObjectEntry.getKey(), stringValue);
                    }
                });
            }

        } else if (field.getType().equals(List.class)) {

            List list = (List) ReflectionUtil.getValue(objectInContext, field);
            if (list != null) {
                // A new list is built and set on the field instead of writing into the existing
                // list, keeping each element at its original index.
                List newList = new ArrayList();
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getClass().equals(String.class)) {
                        String stringValue = (String) list.get(i);
                        stringValue = extract(context, stringValue);
                        newList.add(i, stringValue);
                    } else {
                        // assumption - its POJO
                        Object oldValue = list.get(i);
                        // Non-String elements are searched for their own @Placeholders fields, and
                        // the recursion lets nested objects in lists be substituted at any depth,
                        // provided each level's field is annotated.
                        Field[] objFields = FieldUtils
                                .getFieldsWithAnnotation(oldValue.getClass(), Placeholders.class);
                        for (Field objField : objFields) {
                            findAndReplacePlaceholders(context, oldValue, objField);
                        }
                        newList.add(i, oldValue);
                    }
                }
                ReflectionUtil.setValue(objectInContext, field, newList);
            }
        }
    }

    /**
     * Returns null only for null input; otherwise it applies ExpressionHandler.replaceExpression
     * once and then again for each task name in the context's exec-status map, so with three
     * recorded tasks the replacement runs four times.
     */
    private String extract(DagExecutionContext context, String stringValue) {
        if (stringValue != null) {
            stringValue = ExpressionHandler.replaceExpression(stringValue, context);
            // check for outputs from previous tasks
            if (context.getExecStatusByTaskName() != null) {
                for (String executedTask : context.getExecStatusByTaskName().keySet()) {
                    stringValue = ExpressionHandler.replaceExpression(stringValue, context);
                }
            }
        }
        return stringValue;
    }



}
