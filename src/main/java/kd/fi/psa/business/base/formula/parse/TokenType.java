/*
 * Token categories that the Lexer emits and the Parser dispatches on.
 */
package kd.fi.psa.business.base.formula.parse;

public enum TokenType {
    NUMBER, OPERATOR, FUNCTION, VARIABLE, LEFT_PAREN, RIGHT_PAREN, COMMA
}
