/*
 * A binary arithmetic operation (+, -, * or /) on two sub-trees. It prints as "left op right" and
 * brackets an operand where the text would otherwise read differently: an operand of lower
 * precedence, or a right operand of the same precedence (the Parser folds to the left), so the
 * text parses back into the same tree.
 */
package kd.fi.psa.business.base.formula.node;

import java.util.Set;
import java.util.function.Predicate;

import kd.fi.psa.business.base.formula.visitor.ExpressionVisitor;

public class OperatorNode implements ExpressionNode {
    private final String operator;
    private ExpressionNode left;
    private ExpressionNode right;

    public OperatorNode(String operator, ExpressionNode left, ExpressionNode right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public String getOperator() {
        return operator;
    }

    public ExpressionNode getLeft() {
        return left;
    }

    public void setLeft(ExpressionNode left) {
        this.left = left;
    }

    public ExpressionNode getRight() {
        return right;
    }

    public void setRight(ExpressionNode right) {
        this.right = right;
    }

    @Override
    public <T> T accept(ExpressionVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public Set<ExpressionNode> getNodesByFilter(Predicate<ExpressionNode> filter) {
        // Matches inside both operands are collected too, so an offset call anywhere in a + b is
        // found.
        Set<ExpressionNode> set = ExpressionNode.super.getNodesByFilter(filter);
        set.addAll(left.getNodesByFilter(filter));
        set.addAll(right.getNodesByFilter(filter));
        return set;
    }

    @Override
    public String toString() {
        int precedence = precedence(operator);
        String leftText = left.toString();
        if (left instanceof OperatorNode && precedence(((OperatorNode) left).getOperator()) < precedence) {
            leftText = "(" + leftText + ")";
        }
        String rightText = right.toString();
        if (right instanceof OperatorNode && precedence(((OperatorNode) right).getOperator()) <= precedence) {
            rightText = "(" + rightText + ")";
        }
        return leftText + " " + operator + " " + rightText;
    }

    private static int precedence(String operator) {
        return "*".equals(operator) || "/".equals(operator) ? 2 : 1;
    }
}
