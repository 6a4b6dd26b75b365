/*
 * A number in a formula. It prints as plain decimal text (never in exponent form), so the Lexer
 * reads it back as the same number.
 */
package kd.fi.psa.business.base.formula.node;

import java.math.BigDecimal;

import kd.fi.psa.business.base.formula.visitor.ExpressionVisitor;

public class ConstantNode implements ExpressionNode {
    private final BigDecimal value;

    public ConstantNode(BigDecimal value) {
        this.value = value;
    }

    public BigDecimal getValue() {
        return value;
    }

    @Override
    public <T> T accept(ExpressionVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        return value.toPlainString();
    }
}
