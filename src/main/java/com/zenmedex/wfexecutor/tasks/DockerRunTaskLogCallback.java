/*
 * Follows a container's stdout and stderr and copies each log frame into the task logger as an
 * info line. start submits the follow request with this object as its callback, and the
 * docker-java client then delivers frames to onNext. onComplete, onError and close all set isDone,
 * which DockerRunTask polls to learn that the stream has ended.
 */
package com.zenmedex.wfexecutor.tasks;

import com.zenmedex.wfexecutor.tasks.tasklogger.TaskLogger;
import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.async.ResultCallback;
import com.github.dockerjava.api.command.LogContainerCmd;

import java.io.Closeable;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Docker run task logs callback
 */
public class DockerRunTaskLogCallback implements ResultCallback {


    private static final Logger LOGGER = LoggerFactory.getLogger(DockerRunTask.class);
    private final LogContainerCmd logContainerCmd;

    /**
     * Counts frames written to the task log; with maxLines at Integer.MAX_VALUE, logging stops
     * only after that many frames.
     */
    private int numLines = 0;
    private final int maxLines = Integer.MAX_VALUE;
    private TaskLogger taskLogger;
    /**
     * Volatile because it is written by callback methods and may be read by the polling loop on a
     * different thread.
     */
    public volatile boolean isDone = false;
    private volatile Closeable stream;

    public DockerRunTaskLogCallback(DockerClient docker, String containerId, TaskLogger taskLogger) {

        this.taskLogger = taskLogger;
        this.logContainerCmd = docker.logContainerCmd(containerId)
                .withStdErr(true)
                .withStdOut(true)
                .withFollowStream(true);
        taskLogger.logInfo("DockerRunTaskLogCallback created for container id={}"
                + containerId);
    }

    @Override
    public void onStart(final Closeable closeable) {
        this.stream = closeable;
        LOGGER.info("DockerRunTaskLogCallback started");
    }

    @Override
    public void onNext(Object o) {
        // Limit number of docker log lines to avoid having crazy
        // amounts of logs from a rogue container.
        if (numLines >= maxLines || isDone) {
            return;
        }
        taskLogger.logInfo(o.toString());
        ++numLines;
    }

    @Override
    public void onError(final Throwable throwable) {
        taskLogger.logInfo("DockerRunTaskLogCallback error thrown : " + throwable);
        isDone = true;
    }

    @Override
    public void onComplete() {
        isDone = true;
        taskLogger.logInfo("DockerRunTaskLogCallback completed!");
    }

    @Override
    public void close() throws IOException {
        isDone = true;
        // stream is set only once onStart has run, so a close before that only marks the callback
        // done.
        if (stream != null) {
            stream.close();
        }
        taskLogger.logInfo("DockerRunTaskLogCallback closed!");
    }

    public void start() {
        this.logContainerCmd.exec(this);
    }

}
