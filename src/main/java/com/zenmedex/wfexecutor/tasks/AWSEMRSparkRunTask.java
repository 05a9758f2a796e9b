/*
 * Submits a Spark job as a step on an existing EMR cluster and reports only whether the submission
 * went through, not whether the job later succeeds. BaseTask passes doExecute a definition whose
 * placeholders are already resolved; from it this builds an EMR client and a single step that runs
 * spark-submit through command-runner.jar. Any exception along the way is logged and returned in
 * the response instead of being thrown.
 */
package com.zenmedex.wfexecutor.tasks;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.elasticmapreduce.AmazonElasticMapReduce;
import com.amazonaws.services.elasticmapreduce.AmazonElasticMapReduceClientBuilder;
import com.amazonaws.services.elasticmapreduce.model.AddJobFlowStepsRequest;
import com.amazonaws.services.elasticmapreduce.model.AddJobFlowStepsResult;
import com.amazonaws.services.elasticmapreduce.model.HadoopJarStepConfig;
import com.amazonaws.services.elasticmapreduce.model.StepConfig;
import com.zenmedex.api.wf.tasks.AWSEMRSparkRunTaskDefinition;
import com.zenmedex.api.wf.tasks.TaskDefinition;
import com.zenmedex.wfexecutor.DagExecutionContext;
import com.zenmedex.wfexecutor.api.TaskExecutionResponse;
import com.zenmedex.wfexecutor.tasks.tasklogger.TaskLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AWSEMRSparkRunTask extends BaseTask {

    public AWSEMRSparkRunTask(
            AWSEMRSparkRunTaskDefinition emrSparkDefinition,
            Map<String, String> wfEnvVars,
            TaskLogger taskLogger) {
        super(emrSparkDefinition, wfEnvVars, taskLogger);
        taskLogger.logInfo("Initialized AWSEMRSparkRunTask");
    }

    @Override
    public TaskExecutionResponse doExecute(DagExecutionContext context, TaskDefinition taskDefinition) {
        AWSEMRSparkRunTaskDefinition emrSparkDefinition = (AWSEMRSparkRunTaskDefinition) taskDefinition;

        Exception e = null;
        try {

            /* When 'accessKey' or 'accessSecret' is blank/null try to get credentials from
            default credentials chain. */
            AWSCredentialsProvider credentialsProvider =
                    new DefaultAWSCredentialsProviderChain();

            // Static keys are used only when both the access key and the secret are non-blank; if
            // either is blank or null, the SDK's default provider chain created above supplies the
            // credentials.
            if (!StringUtils.isBlank(emrSparkDefinition.getAwsSecretKey()) &&
                    !StringUtils.isBlank(emrSparkDefinition.getAwsAccessKey())) {
                AWSCredentials credentials =
                        new BasicAWSCredentials(
                                emrSparkDefinition.getAwsAccessKey(),
                                emrSparkDefinition.getAwsSecretKey()
                        );
                credentialsProvider = new AWSStaticCredentialsProvider(credentials);
            }

            // A client is built on every run from the definition's own keys and region; an unknown
            // region name makes Regions.fromName throw, which the catch below turns into a failed
            // response.
            AmazonElasticMapReduce emr = AmazonElasticMapReduceClientBuilder.standard()
                    .withCredentials(credentialsProvider)
                    .withRegion(Regions.fromName(emrSparkDefinition.getAwsRegion()))
                    .build();

            AddJobFlowStepsRequest req = new AddJobFlowStepsRequest();
            req.withJobFlowId(emrSparkDefinition.getClusterId());

            List<StepConfig> stepConfigs = new ArrayList<StepConfig>();

            // The SDK's varargs withArgs appends, so the fixed prefix comes first and the
            // definition's args follow; with class Main, jar app.jar and args [in, out] the step
            // runs spark-submit --class Main app.jar in out. A null args list throws here and
            // fails the task.
            HadoopJarStepConfig sparkStepConf = new HadoopJarStepConfig()
                    .withJar("command-runner.jar")
                    .withArgs(
                            new String[]{
                                    "spark-submit",
                                    "--class",
                                    emrSparkDefinition.getClassName(),
                                    emrSparkDefinition.getJarPath()
                            })
                    .withArgs(emrSparkDefinition.getArgs().toArray(new String[0]));

            // CONTINUE lets the cluster go on to later steps if this one fails, and the step is
            // named after the task definition.
            StepConfig sparkStep = new StepConfig()
                    .withName(emrSparkDefinition.getName())
                    .withActionOnFailure("CONTINUE")
                    .withHadoopJarStep(sparkStepConf);

            stepConfigs.add(sparkStep);

            req.withSteps(stepConfigs);
            // Only the queuing is awaited: the call returns the new step ids once the step is
            // added, so a later Spark failure does not fail this task.
            AddJobFlowStepsResult result = emr.addJobFlowSteps(req);
            taskLogger.logInfo("Successfully submitted step with stepIds: {} " +
                    result.getStepIds().toString());

        } catch (Exception exception) {
            e = exception;
            taskLogger.logError("Caught an unknown exception while submitting spark job." + e);
        }

        // Success is simply the absence of a caught exception.
        return TaskExecutionResponse.builder()
                .succeeded(e == null)
                .exception(e)
                .build();
    }
}
