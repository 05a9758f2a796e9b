/*
 * Starts stubs/docker_engine.py once for the class and waits for its socket. Docker tasks must run
 * a resolved command and log its output. A missing command and a nonzero exit must both fail the
 * task.
 */
package com.zenmedex.wfexecutor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenmedex.api.wf.tasks.DockerRunTaskDefinition;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs against stubs/docker_engine.py, the Docker Engine stand-in, which the test starts. */
class DockerRunTaskTest {
    private static Process engine;

    @BeforeAll
    static void startEngine() throws Exception {
        // inheritIO shows the process's output and errors in the build log.
        engine = new ProcessBuilder("python3", "stubs/docker_engine.py").inheritIO().start();
        // Polls up to 100 times with 100 ms sleeps, about ten seconds in total, and then continues
        // whether or not the socket exists.
        for (int i = 0; i < 100 && !Files.exists(Path.of("/var/run/docker.sock")); i++) {
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void stopEngine() throws Exception {
        engine.destroy();
        engine.waitFor();
    }

    @Test
    void runsResolvedCommandAndLogsItsOutput() throws Exception {
        // The NAME input is substituted into the sh -c line, and tr upper-cases it in the
        // container. The log is expected to hold it after "RAW: ".
        Recorder run = Recorder.run(Map.of("NAME", "docker-alice"), docker("sh", "-c", "echo; echo ${inputs.NAME} | tr a-z A-Z"));
        assertTrue(run.succeeded(), run.events.toString());
        assertTrue(run.logs.get("docker").contains("RAW: DOCKER-ALICE"), run.logs.get("docker"));

        // A command that does not exist must end with the same four events as any other task
        // failure.
        run = Recorder.run(Map.of(), docker("no-such-command"));
        assertEquals(List.of("workflow start", "start docker", "failure docker", "workflow failure"), run.events);

        // Exit status 3 from the container must also count as failure, not only a command that
        // cannot start.
        run = Recorder.run(Map.of(), docker("sh", "-c", "exit 3"));
        assertEquals(List.of("workflow start", "start docker", "failure docker", "workflow failure"), run.events);
    }

    private static DockerRunTaskDefinition docker(String... commands) {
        DockerRunTaskDefinition task = new DockerRunTaskDefinition();
        task.setId("docker");
        task.setName("docker");
        // Only the image and commands are set; args and dependsOn stay null.
        task.setDockerImage("alpine");
        task.setCommands(List.of(commands));
        return task;
    }
}
