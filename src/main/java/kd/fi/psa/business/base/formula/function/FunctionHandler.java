/*
 * Renders a function call from its argument nodes and reports the function name it serves.
 */
package kd.fi.psa.business.base.formula.function;

import java.util.List;

import kd.fi.psa.business.base.formula.node.ExpressionNode;

public interface FunctionHandler {
    String toString(List<ExpressionNode> arguments);
    String getFunctionName();
}
