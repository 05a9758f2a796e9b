/*
 * Runs a task as a container on the local Docker engine. The constructor builds a client for the
 * platform's default socket or named pipe and pings it; doExecute creates a container from the
 * definition's image and commands, starts it, streams its logs into the task logger until the
 * stream ends, reads the exit code and removes the container. A nonzero exit code or any exception
 * on the way becomes a failed response, and the client is closed at the end of every doExecute
 * call.
 */
package com.zenmedex.wfexecutor.tasks;

import com.zenmedex.api.wf.tasks.DockerRunTaskDefinition;
import com.zenmedex.api.wf.tasks.TaskDefinition;
import com.zenmedex.wfexecutor.DagExecutionContext;
import com.zenmedex.wfexecutor.api.TaskExecutionResponse;
import com.zenmedex.wfexecutor.api.TaskInterface;
import com.zenmedex.wfexecutor.tasks.tasklogger.TaskLogger;
import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.CreateContainerResponse;
import com.github.dockerjava.api.exception.NotModifiedException;
import com.github.dockerjava.core.DefaultDockerClientConfig;
import com.github.dockerjava.core.DockerClientConfig;
import com.github.dockerjava.core.DockerClientImpl;
import com.github.dockerjava.httpclient5.ApacheDockerHttpClient;
import com.github.dockerjava.transport.DockerHttpClient;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;

public class DockerRunTask extends BaseTask implements TaskInterface {

    /**
     * A named pipe on Windows and a Unix socket elsewhere, chosen from BaseTask.IS_WINDOWS.
     */
    public static final String DOCKER_HOST =
            IS_WINDOWS ? "npipe:////./pipe/docker_engine" : "unix:///var/run/docker.sock";
    DockerClient dockerClient;

    public DockerRunTask(
            DockerRunTaskDefinition dockerRunTaskDefinition,
            Map<String, String> envVarsMap,
            TaskLogger taskLogger) {
        super(dockerRunTaskDefinition, envVarsMap, taskLogger);

        // A setup or ping failure is logged, not thrown, so the task object is still constructed.
        try {
            DockerClientConfig os_specific_config = DefaultDockerClientConfig.createDefaultConfigBuilder()
                    .withDockerHost(DOCKER_HOST)
                    .build();

            // Up to 100 pooled connections, with 30 seconds to connect and 45 seconds to wait for
            // each response.
            DockerHttpClient httpClient = new ApacheDockerHttpClient.Builder()
                    .dockerHost(os_specific_config.getDockerHost())
                    .sslConfig(os_specific_config.getSSLConfig())
                    .maxConnections(100)
                    .connectionTimeout(Duration.ofSeconds(30))
                    .responseTimeout(Duration.ofSeconds(45))
                    .build();

            dockerClient = DockerClientImpl.getInstance(os_specific_config, httpClient);
            // Pinging up front puts an unreachable engine into the task log as soon as the task is
            // built.
            dockerClient.pingCmd().exec();

            taskLogger.logInfo("Created DockerRun task, taskName={" +
                    getName() + "} command={" +
                    dockerRunTaskDefinition.getCommands() +
                    "} args={" + dockerRunTaskDefinition.getArgs()
                    +"}. ping successful");

        } catch (Exception e) {
            taskLogger.logError("Error Creating DockerRun task, taskName = : " + getName() + ", Exception : " + e);
        }
    }

    @Override
    public TaskExecutionResponse doExecute(DagExecutionContext context, TaskDefinition taskDefinition) {

        Exception anyException = null;
        try {
            DockerRunTaskDefinition dockerTaskDefinition = (DockerRunTaskDefinition) taskDefinition;

            // A pseudo-TTY makes Docker merge stderr into the same output stream that the log
            // callback follows.
            CreateContainerResponse container = dockerClient
                    .createContainerCmd(dockerTaskDefinition.getDockerImage())
                    .withCmd(dockerTaskDefinition.getCommands())
                    .withTty(true) // Allocate a pseudo-TTY
                    .exec();
            taskLogger.logInfo(
                    "Container id=" + container.getId() +
                            ", image=" + dockerTaskDefinition.getDockerImage() +
                            " and commands=" + dockerTaskDefinition.getCommands().toString() +
                            " created successfully"
            );

            dockerClient.startContainerCmd(container.getId()).exec();
            taskLogger.logInfo("Container id=" + container.getId() + " started");

            // The callback sets isDone when the stream completes, errors or is closed; polling
            // every 500 ms holds this thread until then.
            DockerRunTaskLogCallback logCallback = new DockerRunTaskLogCallback(dockerClient, container.getId(), taskLogger);
            logCallback.start();

            // Wait until the log stream is finished
            while (!logCallback.isDone) {
                Thread.sleep(500);
            }
            dockerClient.logContainerCmd(container.getId()).close();
            taskLogger.logInfo("Container id=" + container.getId() + " stopped");
            // The exit code is read before the container is removed; a non-zero code fails the task.
            Integer exitCode = dockerClient.waitContainerCmd(container.getId()).start().awaitStatusCode();
            dockerClient.removeContainerCmd(container.getId()).exec();
            // For example, exit code 137 throws here, the generic catch stores the exception, and
            // the task is reported as failed with that message.
            if (exitCode != 0) {
                throw new IllegalStateException("Container id=" + container.getId() + " exited with code " + exitCode);
            }
        } catch (NotModifiedException ex) {
            taskLogger.logError("The docker container is already stopped!");
        } catch (Exception e) {
            taskLogger.logError("Exception running docker task" + e);
            anyException = e;
        } finally {
            // The task runs once, so its client and connection pool are released here.
            try {
                dockerClient.close();
            } catch (IOException e) {
                taskLogger.logError("Exception closing docker client" + e);
            }
        }

        // Success means that no exception occurred and the container exited with code 0.
        return TaskExecutionResponse.builder()
                .succeeded(anyException == null)
                .exception(anyException)
                .build();
    }
}
