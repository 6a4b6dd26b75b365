/*
 * Rewrites a tree to normalise offset calls. A directly nested offset pair is merged into one call
 * with the summed shift, and an offset applied to an operator node is pushed down onto both
 * operands. Every other node is rebuilt around simplified children, so the input tree is not
 * modified. Bad shifts become LogicErrorException, with spans estimated from the node's text.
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

public class SimplifyOffsetVisitor implements ExpressionVisitor<ExpressionNode> {
    /**
     * Estimates the error start by searching for the function name inside the first argument's
     * text. 0 is used when the name does not occur there, and also when there are no
     * arguments.
     */
    private int getFunctionErrorStart(FunctionNode node) {
        if (node.getArguments().isEmpty()) {
            return 0;
        }
        return Math.max(0, node.getArguments().get(0).toString().indexOf(node.getFunctionName()));
    }

    private int getFunctionErrorEnd(FunctionNode node) {
        if (node.getArguments().isEmpty()) {
            return 0;
        }
        String funcStr = node.toString();
        // The end is the start plus the length of this node's rendered text. Rendering goes
        // through the handler, which can throw its own LogicErrorException.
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
        // 递归简化左右子节点
        ExpressionNode newLeft = node.getLeft().accept(this);
        ExpressionNode newRight = node.getRight().accept(this);
        return new OperatorNode(node.getOperator(), newLeft, newRight);
    }

    @Override
    public ExpressionNode visit(FunctionNode node) {
        if (node.getFunctionName().equals("offset")) {
            try {
                // 提取 inner 节点和 offset 值
                ExpressionNode innerNode = node.getArguments().get(0);
                // 获取 offset 值并检查是否为整数
                BigDecimal offset = ((ConstantNode) node.getArguments().get(1)).getValue();
                // Applies the same whole-number rule as the handler, so 4.0 passes and 1.5 is
                // rejected.
                if (offset.stripTrailingZeros().scale() > 0) {
                    throw new LogicErrorException(getFunctionErrorStart(node), getFunctionErrorEnd(node), "The second argument of offset function must be an integer.");
                }
                // intValueExact throws ArithmeticException for values beyond the int range, and
                // the catch below converts it.
                int offsetInt = offset.intValueExact();

                // 处理 offset 功能的嵌套或多项
                if (innerNode instanceof FunctionNode && ((FunctionNode) innerNode).getFunctionName().equals("offset")) {
                    // 处理嵌套的 offset 功能
                    FunctionNode innerOffset = (FunctionNode) innerNode;
                    // Only this pair is merged per call, so offset(offset(offset(x, 1), 2), 3)
                    // becomes offset(offset(x, 1), 5). The handler's loop then folds that to a
                    // shift of 6 when it is printed.
                    ExpressionNode innerInnerNode = innerOffset.getArguments().get(0);
                    BigDecimal innerOffsetValue = ((ConstantNode) innerOffset.getArguments().get(1)).getValue();
                    if (innerOffsetValue.stripTrailingZeros().scale() > 0) {
                        throw new LogicErrorException(getFunctionErrorStart(innerOffset), getFunctionErrorEnd(innerOffset), "The second argument of offset function must be an integer.");
                    }
                    int innerOffsetInt = innerOffsetValue.intValueExact();
                    int totalOffset = offsetInt + innerOffsetInt;

                    // 创建新的嵌套结构
                    return new FunctionNode("offset", Arrays.asList(innerInnerNode.accept(this), new ConstantNode(new BigDecimal(totalOffset))));
                } else if (innerNode instanceof OperatorNode) {
                    // 处理多项（运算符节点）
                    OperatorNode operatorNode = (OperatorNode) innerNode;
                    // Distributes the shift, so offset(a + b, 2) becomes offset(a, 2) + offset(b,
                    // 2). Each new call is visited, so nested offsets inside the operands merge
                    // too.
                    ExpressionNode left = operatorNode.getLeft();
                    ExpressionNode right = operatorNode.getRight();

                    // 递归处理每个子节点
                    ExpressionNode newLeft = new FunctionNode("offset", Arrays.asList(left, new ConstantNode(new BigDecimal(offsetInt)))).accept(this);
                    ExpressionNode newRight = new FunctionNode("offset", Arrays.asList(right, new ConstantNode(new BigDecimal(offsetInt)))).accept(this);

                    // 重新构建运算符节点
                    return new OperatorNode(operatorNode.getOperator(), newLeft, newRight);
                } else {
                    // 递归处理 innerNode
                    return new FunctionNode("offset", Arrays.asList(innerNode.accept(this), new ConstantNode(new BigDecimal(offsetInt))));
                }
            } catch (ArithmeticException | ClassCastException e) {
                // 捕获 intValueExact() 或类型转换的异常，表示无效的 offset 值
                int start = getFunctionErrorStart(node);
                int end = getFunctionErrorEnd(node);
                throw new LogicErrorException(start, end, "Invalid offset value: " + e.getMessage());
            }
        } else {
            // 处理其他函数节点
            List<ExpressionNode> newArgs = node.getArguments().stream().map(t -> t.accept(this)).collect(Collectors.toList());
            // Non-offset calls are rebuilt with simplified arguments, and the new node looks up
            // its handler by name.
            return new FunctionNode(node.getFunctionName(), newArgs);
        }
    }
}
