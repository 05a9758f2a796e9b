/*
 * Definition of a task that runs commands in a container from dockerImage. The test passes the
 * whole shell line through commands, with placeholders resolved first.
 */
package com.zenmedex.api.wf.tasks;

import com.zenmedex.api.Placeholders;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DockerRunTaskDefinition extends TaskDefinition {
    @Placeholders
    private String dockerImage;
    @Placeholders
    private List<String> commands;
    @Placeholders
    private List<String> args;

    public DockerRunTaskDefinition() {
        setType(TaskType.DockerRunTask);
    }
}
