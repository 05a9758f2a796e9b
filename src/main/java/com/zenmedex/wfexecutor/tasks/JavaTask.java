/*
 * Turns a Java task definition into a java command line and runs it through a ShellTask built once
 * in the constructor. When a main class is given the jars form a classpath, e.g. jars [a.jar,
 * b.jar] and main class app.Main give "java -cp a.jar:b.jar app.Main" off Windows; otherwise the
 * first jar is run with -jar and any further jars are left out. User args follow in both cases.
 */
package com.zenmedex.wfexecutor.tasks;

import com.zenmedex.api.wf.tasks.BashTaskDefinition;
import com.zenmedex.api.wf.tasks.JavaTaskDefinition;
import com.zenmedex.api.wf.tasks.TaskDefinition;
import com.zenmedex.wfexecutor.DagExecutionContext;
import com.zenmedex.wfexecutor.api.TaskExecutionResponse;
import com.zenmedex.wfexecutor.api.TaskInterface;
import com.zenmedex.wfexecutor.tasks.tasklogger.TaskLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** The Java Main-Class task gives users the control to run jobs packaged as java main class.**/
public class JavaTask extends BaseTask  implements TaskInterface {
  /**
   * Joins classpath entries with ';' on Windows and ':' elsewhere, following the JVM's path
   * separator rule.
   */
  private static final String classpathDelimiter = IS_WINDOWS ? ";" : ":";
  private ShellTask shellTask;

  public JavaTask(final JavaTaskDefinition javaTaskDefinition,
                  final Map<String, String> envVarsMap, final TaskLogger taskLogger) {
    super(javaTaskDefinition, envVarsMap, taskLogger);
    String command = "java";
    List<String> commandArgs = new ArrayList<>();

    if (javaTaskDefinition.getMainClass() != null) {
      commandArgs.add("-cp");
      String delimitedJars = String.join(classpathDelimiter, javaTaskDefinition.getJars());
      commandArgs.add(delimitedJars);
      commandArgs.add(javaTaskDefinition.getMainClass());
    } else {
      commandArgs.add("-jar");
      // Needs at least one jar; an empty list throws IndexOutOfBoundsException here.
      commandArgs.add(javaTaskDefinition.getJars().get(0));
    }
    commandArgs.addAll(Optional.ofNullable(javaTaskDefinition.getArgs()).orElse(Collections.emptyList()));
    taskLogger.logInfo("Creating Java task, taskName={" + getName() + "} command={" + command + "} args={" + commandArgs + "}");
    // Delegate to the Shell Task.
    shellTask = new ShellTask(BashTaskDefinition.bashTaskBuilder()
      .id(javaTaskDefinition.getId())
      .name(javaTaskDefinition.getName())
      .command(command)
      .args(commandArgs)
      .dependsOn(javaTaskDefinition.getDependsOn())
      .build(),
      wfEnvVars, taskLogger);
  }


  @Override
  public TaskExecutionResponse doExecute(final DagExecutionContext context, final TaskDefinition taskDefinition) {
    taskLogger.logInfo("Executing Java task, taskName={}" + getName());
    // Runs the delegate's own bash definition; the definition passed in is not consulted.
    return shellTask.doExecute(context, shellTask.taskDefinition);
  }
}
