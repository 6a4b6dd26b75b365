/*
 * Recursive-descent parser that turns the Lexer's token stream into an expression tree, using one
 * token of lookahead in currentToken. Precedence comes from the call chain: expression handles +
 * and -, term handles * and /, and factor handles numbers, variables, function calls and
 * parenthesised groups. Multiplication therefore binds tighter, and each level folds left to
 * right. A second call to parse finds no tokens left, because the constructor's lookahead and the
 * parenthesis count are used up by the first.
 */
package kd.fi.psa.business.base.formula.parse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.fi.psa.business.base.formula.exception.SyntaxErrorException;
import kd.fi.psa.business.base.formula.node.ConstantNode;
import kd.fi.psa.business.base.formula.node.ExpressionNode;
import kd.fi.psa.business.base.formula.node.FunctionNode;
import kd.fi.psa.business.base.formula.node.OperatorNode;
import kd.fi.psa.business.base.formula.node.VariableNode;

public class Parser {
    private Lexer lexer;
    /**
     * Null means the lexer has no more tokens, and every branch checks for this before reading the
     * token type.
     */
    private Token currentToken;
    /**
     * Net count of parentheses consumed so far; consume raises it on LEFT_PAREN and lowers it on
     * RIGHT_PAREN.
     */
    private int parenCount = 0;

    public Parser(Lexer lexer) {
        this.lexer = lexer;
        // Primes the lookahead so the first grammar method can inspect the opening token.
        this.currentToken = lexer.nextToken();
    }

    /**
     * Advances only when the lookahead has the expected type. Otherwise it reports the offending
     * token's span, or the end of input if tokens ran out.
     */
    private void consume(TokenType type) {
        if (currentToken != null && currentToken.getType() == type) {
            if (type == TokenType.LEFT_PAREN) {
                parenCount++;
            } else if (type == TokenType.RIGHT_PAREN) {
                parenCount--;
                if (parenCount < 0) {
                    throw new SyntaxErrorException(currentToken.getStartPosition(),
                            currentToken.getEndPosition(),
                            "Mismatched right parenthesis");
                }
            }
            currentToken = lexer.nextToken();
        } else {
            if (currentToken != null) {
                throw new SyntaxErrorException(currentToken.getStartPosition(),
                        currentToken.getEndPosition(),
                        "Unexpected token: " + currentToken);
            } else {
                // 使用最后一个有效位置
                int endPos = lexer.getInputLength() > 0 ? lexer.getInputLength() - 1 : 0;
                // With input exhausted, the error points at the last character index, or at 0 for
                // empty input.
                throw new SyntaxErrorException(endPos, endPos,
                        "Unexpected end of input while expecting " + type);
            }
        }
    }

    public ExpressionNode parse() {
        ExpressionNode root = expression();
        // For input 1 2 the tree is just 1 and the lookahead still holds 2, which triggers this
        // error.
        if (currentToken != null) {
            throw new SyntaxErrorException(currentToken.getStartPosition(),
                    currentToken.getEndPosition(),
                    "Expression not fully parsed");
        }
        if (parenCount != 0) {
            int endPos = lexer.getInputLength() > 0 ? lexer.getInputLength() - 1 : 0;
            throw new SyntaxErrorException(endPos, endPos,
                    "Mismatched parentheses");
        }
        return root;
    }

    /**
     * Folds to the left, so a - b - c becomes OperatorNode(-, OperatorNode(-, a, b), c).
     */
    private ExpressionNode expression() {
        ExpressionNode left = term();
        while (currentToken != null && currentToken.getType() == TokenType.OPERATOR &&
                (currentToken.getValue().equals("+") || currentToken.getValue().equals("-"))) {
            String operator = currentToken.getValue();
            consume(TokenType.OPERATOR);
            ExpressionNode right = term();
            left = new OperatorNode(operator, left, right);
        }
        return left;
    }

    private ExpressionNode term() {
        // Because operands come from factor, a + b * c parses as a + (b * c).
        ExpressionNode left = factor();
        while (currentToken != null && currentToken.getType() == TokenType.OPERATOR &&
                (currentToken.getValue().equals("*") || currentToken.getValue().equals("/"))) {
            String operator = currentToken.getValue();
            consume(TokenType.OPERATOR);
            ExpressionNode right = factor();
            left = new OperatorNode(operator, left, right);
        }
        return left;
    }

    private ExpressionNode factor() {
        if (currentToken == null) {
            int endPos = lexer.getInputLength() > 0 ? lexer.getInputLength() - 1 : 0;
            throw new SyntaxErrorException(endPos, endPos,
                    "Unexpected end of input");
        }

        if (currentToken.getType() == TokenType.NUMBER) {
            // Number text becomes an exact BigDecimal, so 0.1 is kept without binary rounding.
            BigDecimal value = new BigDecimal(currentToken.getValue());
            consume(TokenType.NUMBER);
            return new ConstantNode(value);
        } else if (currentToken.getType() == TokenType.VARIABLE) {
            String name = currentToken.getValue();
            consume(TokenType.VARIABLE);
            return new VariableNode(name);
        } else if (currentToken.getType() == TokenType.FUNCTION) {
            String functionName = currentToken.getValue();
            consume(TokenType.FUNCTION);
            // A function name must be followed by a left parenthesis. An empty call such as f()
            // yields an empty argument list, and commas separate further arguments.
            consume(TokenType.LEFT_PAREN);
            List<ExpressionNode> arguments = new ArrayList<>();
            if (currentToken != null && currentToken.getType() != TokenType.RIGHT_PAREN) {
                arguments.add(expression());
                while (currentToken != null && currentToken.getType() == TokenType.COMMA) {
                    consume(TokenType.COMMA);
                    arguments.add(expression());
                }
                // Catches input that ends after an argument, so the message names the missing
                // right parenthesis.
                if (currentToken == null) {
                    int endPos = lexer.getInputLength() > 0 ? lexer.getInputLength() - 1 : 0;
                    throw new SyntaxErrorException(endPos, endPos,
                            "Unexpected end of input while expecting right parenthesis");
                }
            }
            consume(TokenType.RIGHT_PAREN);
            // Creating the node resolves its handler from the registry by name.
            return new FunctionNode(functionName, arguments);
        } else if (currentToken.getType() == TokenType.LEFT_PAREN) {
            // Grouping parentheses create no node of their own; they only shape the tree.
            consume(TokenType.LEFT_PAREN);
            ExpressionNode expression = expression();
            consume(TokenType.RIGHT_PAREN);
            return expression;
        } else {
            // A factor that starts with an operator, a comma or a right parenthesis is rejected
            // here.
            throw new SyntaxErrorException(currentToken.getStartPosition(),
                    currentToken.getEndPosition(),
                    "Unexpected token: " + currentToken);
        }
    }
}
