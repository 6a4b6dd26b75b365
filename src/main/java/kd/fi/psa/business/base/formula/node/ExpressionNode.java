/*
 * Common interface for formula tree nodes, covering visitor dispatch, text rendering and filtered
 * collection of nodes.
 */
package kd.fi.psa.business.base.formula.node;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import kd.fi.psa.business.base.formula.visitor.ExpressionVisitor;

public interface ExpressionNode {
    <T> T accept(ExpressionVisitor<T> visitor);
    String toString();
    /**
     * By default only this node is collected when it matches; FunctionNode overrides this to add
     * matches from its arguments.
     */
    default Set<ExpressionNode> getNodesByFilter(Predicate<ExpressionNode> filter) {
        Set<ExpressionNode> set = new HashSet<>(16);
        if (filter.test(this)){
            set.add(this);
        }
        return set;
    }
}
