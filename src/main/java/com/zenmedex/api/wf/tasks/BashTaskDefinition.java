/*
 * Definition of a task that runs a command with args; both are @Placeholders.
 */
package com.zenmedex.api.wf.tasks;

import com.zenmedex.api.Placeholders;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class BashTaskDefinition extends TaskDefinition {
    @Placeholders
    private String command;
    @Placeholders
    private List<String> args;

    public BashTaskDefinition() {
        setType(TaskType.BashTask);
    }

    /**
     * The builder reaches this private constructor, which calls this() first so the type is
     * BashTask before the id, name and dependsOn are set.
     */
    @Builder(builderMethodName = "bashTaskBuilder")
    private BashTaskDefinition(String id, String name, String command, List<String> args, List<String> dependsOn) {
        this();
        setId(id);
        setName(name);
        setDependsOn(dependsOn);
        this.command = command;
        this.args = args;
    }
}
