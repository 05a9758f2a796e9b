/*
 * Links each kind to its definition class in both directions. getTaskDefinitionClass gives the
 * class for a type, and each definition's constructor sets the matching constant. A new kind needs
 * both a constant here and a constructor that sets it.
 */
package com.zenmedex.api.wf.tasks;

/**
 * The kinds of task a workflow runs, each with the definition class it is read into.
 */
public enum TaskType {
    BashTask(BashTaskDefinition.class),
    PythonTask(PythonTaskDefinition.class),
    HttpTask(HttpTaskDefinition.class),
    JavaTask(JavaTaskDefinition.class),
    DockerRunTask(DockerRunTaskDefinition.class),
    AWSEMRSparkRunTask(AWSEMRSparkRunTaskDefinition.class),
    LDAPTask(LDAPTaskDefinition.class);

    /**
     * Bounded to TaskDefinition subclasses, so the class returned for any constant can always be
     * used as a TaskDefinition.
     */
    private final Class<? extends TaskDefinition> taskDefinitionClass;

    TaskType(Class<? extends TaskDefinition> taskDefinitionClass) {
        this.taskDefinitionClass = taskDefinitionClass;
    }

    public Class<? extends TaskDefinition> getTaskDefinitionClass() {
        return taskDefinitionClass;
    }
}
