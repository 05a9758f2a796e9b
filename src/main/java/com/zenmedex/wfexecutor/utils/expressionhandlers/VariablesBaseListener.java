/*
 * Gives every VariablesListener callback an empty body, so subclasses override only the rule
 * callbacks they need. The generic enterEveryRule, exitEveryRule, visitTerminal and visitErrorNode
 * hooks from ParseTreeListener are also left empty. These run for every rule and token in addition
 * to the rule-specific callbacks.
 */
package com.zenmedex.wfexecutor.utils.expressionhandlers;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

public class VariablesBaseListener implements VariablesListener {

    @Override public void enterEval(VariablesParser.EvalContext ctx) { }
    @Override public void exitEval(VariablesParser.EvalContext ctx) { }

    @Override public void enterCommonInput(VariablesParser.CommonInputContext ctx) { }
    @Override public void exitCommonInput(VariablesParser.CommonInputContext ctx) { }

    @Override public void enterTaskInput(VariablesParser.TaskInputContext ctx) { }
    @Override public void exitTaskInput(VariablesParser.TaskInputContext ctx) { }

    @Override public void enterWorkflowInput(VariablesParser.WorkflowInputContext ctx) { }
    @Override public void exitWorkflowInput(VariablesParser.WorkflowInputContext ctx) { }

    @Override public void enterWorkflowOutput(VariablesParser.WorkflowOutputContext ctx) { }
    @Override public void exitWorkflowOutput(VariablesParser.WorkflowOutputContext ctx) { }

    @Override public void enterEveryRule(ParserRuleContext ctx) { }
    @Override public void exitEveryRule(ParserRuleContext ctx) { }
    @Override public void visitTerminal(TerminalNode node) { }
    /**
     * Called for tokens the parser could not fit to the grammar; by default such input is silently
     * skipped here.
     */
    @Override public void visitErrorNode(ErrorNode node) { }
}
