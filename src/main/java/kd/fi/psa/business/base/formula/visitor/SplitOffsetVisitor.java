/*
 * Rewrites a formula tree so that an offset call applied to an operator expression is pushed down
 * onto each operand, and every other node keeps its shape. The visitor recurses through the tree.
 * Constants and variables come back as the same instances, while operator nodes and non-offset
 * function nodes are rebuilt from their visited children. Offset calls are either split or rebuilt
 * with a checked integer offset. A bad offset argument becomes a LogicErrorException whose start
 * and end positions are taken from the node's text.
 */
package kd.fi.psa.business.base.formula.visitor;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.fi.psa.business.base.formula.exception.LogicErrorException;
import kd.fi.psa.business.base.formula.node.ConstantNode;
import kd.fi.psa.business.base.formula.node.ExpressionNode;
import kd.fi.psa.business.base.formula.node.FunctionNode;
import kd.fi.psa.business.base.formula.node.OperatorNode;
import kd.fi.psa.business.base.formula.node.VariableNode;

public class SplitOffsetVisitor implements ExpressionVisitor<ExpressionNode> {

    /**
     * The start is the index of the function name inside the text of the first argument, so it
     * depends on the argument's toString and is -1 when the name does not occur there; with no
     * arguments it is 0.
     */
    private int getFunctionErrorStart(FunctionNode node) {
        if (node.getArguments().isEmpty()) return 0;
        // 取第一个参数的原始表达式字符串
        ExpressionNode firstArg = node.getArguments().get(0);
        String firstArgStr = firstArg.toString(); // 必须有toString实现
        return firstArgStr.indexOf(node.getFunctionName());
    }

    /**
     * The end is the start plus the length of the whole function's text; with no arguments both
     * ends are 0.
     */
    private int getFunctionErrorEnd(FunctionNode node) {
        if (node.getArguments().isEmpty()) return 0;
        String funcStr = node.toString(); // 必须有toString实现
        return getFunctionErrorStart(node) + funcStr.length();
    }


    @Override
    public ExpressionNode visit(ConstantNode node) {
        return node;
    }

    @Override
    public ExpressionNode visit(VariableNode node) {
        return node;
    }

    @Override
    public ExpressionNode visit(OperatorNode node) {
        // 递归处理左右子节点
        ExpressionNode newLeft = node.getLeft().accept(this);
        ExpressionNode newRight = node.getRight().accept(this);
        // A new operator node is built even when neither child changed.
        return new OperatorNode(node.getOperator(), newLeft, newRight);
    }

    @Override
    public ExpressionNode visit(FunctionNode node) {
        // Example: offset(a + b * c, 1) becomes offset(a, 1) + offset(b * c, 1), and the right
        // call splits again into offset(b, 1) * offset(c, 1), because each new offset node is
        // visited in turn.
        if (node.getFunctionName().equals("offset")) {
            try {
                // 提取原始参数
                ExpressionNode innerNode = node.getArguments().get(0);
                BigDecimal offset = ((ConstantNode)node.getArguments().get(1)).getValue();

                // Trailing zeros are stripped first, so 2.0 and 2.00 reach scale 0 and pass, 100
                // strips to a negative scale and passes, and 1.5 keeps scale 1 and is rejected.
                if (offset.stripTrailingZeros().scale() > 0) {
                    throw new LogicErrorException(getFunctionErrorStart(node),getFunctionErrorEnd(node),
                            "The second argument of offset function must be an integer.");
                }

                // intValueExact throws ArithmeticException for whole values outside the int range,
                // and a non-constant second argument fails the cast above; the catch below reports
                // both against this node.
                int offsetInt = offset.intValueExact();

                if (innerNode instanceof OperatorNode) {
                    OperatorNode operatorNode = (OperatorNode) innerNode;
                    ExpressionNode left = operatorNode.getLeft();
                    ExpressionNode right = operatorNode.getRight();

                    // 对左右两边分别应用offset函数
                    ExpressionNode leftOffset = new FunctionNode("offset", Arrays.asList(left, new ConstantNode(new BigDecimal(offsetInt)))).accept(this);
                    ExpressionNode rightOffset = new FunctionNode("offset", Arrays.asList(right, new ConstantNode(new BigDecimal(offsetInt)))).accept(this);

                    return new OperatorNode(operatorNode.getOperator(), leftOffset, rightOffset);
                } else {
                    // A non-operator operand, including a nested function call, keeps its offset
                    // wrapper, but its subtree is still visited so offsets inside it are split;
                    // the offset is rebuilt from offsetInt, so 2.00 becomes 2.
                    return new FunctionNode("offset", Arrays.asList(innerNode.accept(this), new ConstantNode(new BigDecimal(offsetInt))));
                }
            } catch (ArithmeticException | ClassCastException e) {
                int start = getFunctionErrorStart(node);
                int end = getFunctionErrorEnd(node);
                throw new LogicErrorException(start, end,
                        "Invalid offset value: " + e.getMessage());
            }
        }

        // 非offset函数递归处理
        List<ExpressionNode> newArgs = node.getArguments().stream()
                .map(t -> t.accept(this))
                .collect(Collectors.toList());
        return new FunctionNode(node.getFunctionName(), newArgs);
    }
}
