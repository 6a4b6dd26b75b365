/*
 * Splits formula text into tokens, one per nextToken call, and returns null once the input is used
 * up. Whitespace is skipped. A name (letters, digits and underscores, not starting with a digit)
 * directly followed by "(" is a FUNCTION, otherwise a VARIABLE. A minus where an operand is
 * expected (at the start, or after an operator, "(" or ",") that is directly followed by a digit
 * is the sign of a negative NUMBER, since the Parser has no unary operator: offset(a,-2) gives the
 * number -2, while a-2 gives the operator "-" and the number 2.
 */
package kd.fi.psa.business.base.formula.parse;

import kd.fi.psa.business.base.formula.exception.SyntaxErrorException;

public class Lexer {
    private final String input;
    private int position;
    private Token previous;

    public Lexer(String input) {
        this.input = input == null ? "" : input;
    }

    public int getInputLength() {
        return input.length();
    }

    public Token nextToken() {
        while (position < input.length() && Character.isWhitespace(input.charAt(position))) {
            position++;
        }
        if (position >= input.length()) {
            return null;
        }
        int start = position;
        char c = input.charAt(position);
        Token token;
        if (isDigit(c) || c == '-' && expectsOperand() && position + 1 < input.length() && isDigit(input.charAt(position + 1))) {
            position++;
            readNumber();
            token = new Token(TokenType.NUMBER, input.substring(start, position), start, position - 1);
        } else if (isNameStart(c)) {
            while (position < input.length() && isNamePart(input.charAt(position))) {
                position++;
            }
            TokenType type = position < input.length() && input.charAt(position) == '(' ? TokenType.FUNCTION : TokenType.VARIABLE;
            token = new Token(type, input.substring(start, position), start, position - 1);
        } else if (c == '+' || c == '-' || c == '*' || c == '/') {
            position++;
            token = new Token(TokenType.OPERATOR, String.valueOf(c), start, start);
        } else if (c == '(') {
            position++;
            token = new Token(TokenType.LEFT_PAREN, "(", start, start);
        } else if (c == ')') {
            position++;
            token = new Token(TokenType.RIGHT_PAREN, ")", start, start);
        } else if (c == ',') {
            position++;
            token = new Token(TokenType.COMMA, ",", start, start);
        } else {
            throw new SyntaxErrorException(start, start, "Unexpected character: " + c);
        }
        previous = token;
        return token;
    }

    /**
     * Digits with at most one decimal point; the first character (a digit or the sign) is already
     * consumed.
     */
    private void readNumber() {
        boolean point = false;
        while (position < input.length()) {
            char c = input.charAt(position);
            if (c == '.' && !point && position + 1 < input.length() && isDigit(input.charAt(position + 1))) {
                point = true;
            } else if (!isDigit(c)) {
                break;
            }
            position++;
        }
    }

    private boolean expectsOperand() {
        return previous == null || previous.getType() == TokenType.OPERATOR || previous.getType() == TokenType.LEFT_PAREN
                || previous.getType() == TokenType.COMMA;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static boolean isNameStart(char c) {
        return c == '_' || Character.isLetter(c);
    }

    private static boolean isNamePart(char c) {
        return c == '_' || Character.isLetterOrDigit(c);
    }
}
