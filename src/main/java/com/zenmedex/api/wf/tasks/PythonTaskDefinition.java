/*
 * Definition of a task that runs script with args using the virtualenv at venvPath. The test
 * checks that the script's sys.prefix equals that folder.
 */
package com.zenmedex.api.wf.tasks;

import com.zenmedex.api.Placeholders;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PythonTaskDefinition extends TaskDefinition {
    @Placeholders
    private String script;
    @Placeholders
    private List<String> args;
    /** Folder of the virtualenv the script runs in. */
    @Placeholders
    private String venvPath;

    public PythonTaskDefinition() {
        setType(TaskType.PythonTask);
    }
}
