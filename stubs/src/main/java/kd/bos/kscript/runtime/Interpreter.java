// Stand-in for the host platform: the expression interpreter behind both formula engines.
package kd.bos.kscript.runtime;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Parses a formula into a tree of closures, then evaluates it with the given variables. Grammar,
 * loosest first: or (or, ||), and (and, &&), not (not, !), one comparison (= == <> != < <= > >=),
 * + and -, * and /, unary sign, then numbers, 'text' or "text", true/false/null, variables (names
 * of letters, digits, '_' and '.') and the functions power(a, b), if(c, a, b), and(...), or(...).
 * Numbers are BigDecimal, a blank value counts as zero in arithmetic, and division keeps 34
 * significant digits. Every failure is an InterpreterException; an arithmetic fault (division by
 * zero) is kept as its cause.
 */
public final class Interpreter {
    private static final MathContext MC = MathContext.DECIMAL128;

    private final String text;
    private final Map<String, ?> variables;
    private final List<String> tokens = new ArrayList<>();
    private final List<Integer> positions = new ArrayList<>();
    private int index;

    private Interpreter(String text, Map<String, ?> variables) {
        this.text = text == null ? "" : text;
        this.variables = variables;
    }

    public static Object evaluate(String formula, Map<String, ?> variables) {
        Interpreter interpreter = new Interpreter(formula, variables);
        try {
            interpreter.tokenize();
            Node node = interpreter.or();
            if (interpreter.peek() != null) {
                throw interpreter.error("Unexpected '" + interpreter.peek() + "'");
            }
            return node.eval();
        } catch (InterpreterException e) {
            throw e;
        } catch (ArithmeticException e) {
            throw new InterpreterException(String.valueOf(e.getMessage()), e);
        } catch (RuntimeException e) {
            throw new InterpreterException(e.toString(), e);
        }
    }

    private interface Node {
        Object eval();
    }

    // ---- tokens

