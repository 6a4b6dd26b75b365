/*
 * Chains several rewriting visitors into one. Each visit method hands the node to the first
 * visitor and passes each result to the next, so later visitors see the output of earlier ones.
 * Visitors run in the order of the addVisitor calls, and with no visitors the input node is
 * returned unchanged.
 */
package kd.fi.psa.business.base.formula.visitor;

import java.util.ArrayList;
import java.util.List;

import kd.fi.psa.business.base.formula.node.ConstantNode;
import kd.fi.psa.business.base.formula.node.ExpressionNode;
import kd.fi.psa.business.base.formula.node.FunctionNode;
import kd.fi.psa.business.base.formula.node.OperatorNode;
import kd.fi.psa.business.base.formula.node.VariableNode;

public class CompositeVisitor implements ExpressionVisitor<ExpressionNode> {
    private final List<ExpressionVisitor<ExpressionNode>> visitors = new ArrayList<>();

    /**
     * Returns this so registrations can be chained.
     */
    public CompositeVisitor addVisitor(ExpressionVisitor<ExpressionNode> visitor) {
        visitors.add(visitor);
        return this;
    }

    @Override
    public ExpressionNode visit(ConstantNode node) {
        ExpressionNode res = node;
        for (ExpressionVisitor<ExpressionNode> v : visitors) {
            // accept dispatches on the current result's runtime type, which can differ from the
            // parameter type once a visitor rewrites it. For example, a variable may be expanded
            // into an OperatorNode.
            res = res.accept(v);
        }
        return res;
    }

    @Override
    public ExpressionNode visit(VariableNode node) {
        ExpressionNode res = node;
        for (ExpressionVisitor<ExpressionNode> v : visitors) {
            res = res.accept(v);
        }
        return res;
    }

    @Override
    public ExpressionNode visit(OperatorNode node) {
        ExpressionNode res = node;
        for (ExpressionVisitor<ExpressionNode> v : visitors) {
            res = res.accept(v);
        }
        return res;
    }

    @Override
    public ExpressionNode visit(FunctionNode node) {
        ExpressionNode res = node;
        for (ExpressionVisitor<ExpressionNode> v : visitors) {
            res = res.accept(v);
        }
        return res;
    }
}
