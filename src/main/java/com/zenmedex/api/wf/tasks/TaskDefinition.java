/*
 * Base every typed definition extends. Subclass constructors set type, and dependsOn entries name
 * other tasks' ids.
 */
package com.zenmedex.api.wf.tasks;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Common part of every task definition. dependsOn holds the ids of the tasks that must finish
 * first.
 */
@Getter
@Setter
public class TaskDefinition {
    private String id;
    private String name;
    private TaskType type;
    private List<String> dependsOn;
}
