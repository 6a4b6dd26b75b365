/*
 * Replaces each variable whose map entry is a composite index with the parsed tree of that index's
 * formula. Expansion is recursive, so composites inside formulas are expanded too. Operator and
 * function nodes are rebuilt around expanded children, leaving the input tree unmodified, while
 * constants and other variables pass through. A record of the names being expanded lets a
 * self-referencing chain fail instead of recursing forever.
 */
package kd.fi.psa.business.base.formula.visitor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.fi.psa.business.base.fas.index.model.FAFCompositeIndex;
import kd.fi.psa.business.base.fas.index.model.FAFIndex;
import kd.fi.psa.business.base.formula.exception.LogicErrorException;
import kd.fi.psa.business.base.formula.exception.SyntaxErrorException;
import kd.fi.psa.business.base.formula.node.ConstantNode;
import kd.fi.psa.business.base.formula.node.ExpressionNode;
import kd.fi.psa.business.base.formula.node.FunctionNode;
import kd.fi.psa.business.base.formula.node.OperatorNode;
import kd.fi.psa.business.base.formula.node.VariableNode;
import kd.fi.psa.business.base.formula.parse.Lexer;
import kd.fi.psa.business.base.formula.parse.Parser;

public class ExpandCompositeIndicesVisitor implements ExpressionVisitor<ExpressionNode> {

    /**
     * Keyed by variable name; only entries that are FAFCompositeIndex trigger expansion.
     */
    private Map<String, FAFIndex> indexMap;

    // 用于检测循环依赖
    private final ConcurrentHashMap<String, Boolean> expandingVariables = new ConcurrentHashMap<>();

    public ExpandCompositeIndicesVisitor(Map<String, FAFIndex> indexMap) {
        this.indexMap = indexMap;
    }

    public Map<String, FAFIndex> getIndexMap() {
        return indexMap;
    }

    @Override
    public ExpressionNode visit(ConstantNode node) {
        return node;
    }

    @Override
    public ExpressionNode visit(VariableNode node) {
        String variableName = node.getName();
        // Missing names, and names mapped to other FAFIndex types, fall to the else branch and
        // stay variables.
        if (indexMap.containsKey(variableName) && indexMap.get(variableName) instanceof FAFCompositeIndex) {
            // 检测循环依赖
            if (expandingVariables.putIfAbsent(variableName, true) != null) {
                // putIfAbsent returns a value only if the name is already on the current expansion
                // path. With A = B + 1 and B = A * 2, expanding A marks A, then marks B, then
                // meets A again and throws.
                throw new LogicErrorException(0,0,"Cyclic dependency detected for variable: " + variableName);
            }

            // The finally clause clears the mark once this expansion ends. A name used twice side
            // by side, as in A + A, therefore expands both times without a false cycle.
            try {
                // 获取组合指标的公式
                FAFCompositeIndex compositeIndex = (FAFCompositeIndex) indexMap.get(variableName);
                String formula = compositeIndex.getIndexformula();

                // 解析公式为 ExpressionNode
                Lexer lexer = new Lexer(formula);
                Parser parser = new Parser(lexer);
                // The formula is parsed anew for every occurrence. A syntax error is rethrown with
                // the variable name, and its positions stay relative to that formula's text.
                ExpressionNode expandedNode = parser.parse();

                // 递归展开（访问展开后的节点）
                return expandedNode.accept(this); // 递归处理新生成的公式

            } catch (SyntaxErrorException e) {
                // 捕获语法解析错误，并重新抛出带位置信息的异常
                throw new SyntaxErrorException(
                        e.getStartPosition(),
                        e.getEndPosition(),
                        "Error expanding composite index '" + variableName + "': " + e.getMessage()
                );
            }
            finally {
                // 移除当前变量的展开标记
                expandingVariables.remove(variableName);
            }
        } else {
            // 不是组合指标，保持原样
            return node;
        }
    }

    @Override
    public ExpressionNode visit(OperatorNode node) {
        // 递归访问左右子节点，并利用新的节点更新它们
        ExpressionNode newLeft = node.getLeft().accept(this);
        ExpressionNode newRight = node.getRight().accept(this);
        return new OperatorNode(node.getOperator(), newLeft, newRight);
    }

    @Override
    public ExpressionNode visit(FunctionNode node) {
        // 递归访问函数的参数，并利用新节点替换
        List<ExpressionNode> newArgs = node.getArguments().stream()
                .map(t->t.accept(this)).collect(Collectors.toList());
        // The new FunctionNode resolves its handler again from the name.
        return new FunctionNode(node.getFunctionName(), newArgs);
    }
}
