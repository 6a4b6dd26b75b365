/*
 * Renders a power call as text. It requires two arguments and a whole exponent when the exponent
 * is a literal, and it performs no arithmetic.
 */
package kd.fi.psa.business.base.formula.function;

import java.math.BigDecimal;
import java.util.List;

import kd.fi.psa.business.base.formula.exception.LogicErrorException;
import kd.fi.psa.business.base.formula.node.ConstantNode;
import kd.fi.psa.business.base.formula.node.ExpressionNode;

public class PowerFunctionHandler implements FunctionHandler {
    @Override
    public String toString(List<ExpressionNode> arguments) {
        if (arguments.size() != 2) {
            throw new LogicErrorException(0, 0, "pow function requires exactly two arguments.");
        }
        ExpressionNode base = arguments.get(0);
        ExpressionNode exponentNode = arguments.get(1);

        // Only a constant exponent is checked, so 2.0 passes and 0.5 is rejected. A variable or
        // sub-expression exponent is printed without any check.
        if (exponentNode instanceof ConstantNode) {
            BigDecimal exponentValue = ((ConstantNode) exponentNode).getValue();
            if (exponentValue.stripTrailingZeros().scale() > 0) {
                throw new LogicErrorException(0, 0, "The second argument of pow function must be an integer.");
            }
        }
        // Always emits the name power, followed by the base's text and the exponent's text.
        StringBuilder sb = new StringBuilder();
        sb.append("power(");
        sb.append(base.toString());
        sb.append(", ");
        sb.append(exponentNode.toString());
        sb.append(")");

        return sb.toString();
    }

    @Override
    public String getFunctionName() {
        return "power";
    }
}
