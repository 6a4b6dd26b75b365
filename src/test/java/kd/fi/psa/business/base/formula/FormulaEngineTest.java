/*
 * Checks the formula engine as it parses text into an operator tree, lists variables, reformats
 * spacing and inlines composite index formulas. Each assertion compares a printed tree, so the
 * tests depend on toString adding brackets only where precedence or right-hand grouping needs
 * them. Malformed or cyclic input is expected to become a zero constant rather than throw. The one
 * error expected is LogicErrorException, for a non-numeric offset shift when that node is printed.
 */
package kd.fi.psa.business.base.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.fi.psa.business.base.fas.index.model.FAFCompositeIndex;
import kd.fi.psa.business.base.fas.index.model.FAFIndex;
import kd.fi.psa.business.base.formula.exception.LogicErrorException;
import kd.fi.psa.business.base.formula.node.ConstantNode;
import kd.fi.psa.business.base.formula.node.ExpressionNode;
import kd.fi.psa.business.base.formula.node.OperatorNode;
import kd.fi.psa.business.base.formula.node.VariableNode;
import kd.fi.psa.business.base.formula.parse.Lexer;
import kd.fi.psa.business.base.formula.parse.Token;
import kd.fi.psa.business.base.formula.parse.TokenType;

class FormulaEngineTest {

    /**
     * Only the formula of the index is used by the engine in these tests; the constructor
     * arguments are fixed.
     */
    private static FAFCompositeIndex composite(String formula) {
        FAFCompositeIndex index = new FAFCompositeIndex(null, 1L);
        index.setIndexformula(formula);
        return index;
    }

    @Test
    void parsesListsFormatsAndRewritesFormulas() {
        // Multiplication binds tighter, so the root is "+" with "b * 2" as its right child, and
        // variables are listed left to right.
        ExpressionNode root = FormulaEngine.parseExpressionOriginalNode("a + b * 2");
        assertEquals("+", ((OperatorNode) root).getOperator());
        assertEquals("*", ((OperatorNode) ((OperatorNode) root).getRight()).getOperator());
        assertEquals(Arrays.asList("a", "b"), FormulaEngine.parseVariableNodes(root));

        // Spaces are put around operators, commas and parentheses, but the unary minus stays
        // attached to its number.
        assertEquals("offset( a , -1 ) + b", FormulaEngine.formatExpression("offset(a,-1)+b"));

        Map<String, FAFIndex> indexMap = Collections.singletonMap("c", composite("a + b"));
        // "c" is replaced by its composite formula, and brackets appear because a sum now sits
        // under a product.
        assertEquals("(a + b) * 2", FormulaEngine.parseExpressionNode("c * 2", indexMap).toString());
        // Nested offsets merge by adding their shifts, 1 + 2 giving 3, and an offset of a sum is
        // pushed onto each term.
        assertEquals("offset(a, 3)", FormulaEngine.parseExpressionNode("offset(offset(a,1),2)", indexMap).toString());
        assertEquals("offset(a, 1) + offset(b, 1)", FormulaEngine.parseExpressionNode("offset(a+b, 1)", indexMap).toString());

        // A parse error yields a constant whose sign is zero instead of an exception; signum
        // ignores the scale of the value.
        ExpressionNode broken = FormulaEngine.parseExpressionOriginalNode("a + * b");
        assertTrue(broken instanceof ConstantNode);
        assertEquals(0, ((ConstantNode) broken).getValue().signum());
    }

    @Test
    void lexerTellsUnaryMinusFromBinaryMinus() {
        // A minus after a variable is binary, so it comes out as its own operator token and the 2
        // stays positive; null marks the end of input.
        Lexer lexer = new Lexer("a-2");
        assertEquals(TokenType.VARIABLE, lexer.nextToken().getType());
        Token minus = lexer.nextToken();
        assertEquals(TokenType.OPERATOR, minus.getType());
        assertEquals("-", minus.getValue());
        assertEquals("2", lexer.nextToken().getValue());
        assertNull(lexer.nextToken());

        // After a comma the minus is unary and folds into the constant -2. A variable shift is
        // only rejected when the node is printed, which is why toString is inside the lambda.
        ExpressionNode offset = FormulaEngine.parseExpressionOriginalNode("offset(x,-2)");
        assertEquals("offset(x, -2)", offset.toString());
        assertThrows(LogicErrorException.class, () -> FormulaEngine.parseExpressionOriginalNode("offset(x, y)").toString());
        // A minus at the start and a minus right after a binary minus are both unary, so both
        // operands are negative constants.
        ExpressionNode doubleMinus = FormulaEngine.parseExpressionOriginalNode("-1 - -2");
        assertEquals(new BigDecimal("-1"), ((ConstantNode) ((OperatorNode) doubleMinus).getLeft()).getValue());
        assertEquals(new BigDecimal("-2"), ((ConstantNode) ((OperatorNode) doubleMinus).getRight()).getValue());
    }

    @Test
    void operatorsFoldLeftAndPrintBackTheSameTree() {
        // Left folding builds "(a - b) - c", so c is the root's right child and no brackets print;
        // right-nested subtraction and division keep theirs, while brackets around a product under
        // a sum are dropped.
        OperatorNode chain = (OperatorNode) FormulaEngine.parseExpressionOriginalNode("a - b - c");
        assertEquals("c", ((VariableNode) chain.getRight()).getName());
        assertEquals("a - b - c", chain.toString());
        assertEquals("a - (b - c)", FormulaEngine.parseExpressionOriginalNode("a - (b - c)").toString());
        assertEquals("a / (b * c)", FormulaEngine.parseExpressionOriginalNode("a / (b * c)").toString());
        assertEquals("a * b + c", FormulaEngine.parseExpressionOriginalNode("(a * b) + c").toString());

        Map<String, FAFIndex> indexMap = new HashMap<>();
        indexMap.put("d", composite("a - b"));
        indexMap.put("e", composite("c / d"));
        // Expansion is recursive: e becomes c / d, d becomes a - b, and each inlined subtree is
        // bracketed where it would otherwise regroup.
        assertEquals("x - c / (a - b)", FormulaEngine.parseExpression("x - e", indexMap));
    }

    @Test
    void compositeExpansionStopsAtCyclesOnly() {
        Map<String, FAFIndex> indexMap = new HashMap<>();
        indexMap.put("p", composite("q + 1"));
        indexMap.put("q", composite("p * 2"));
        indexMap.put("s", composite("x"));
        // p and q refer to each other, so expanding p never reaches a base variable and the whole
        // formula collapses to 0. Using the same composite twice is not a cycle, so s expands in
        // both places.
        assertEquals("0", FormulaEngine.parseExpression("p + 3", indexMap));
        assertEquals("x + x", FormulaEngine.parseExpression("s + s", indexMap));
    }
}
