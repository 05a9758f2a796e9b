/*
 * Replaces "${...}" placeholders in a string with values from a DagExecutionContext. Each pass
 * takes the slice from the first "${" to the next "}" and parses it with the ANTLR Variables
 * grammar. VariablesInputsListener records which kind of variable the slice names. The variable is
 * then looked up in task outputs, common inputs, or workflow inputs and outputs, and its value is
 * spliced into the string. The loop stops at the first placeholder that cannot be recognized or
 * resolved, leaving it and all later text unchanged.
 */
package com.zenmedex.wfexecutor.utils.expressionhandlers;

import com.zenmedex.wfexecutor.DagExecutionContext;
import com.zenmedex.wfexecutor.WorkflowVariables;
import com.zenmedex.wfexecutor.api.TaskExecutionResponse;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTreeWalker;

public class ExpressionHandler {

    public static String replaceExpression(String value, DagExecutionContext context) {
        int startIndex = -1;
        StringBuilder sb;
        int endIndex;

        // The loop continues only while the first "${" lies past the previous start. For
        // "a${x}b${y}" with x resolving to "1", the first pass starts at 1 and yields "a1b${y}".
        // The next "${" is at 3, so a second pass runs.
        while (value.indexOf("${") > startIndex) {
            sb = new StringBuilder(value);
            // Searches from the start of the current string again, since earlier placeholders have
            // already been replaced.
            startIndex = value.indexOf("${");
            endIndex = value.indexOf("}", startIndex);

            // The slice keeps the "${" and "}" delimiters, so the parser sees the complete
            // placeholder text.
            String expression = value.substring(startIndex, endIndex + 1);
            VariablesParser parser = getParser(expression);

            ParseTreeWalker walker = new ParseTreeWalker();
            // A new listener on each pass, so a result from the previous placeholder cannot carry
            // over.
            VariablesInputsListener inputsListener = new VariablesInputsListener();
            walker.walk(inputsListener, parser.eval());
            VariableInterface variable = inputsListener.getVariable();

            // null means no variable rule completed for this slice.
            if (variable == null) {
                break;
            }

            String reducedValue = null;
            switch (variable.getType()) {
                // The task's response and its outputs map must both be present; otherwise
                // reducedValue stays null and the loop ends.
                case TASK_OUTPUT:
                    VariablesInputsListener.TaskOutput taskOutput = (VariablesInputsListener.TaskOutput) variable;
                    String taskName = taskOutput.getTaskName();
                    String outputName = taskOutput.getOutput();
                    if (taskName != null && outputName != null) {
                        TaskExecutionResponse taskExecutionResponse = context.getTaskResponseMap().get(taskName);
                        if (taskExecutionResponse != null && taskExecutionResponse.getOutputs() != null) {
                            reducedValue = taskExecutionResponse.getOutputs().get(outputName);
                        }
                    }
                    break;
                case COMMON_INPUT:
                    VariablesInputsListener.CommonInput commonInput = (VariablesInputsListener.CommonInput) variable;
                    String key = commonInput.getInput();
                    if (key != null) {
                        // Looks the identifier up directly in the context's inputs map.
                        reducedValue = context.getInputs().get(key);
                    }
                    break;
                case WORKFLOW_INPUT:
                    VariablesInputsListener.WorkflowInput workflowInput = (VariablesInputsListener.WorkflowInput) variable;
                    String wfName = workflowInput.getWorkflow();
                    String wfInputKey = workflowInput.getInput();
                    if (wfName != null && wfInputKey != null) {
                        // Input and output lookups both go through the per-workflow
                        // WorkflowVariables selected by workflow name.
                        WorkflowVariables workflowVariables = context.getWorkflowExecutionVariables().get(wfName);
                        if (workflowVariables != null && workflowVariables.getInputs() != null) {
                            reducedValue = workflowVariables.getInputs().get(wfInputKey);
                        }
                    }
                    break;
                case WORKFLOW_OUTPUT:
                    VariablesInputsListener.WorkflowOutput workflowOutput = (VariablesInputsListener.WorkflowOutput) variable;
                    String outputWfName = workflowOutput.getWorkflow();
                    String wfOutputKey = workflowOutput.getOutput();
                    if (outputWfName != null && wfOutputKey != null) {
                        WorkflowVariables workflowVariables = context.getWorkflowExecutionVariables().get(outputWfName);
                        if (workflowVariables != null && workflowVariables.getOutputs() != null) {
                            reducedValue = workflowVariables.getOutputs().get(wfOutputKey);
                        }
                    }
                    break;
            }
            if (reducedValue == null) {
                break;
            }
            // sb was built from this pass's value, so startIndex and endIndex still apply. The
            // whole slice, delimiters included, is replaced by the value.
            value = sb.replace(startIndex, endIndex + 1, reducedValue).toString();

        }
        return value;
    }

    private static VariablesParser getParser(String text) {
        // Builds a new lexer, token stream and parser for each expression.
        VariablesLexer variablesLexer = new VariablesLexer(CharStreams.fromString(text));
        CommonTokenStream tokens = new CommonTokenStream(variablesLexer);
        return new VariablesParser(tokens);
    }

}
