package com.zenmedex.wfexecutor.tasks;

import com.zenmedex.api.wf.tasks.BashTaskDefinition;
import com.zenmedex.api.wf.tasks.PythonTaskDefinition;
import com.zenmedex.api.wf.tasks.TaskDefinition;
import com.zenmedex.wfexecutor.DagExecutionContext;
import com.zenmedex.wfexecutor.api.TaskExecutionResponse;
import com.zenmedex.wfexecutor.api.TaskInterface;
import com.zenmedex.wfexecutor.tasks.tasklogger.TaskLogger;
import com.zenmedex.wfexecutor.utils.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The Python task define users to run the python batch scripts using a virtual env
 * The python task leverages the built-in scripts and switches them into a Runnable Unix Bash Task.
 */
public class PyTask extends BaseTask  implements TaskInterface {
  /**
   * The wrapper script name depends on the OS and is resolved inside the "bin" folder from
   * CommonUtils.getTexHomeFolder.
   */
  public static final String PY_WRAPPER = IS_WINDOWS ? "py-wrapper.bat" : "py-wrapper.sh";
  private ShellTask shellTask;

  public PyTask(final PythonTaskDefinition pythonTaskDefinition, final Map<String, String> envVarsMap,
                final TaskLogger taskLogger) {
    super(pythonTaskDefinition, envVarsMap, taskLogger);
    String command = "sh";
    List<String> commandArgs = new ArrayList<>();
    // On Windows the batch wrapper is the command itself. Elsewhere it is passed to sh as the
    // first argument, so the script needs no execute permission.
    if (IS_WINDOWS) {
      command = CommonUtils.getTexHomeFolder("bin") + File.separator + PY_WRAPPER;
      taskLogger.logInfo("Creating Python task on Windows OS");
    } else {
      commandArgs.add(CommonUtils.getTexHomeFolder("bin") + File.separator + PY_WRAPPER);
      taskLogger.logInfo("Creating Python task on non-Windows OS");
    }
    // Set in this task's own copy of the env vars, handed to its ShellTask, so the wrapper sees
    // this task's PYTHON_ENV in its process environment and the shared map stays unchanged.
    Map<String, String> pyEnvVars = new HashMap<>(wfEnvVars);
    pyEnvVars.put("PYTHON_ENV", pythonTaskDefinition.getVenvPath());
    // The script path comes first after the wrapper, then user args; null args count as none.
    commandArgs.add(pythonTaskDefinition.getScript());
    commandArgs.addAll(Optional.ofNullable(pythonTaskDefinition.getArgs()).orElse(Collections.emptyList()));
    taskLogger.logInfo("Python task : taskName={" + getName() + "} command={" + command + "} args={" + commandArgs + "} isWindows={}" + IS_WINDOWS);
    // Delegate to the Shell Task.
    this.shellTask = new ShellTask(BashTaskDefinition.bashTaskBuilder()
      .id(pythonTaskDefinition.getId())
      .name(pythonTaskDefinition.getName())
      .command(command)
      .args(commandArgs)
      .dependsOn(pythonTaskDefinition.getDependsOn())
      .build(),
      pyEnvVars, taskLogger);
  }

  @Override
  public TaskExecutionResponse doExecute(final DagExecutionContext context, final TaskDefinition taskDefinition) {
    // Runs with the shell task's own definition; the definition passed in is not used.
    return shellTask.doExecute(context, shellTask.taskDefinition);
  }
}
