/*
 * Definition of a task that runs a Java main class on the jars classpath. The test shows that with
 * mainClass null, a single jar runs its manifest Main-Class.
 */
package com.zenmedex.api.wf.tasks;

import com.zenmedex.api.Placeholders;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class JavaTaskDefinition extends TaskDefinition {
    @Placeholders
    private List<String> jars;
    @Placeholders
    private String mainClass;
    @Placeholders
    private List<String> args;

    public JavaTaskDefinition() {
        setType(TaskType.JavaTask);
    }
}
