/*
 * Runs an external command as a child process in the workflow's directory, logs each output line,
 * and reports success only for exit code 0. The definition's command and args form the argument
 * vector, the workflow's env vars are layered over the inherited environment, and stderr is merged
 * into stdout so one reader drains both streams.
 */
package com.zenmedex.wfexecutor.tasks;

import com.zenmedex.api.wf.tasks.BashTaskDefinition;
import com.zenmedex.api.wf.tasks.TaskDefinition;
import com.zenmedex.wfexecutor.DagExecutionContext;
import com.zenmedex.wfexecutor.api.TaskExecutionResponse;
import com.zenmedex.wfexecutor.api.TaskInterface;
import com.zenmedex.wfexecutor.tasks.tasklogger.TaskLogger;
import com.zenmedex.wfexecutor.utils.CommonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Also serves as the delegate for JavaTask and PyTask, which hand it their own BashTaskDefinition.
 */
public class ShellTask extends BaseTask  implements TaskInterface {
   public ShellTask(final BashTaskDefinition bashTaskDefinition,
                    final Map<String, String> wfEnvVars,
                    final TaskLogger taskLogger) {
      super(bashTaskDefinition, wfEnvVars, taskLogger);
      taskLogger.logInfo("Initialized ShellTask");
   }

   @Override
   public TaskExecutionResponse doExecute(final DagExecutionContext context, final TaskDefinition taskDefinition) {
      Exception anyException = null;
      BashTaskDefinition bashTaskDefinition = (BashTaskDefinition) taskDefinition;
      String command = bashTaskDefinition.getCommand();
      // Null args run the command alone.
      List<String> args = Optional.ofNullable(bashTaskDefinition.getArgs()).orElse(new ArrayList<>());
      taskLogger.logInfo("Starting taskName=" + getName() + " command=" + command + " args=" + args);
      List<String> commands = new ArrayList<>();
      commands.add(command);
      commands.addAll(args);
      ProcessBuilder pb = new ProcessBuilder(commands.toArray(new String[commands.size()]))
        .directory(new File(CommonUtils.getOrCreateWorkflowDirectory(context.getWorkflowId())))
        .redirectErrorStream(true); //Merge System.err

      // The map starts as a copy of this JVM's environment; putAll overrides any inherited
      // variable with the same name.
      Map<String, String> currentEnv = pb.environment();
      currentEnv.putAll(wfEnvVars);
      StringBuilder processOutput = new StringBuilder();
      // Stays -1 when the process fails to start or the wait is interrupted, so those cases count
      // as non-zero below.
      int exitValue = -1;
      try {
         Process process = pb.start();

         //  Task output is a string of multiple lines
         BufferedReader stdInput = new BufferedReader(new
          InputStreamReader(process.getInputStream()));
         //Log everything

         String line;
         // Reads until end of stream, which arrives when the process closes its output; draining
         // the pipe before waiting keeps the child from blocking on a full buffer.
         while ((line = stdInput.readLine()) != null) {
            taskLogger.logInfo(line);
            processOutput.append(line);
         }

         process.waitFor();
         exitValue = process.exitValue();
      } catch (IOException | InterruptedException exception) {
         taskLogger.logError("Exception running Shell task" + exception);
         anyException = exception;
      }
      if (exitValue != 0) {
         // Overwrites any caught exception, so a start failure is reported as this
         // RuntimeException.
         anyException = new RuntimeException("Non zero value returned from the process");
      }

      taskLogger.logInfo("Exiting taskId=" + getName()
          + " command=" + command + " args=" + args + " exitValue=" + exitValue);
      // Either an exception or a non-zero exit marks the task as failed.
      return TaskExecutionResponse.builder()
          .succeeded(anyException == null && exitValue == 0)
          .exception(anyException)
          .build();
   }
}
