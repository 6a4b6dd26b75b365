/*
 * Renders an offset call as text after checking its shift argument and folding directly nested
 * offset calls into one summed shift. FunctionNode.toString delegates here, so every offset node
 * prints through this code. Bad arguments surface as LogicErrorException with positions 0, 0.
 */
package kd.fi.psa.business.base.formula.function;

import java.math.BigDecimal;
import java.util.List;

import kd.fi.psa.business.base.formula.exception.LogicErrorException;
import kd.fi.psa.business.base.formula.node.ConstantNode;
import kd.fi.psa.business.base.formula.node.ExpressionNode;
import kd.fi.psa.business.base.formula.node.FunctionNode;

public class OffsetFunctionHandler implements FunctionHandler {
    @Override
    public String toString(List<ExpressionNode> arguments) {
        if (arguments.size() != 2) {
            throw new LogicErrorException(0, 0, "offset function requires exactly two arguments.");
        }
        ExpressionNode innerArg = arguments.get(0);
        ExpressionNode offsetNode = arguments.get(1);

        if (offsetNode instanceof ConstantNode) {
            BigDecimal offsetValue = ((ConstantNode) offsetNode).getValue();
            // A constant shift must be a whole number: 3.00 strips to 3 with scale 0 and passes,
            // while 2.50 strips to 2.5 with scale 1 and is rejected.
            if (offsetValue.stripTrailingZeros().scale() > 0) {
                throw new LogicErrorException(0, 0, "The second argument of offset function must be an integer.");
            }
        }
        try {
            int totalOffset = ((ConstantNode) offsetNode).getValue().intValueExact();

            // Walks down a chain of offset calls and adds up their shifts. For offset(offset(x,
            // 2), 3) the total starts at 3, gains 2, and the loop ends with innerArg x and
            // totalOffset 5.
            while (innerArg instanceof FunctionNode && ((FunctionNode) innerArg).getFunctionName().equals("offset")) {
                FunctionNode innerOffset = (FunctionNode) innerArg;
                ExpressionNode innerOffsetNode = innerOffset.getArguments().get(1);
                BigDecimal innerOffsetValue = ((ConstantNode) innerOffsetNode).getValue();
                if (innerOffsetValue.stripTrailingZeros().scale() > 0) {
                    throw new LogicErrorException(0, 0, "The second argument of offset function must be an integer.");
                }
                int innerOffsetValueInt = innerOffsetValue.intValueExact();
                totalOffset += innerOffsetValueInt;
                innerArg = innerOffset.getArguments().get(0);
            }

            // When the innermost argument is a constant, only that constant's text is returned and
            // the summed shift is not printed.
            return innerArg instanceof ConstantNode
                    ? innerArg.toString()
                    : "offset(" + innerArg.toString() + ", " + totalOffset + ")";
        } catch (ArithmeticException | ClassCastException e) {
            // intValueExact throws for whole values outside the int range, such as 3000000000, and
            // a shift that is not a constant fails the cast; both are reported as a
            // LogicErrorException.
            throw new LogicErrorException(0, 0, "Invalid offset value: " + e.getMessage());
        }
    }

    @Override
    public String getFunctionName() {
        return "offset";
    }
}
