/*
 * A named variable in a formula, usually an index number; it prints as its name.
 */
package kd.fi.psa.business.base.formula.node;

import kd.fi.psa.business.base.formula.visitor.ExpressionVisitor;

public class VariableNode implements ExpressionNode {
    private final String name;

    public VariableNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public <T> T accept(ExpressionVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
