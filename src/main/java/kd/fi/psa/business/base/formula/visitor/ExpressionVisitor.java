/*
 * Visitor over the four formula node kinds; each node's accept calls the matching overload and
 * returns its result.
 */
package kd.fi.psa.business.base.formula.visitor;

import kd.fi.psa.business.base.formula.node.ConstantNode;
import kd.fi.psa.business.base.formula.node.FunctionNode;
import kd.fi.psa.business.base.formula.node.OperatorNode;
import kd.fi.psa.business.base.formula.node.VariableNode;

/**
 * The rewriting visitors in this package use T = ExpressionNode to return a new or unchanged tree.
 */
public interface ExpressionVisitor<T> {
    /**
     * 访问常量节点
     *
     * @param node 常量节点
     * @return 访问结果
     */
    T visit(ConstantNode node);

    /**
     * 访问变量节点
     *
     * @param node 变量节点
     * @return 访问结果
     */
    T visit(VariableNode node);

    /**
     * 访问运算符节点
     *
     * @param node 运算符节点
     * @return 访问结果
     */
    T visit(OperatorNode node);

    /**
     * 访问函数节点
     *
     * @param node 函数节点
     * @return 访问结果
     */
    T visit(FunctionNode node);
}
