/*
 * Definition of a task that submits a Spark step to an EMR cluster. The constructor fixes the type
 * to AWSEMRSparkRunTask, and every field is @Placeholders. The test shows className resolved from
 * ${inputs.CLASS}, with jarPath and args joined into the submitted spark-submit line.
 */
package com.zenmedex.api.wf.tasks;

import com.zenmedex.api.Placeholders;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AWSEMRSparkRunTaskDefinition extends TaskDefinition {
    @Placeholders
    private String awsAccessKey;
    @Placeholders
    private String awsSecretKey;
    @Placeholders
    private String awsRegion;
    @Placeholders
    private String clusterId;
    @Placeholders
    private String className;
    @Placeholders
    private String jarPath;
    @Placeholders
    private List<String> args;

    public AWSEMRSparkRunTaskDefinition() {
        setType(TaskType.AWSEMRSparkRunTask);
    }
}
