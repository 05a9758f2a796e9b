/*
 * Starts stubs/emr.py once for the class and runs a single-task workflow against it. A step sent
 * to a known cluster must succeed and be echoed back by the process. A step to an unknown cluster
 * must fail.
 */
package com.zenmedex.wfexecutor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenmedex.api.wf.tasks.AWSEMRSparkRunTaskDefinition;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs against stubs/emr.py, the EMR stand-in, which the test starts; the build points the SDK at it. */
class AWSEMRSparkRunTaskTest {
    /**
     * Shared by every test and read line by line, so each test must consume the lines it causes in
     * order.
     */
    private static Process emr;
    private static BufferedReader emrOutput;

    @BeforeAll
    static void startEmr() throws Exception {
        // "j-KNOWN" is passed as an argument, and the test treats it as the cluster id that
        // succeeds. stderr is inherited so the process's errors show in the build output.
        emr = new ProcessBuilder("python3", "stubs/emr.py", "j-KNOWN").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        emrOutput = new BufferedReader(new InputStreamReader(emr.getInputStream()));
        // Reading this first line blocks until the process reports it is ready, so no step is sent
        // before it listens.
        assertEquals("listening on 18443", emrOutput.readLine());
    }

    @AfterAll
    static void stopEmr() throws Exception {
        // waitFor after destroy makes sure the process has exited before the class finishes.
        emr.destroy();
        emr.waitFor();
    }

    @Test
    void submitsSparkStepToKnownCluster() throws Exception {
        Recorder run = Recorder.run(Map.of("CLASS", "com.example.Main"), emr("j-KNOWN"));
        assertTrue(run.succeeded(), run.events.toString());
        // A limit of 4 keeps the spaced command whole in step[3], while step[2] is the cluster id
        // and step[1] an identifier.
        String[] step = emrOutput.readLine().split(" ", 4);
        assertEquals("j-KNOWN", step[2]);
        assertEquals("spark-submit --class com.example.Main s3://bucket/app.jar a b", step[3]);
        // The task log must contain that identifier in brackets, tying the log to the submitted
        // step.
        assertTrue(run.logs.get("spark").contains("[" + step[1] + "]"), run.logs.get("spark"));

        // An unknown cluster produces exactly this event order: the workflow start, then the
        // task's start and failure, then the workflow failure.
        run = Recorder.run(Map.of(), emr("j-UNKNOWN"));
        assertEquals(List.of("workflow start", "start spark", "failure spark", "workflow failure"), run.events);
    }

    private static AWSEMRSparkRunTaskDefinition emr(String clusterId) {
        AWSEMRSparkRunTaskDefinition task = new AWSEMRSparkRunTaskDefinition();
        task.setId("spark");
        task.setName("spark");
        task.setAwsAccessKey("AKIDEXAMPLE");
        task.setAwsSecretKey("secret");
        task.setAwsRegion("us-east-1");
        task.setClusterId(clusterId);
        // The class name is given as a placeholder, so the expected "--class com.example.Main"
        // proves the CLASS input was substituted.
        task.setClassName("${inputs.CLASS}");
        task.setJarPath("s3://bucket/app.jar");
        task.setArgs(List.of("a", "b"));
        return task;
    }
}
