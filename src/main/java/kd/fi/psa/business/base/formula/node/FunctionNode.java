/*
 * A function-call node that holds a name, its argument nodes and the handler resolved for that
 * name. Rendering is delegated to the handler, and filtered node searches descend through the
 * arguments.
 */
package kd.fi.psa.business.base.formula.node;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import kd.fi.psa.business.base.formula.FunctionRegistry;
import kd.fi.psa.business.base.formula.function.FunctionHandler;
import kd.fi.psa.business.base.formula.visitor.ExpressionVisitor;

public class FunctionNode implements ExpressionNode {
    private String functionName;
    private List<ExpressionNode> arguments;
    private FunctionHandler handler;

    public FunctionNode(String functionName, List<ExpressionNode> arguments) {
        this.functionName = functionName;
        this.arguments = arguments;
        // The handler is fixed at construction from the name, and setArguments leaves it
        // unchanged. The rebuilding visitors create new nodes, so each one gets a fresh lookup.
        this.handler = FunctionRegistry.getHandler(functionName);
    }

    public String getFunctionName() {
        return functionName;
    }

    public List<ExpressionNode> getArguments() {
        return arguments;
    }

    public void setArguments(List<ExpressionNode> arguments) {
        this.arguments = arguments;
    }

    public FunctionHandler getHandler() {
        return handler;
    }

    @Override
    public <T> T accept(ExpressionVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        // Any argument validation in the handler runs here, so printing a node can throw
        // LogicErrorException.
        return handler.toString(arguments);
    }
    @Override
    public Set<ExpressionNode> getNodesByFilter(Predicate<ExpressionNode> filter) {
        Set<ExpressionNode> set = ExpressionNode.super.getNodesByFilter(filter);
        // A null argument list is skipped. Matches from every argument subtree are added, and the
        // set drops duplicates by equals.
        Optional.ofNullable(this.arguments).ifPresent(t -> t.stream().flatMap(w->w.getNodesByFilter(filter).stream()).forEach(set::add));
        return set;
    }
}