    private void tokenize() {
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(text.charAt(i + 1))) {
                while (i < n && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                    i++;
                }
            } else if (c == '_' || Character.isLetter(c)) {
                while (i < n && (text.charAt(i) == '_' || text.charAt(i) == '.' || Character.isLetterOrDigit(text.charAt(i)))) {
                    i++;
                }
            } else if (c == '\'' || c == '"') {
                i = text.indexOf(c, i + 1);
                if (i < 0) {
                    throw new InterpreterException("Unclosed text at " + start + ": " + text);
                }
                i++;
            } else if (i + 1 < n && isTwoCharOperator(text.substring(i, i + 2))) {
                i += 2;
            } else if ("+-*/(),=<>!".indexOf(c) >= 0) {
                i++;
            } else {
                throw new InterpreterException("Unexpected character '" + c + "' at " + start + ": " + text);
            }
            tokens.add(text.substring(start, i));
            positions.add(start);
        }
    }

    private static boolean isTwoCharOperator(String s) {
        return "==".equals(s) || "<>".equals(s) || "!=".equals(s) || "<=".equals(s) || ">=".equals(s)
                || "&&".equals(s) || "||".equals(s);
    }

    private String peek() {
        return index < tokens.size() ? tokens.get(index) : null;
    }

    private boolean accept(String... candidates) {
        String token = peek();
        if (token == null) {
            return false;
        }
        for (String candidate : candidates) {
            if (candidate.equalsIgnoreCase(token)) {
                index++;
                return true;
            }
        }
        return false;
    }

    private void expect(String token) {
        if (!token.equals(peek())) {
            throw error("Expected '" + token + "'");
        }
        index++;
    }

    private InterpreterException error(String message) {
        String where = index < positions.size() ? " at " + positions.get(index) : " at the end";
        return new InterpreterException(message + where + ": " + text);
    }

    // ---- grammar

    private Node or() {
        Node left = and();
        while (accept("or", "||")) {
            final Node l = left;
            final Node r = and();
            left = () -> toBoolean(l.eval()) || toBoolean(r.eval());
        }
        return left;
    }

    private Node and() {
        Node left = not();
        while (accept("and", "&&")) {
            final Node l = left;
            final Node r = not();
            left = () -> toBoolean(l.eval()) && toBoolean(r.eval());
        }
        return left;
    }

    private Node not() {
        if (accept("not", "!")) {
            final Node operand = not();
            return () -> !toBoolean(operand.eval());
        }
        return comparison();
    }

    private Node comparison() {
        final Node left = additive();
        String op = peek();
        if (op != null && ("=".equals(op) || "==".equals(op) || "<>".equals(op) || "!=".equals(op)
                || "<".equals(op) || "<=".equals(op) || ">".equals(op) || ">=".equals(op))) {
            index++;
            final Node right = additive();
            final String operator = op;
            return () -> compare(operator, left.eval(), right.eval());
        }
        return left;
    }

    private Node additive() {
        Node left = multiplicative();
        while ("+".equals(peek()) || "-".equals(peek())) {
            final boolean plus = "+".equals(tokens.get(index++));
            final Node l = left;
            final Node r = multiplicative();
            left = () -> plus ? toNumber(l.eval()).add(toNumber(r.eval())) : toNumber(l.eval()).subtract(toNumber(r.eval()));
        }
        return left;
    }

    private Node multiplicative() {
        Node left = unary();
        while ("*".equals(peek()) || "/".equals(peek())) {
            final boolean times = "*".equals(tokens.get(index++));
            final Node l = left;
            final Node r = unary();
            left = () -> times ? toNumber(l.eval()).multiply(toNumber(r.eval())) : toNumber(l.eval()).divide(toNumber(r.eval()), MC);
        }
        return left;
    }

    private Node unary() {
        if (accept("-")) {
            final Node operand = unary();
            return () -> toNumber(operand.eval()).negate();
        }
        if (accept("+")) {
            final Node operand = unary();
            return () -> toNumber(operand.eval());
        }
        return primary();
    }

    private Node primary() {
        String token = peek();
        if (token == null) {
            throw error("Unexpected end of formula");
        }
        char c = token.charAt(0);
        if (Character.isDigit(c) || c == '.') {
            index++;
            final BigDecimal value;
            try {
                value = new BigDecimal(token);
            } catch (NumberFormatException e) {
                index--;
                throw error("Bad number '" + token + "'");
            }
            return () -> value;
        }
        if (c == '\'' || c == '"') {
            index++;
            final String value = token.substring(1, token.length() - 1);
            return () -> value;
        }
        if ("(".equals(token)) {
            index++;
            Node inner = or();
            expect(")");
            return inner;
        }
        if (c == '_' || Character.isLetter(c)) {
            index++;
            if ("(".equals(peek())) {
                index++;
                List<Node> args = new ArrayList<>();
                if (!")".equals(peek())) {
                    args.add(or());
                    while (",".equals(peek())) {
                        index++;
                        args.add(or());
                    }
                }
                expect(")");
                return function(token, args);
            }
            return variable(token);
        }
        throw error("Unexpected '" + token + "'");
    }

    private Node variable(final String name) {
        if (variables != null && variables.containsKey(name)) {
            return () -> variables.get(name);
        }
        if ("true".equalsIgnoreCase(name) || "false".equalsIgnoreCase(name)) {
            final Boolean value = Boolean.valueOf(name.toLowerCase());
            return () -> value;
        }
        if ("null".equalsIgnoreCase(name)) {
            return () -> null;
        }
        throw new InterpreterException("Undefined variable '" + name + "': " + text);
    }

    private Node function(String name, final List<Node> args) {
        String lower = name.toLowerCase();
        if ("power".equals(lower)) {
            checkCount(name, args, 2);
            return () -> power(toNumber(args.get(0).eval()), toNumber(args.get(1).eval()));
        }
        if ("if".equals(lower)) {
            checkCount(name, args, 3);
            return () -> toBoolean(args.get(0).eval()) ? args.get(1).eval() : args.get(2).eval();
        }
        if ("and".equals(lower) || "or".equals(lower)) {
            if (args.isEmpty()) {
                throw new InterpreterException(name + " needs at least one argument: " + text);
            }
            final boolean and = "and".equals(lower);
            return () -> {
                for (Node arg : args) {
                    if (toBoolean(arg.eval()) != and) {
                        return !and;
                    }
                }
                return and;
            };
        }
        throw new InterpreterException("Unknown function '" + name + "': " + text);
    }

    private void checkCount(String name, List<Node> args, int count) {
        if (args.size() != count) {
            throw new InterpreterException(name + " takes " + count + " arguments: " + text);
        }
    }

    // ---- values

    private static BigDecimal power(BigDecimal base, BigDecimal exponent) {
        BigDecimal whole = exponent.stripTrailingZeros();
        if (whole.scale() <= 0 && whole.abs().compareTo(BigDecimal.valueOf(999999999L)) <= 0) {
            return base.pow(whole.intValueExact(), MC);
        }
        double result = Math.pow(base.doubleValue(), exponent.doubleValue());
        if (Double.isNaN(result) || Double.isInfinite(result)) {
            throw new ArithmeticException("power(" + base + ", " + exponent + ") is not a number");
        }
        return BigDecimal.valueOf(result);
    }

    private static BigDecimal toNumber(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof BigInteger) {
            return new BigDecimal((BigInteger) value);
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Number) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = value.toString().trim();
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            throw new InterpreterException("Not a number: '" + s + "'");
        }
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value == null) {
            return false;
        }
        if (value instanceof Number) {
            return toNumber(value).signum() != 0;
        }
        String s = value.toString().trim();
        if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
            return Boolean.parseBoolean(s);
        }
        throw new InterpreterException("Not a condition value: '" + s + "'");
    }

    private static Boolean compare(String operator, Object left, Object right) {
        Integer order = order(left, right);
        boolean equality = "=".equals(operator) || "==".equals(operator);
        if ("<>".equals(operator) || "!=".equals(operator)) {
            return order == null ? !Objects.equals(left, right) : order != 0;
        }
        if (equality) {
            return order == null ? Objects.equals(left, right) : order == 0;
        }
        if (order == null) {
            throw new InterpreterException("Cannot compare '" + left + "' with '" + right + "'");
        }
        switch (operator) {
            case "<":
                return order < 0;
            case "<=":
                return order <= 0;
            case ">":
                return order > 0;
            default:
                return order >= 0;
        }
    }

    /** The order of two values, or null when they cannot be ordered. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Integer order(Object left, Object right) {
        if (left == null && right == null) {
            return 0;
        }
        if (left instanceof Number || right instanceof Number) {
            try {
                return toNumber(left).compareTo(toNumber(right));
            } catch (InterpreterException e) {
                return null;
            }
        }
        if ((left == null || left instanceof String) && (right == null || right instanceof String)) {
            return (left == null ? "" : (String) left).compareTo(right == null ? "" : (String) right);
        }
        if (left instanceof Comparable && right != null
                && (left.getClass().isInstance(right) || right.getClass().isInstance(left))) {
            return ((Comparable) left).compareTo(right);
        }
        return null;
    }
}
