/*
 * Turns a parsed placeholder into a VariableInterface value. Each rule-exit callback reads its
 * rule's Identifier tokens and stores a matching object in the one variable field, which
 * getVariable returns after the walk. Each exit overwrites the field, so the last variable rule to
 * exit wins. The callbacks also print each identifier to standard output, prefixed with "<< ".
 */
package com.zenmedex.wfexecutor.utils.expressionhandlers;

import org.antlr.v4.runtime.tree.TerminalNode;

public class VariablesInputsListener extends VariablesBaseListener {

    /**
     * Stays null until a variable rule exits; ExpressionHandler treats null as "not recognized".
     */
    private VariableInterface variable;

    public VariableInterface getVariable() {
        return variable;
    }

    /**
     * Built by exitTaskInput from the rule's first identifier (task name) and second identifier
     * (output name).
     */
    static class TaskOutput implements VariableInterface {
        String taskName;
        String output;

        public Type getType() {
            return Type.TASK_OUTPUT;
        }

        public TaskOutput(String taskName, String output) {
            this.taskName = taskName;
            this.output = output;
        }

        public String getTaskName() {
            return taskName;
        }

        public String getOutput() {
            return output;
        }
    }

    /**
     * Built by exitWorkflowOutput; the workflow name selects the WorkflowVariables and the output
     * name is the key in its outputs.
     */
    static class WorkflowOutput implements VariableInterface {
        String workflow;
        String output;

        public WorkflowOutput(String workflow, String output) {
            this.workflow = workflow;
            this.output = output;
        }

        public String getWorkflow() {
            return workflow;
        }

        public String getOutput() {
            return output;
        }

        public Type getType() {
            return Type.WORKFLOW_OUTPUT;
        }
    }

    /**
     * Built by exitWorkflowInput; resolved against the inputs map of the named workflow.
     */
    static class WorkflowInput implements VariableInterface {
        String workflow;
        String input;

        public WorkflowInput(String workflow, String input) {
            this.workflow = workflow;
            this.input = input;
        }

        public String getWorkflow() {
            return workflow;
        }

        public String getInput() {
            return input;
        }

        @Override
        public Type getType() {
            return Type.WORKFLOW_INPUT;
        }
    }

    /**
     * Built by exitCommonInput from the rule's single identifier, which is used as a key in the
     * context inputs.
     */
    static class CommonInput implements VariableInterface {
        String input;

        @Override
        public Type getType() {
            return Type.COMMON_INPUT;
        }

        public CommonInput(String input) {
            this.input = input;
        }

        public String getInput() {
            return input;
        }
    }


    @Override
    public void exitCommonInput(VariablesParser.CommonInputContext ctx) {
        TerminalNode node = ctx.Identifier();
        String text = node.getText();
        variable = new CommonInput(text);
        System.out.println("<< " + text);
    }

    @Override
    public void exitTaskInput(VariablesParser.TaskInputContext ctx) {
        // Identifiers are taken by position, so index 0 is the one that appears first in the
        // placeholder text.
        TerminalNode node = ctx.Identifier(0);
        String taskName = node.getText();
        System.out.println("<< " + taskName);
        node = ctx.Identifier(1);
        String input = node.getText();
        System.out.println("<< " + input);
        // Stored as TaskOutput, so ExpressionHandler resolves it against task outputs.
        variable = new TaskOutput(taskName, input);
    }

    @Override
    public void exitWorkflowInput(VariablesParser.WorkflowInputContext ctx) {
        TerminalNode node = ctx.Identifier(0);
        String workflowName = node.getText();
        System.out.println("<< " + workflowName);
        node = ctx.Identifier(1);
        String input = node.getText();
        System.out.println("<< " + input);
        variable = new WorkflowInput(workflowName, input);
    }

    @Override
    public void exitWorkflowOutput(VariablesParser.WorkflowOutputContext ctx) {
        // Same positional reading as the other two-identifier rules: workflow first, then output
        // key.
        TerminalNode node = ctx.Identifier(0);
        String workflowName = node.getText();
        System.out.println("<< " + workflowName);
        node = ctx.Identifier(1);
        String output = node.getText();
        System.out.println("<< " + output);
        variable = new WorkflowOutput(workflowName, output);
    }
}
