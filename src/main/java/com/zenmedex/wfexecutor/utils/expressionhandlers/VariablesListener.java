/*
 * Callback contract for walking a Variables parse tree. It has an enter and exit method for the
 * eval, common input, task input, workflow input and workflow output rules. ParseTreeWalker calls
 * them depth-first, with each exit running after the rule's children.
 */
package com.zenmedex.wfexecutor.utils.expressionhandlers;

import org.antlr.v4.runtime.tree.ParseTreeListener;

public interface VariablesListener extends ParseTreeListener {
    void enterEval(VariablesParser.EvalContext ctx);
    void exitEval(VariablesParser.EvalContext ctx);

    void enterCommonInput(VariablesParser.CommonInputContext ctx);
    void exitCommonInput(VariablesParser.CommonInputContext ctx);

    void enterTaskInput(VariablesParser.TaskInputContext ctx);
    void exitTaskInput(VariablesParser.TaskInputContext ctx);

    void enterWorkflowInput(VariablesParser.WorkflowInputContext ctx);
    void exitWorkflowInput(VariablesParser.WorkflowInputContext ctx);

    void enterWorkflowOutput(VariablesParser.WorkflowOutputContext ctx);
    void exitWorkflowOutput(VariablesParser.WorkflowOutputContext ctx);
}
