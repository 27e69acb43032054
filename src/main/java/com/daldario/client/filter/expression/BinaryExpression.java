package com.daldario.client.filter.expression;

import java.math.BigDecimal;

/**
 * Operator with two operands: AND, OR, a comparison (=, <>, <, <=, >, >=), or IS, whose right
 * side is always NULL. Results follow SQL's three-valued logic with null as unknown: a comparison
 * with a null or incomparable operand is unknown; AND is FALSE when either side is FALSE and OR is
 * TRUE when either side is TRUE, otherwise an unknown side makes the result unknown.
 */
public class BinaryExpression implements BooleanExpression {

    private final String operator;
    private final Expression left;
    private final Expression right;

    public BinaryExpression(String operator, Expression left, Expression right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    @Override
    public Object evaluate(EvaluationContext context) throws Exception {
        if ("AND".equals(operator) || "OR".equals(operator)) {
            // The value that settles the result on its own; the right side is skipped after it.
            Boolean decisive = Boolean.valueOf("OR".equals(operator));
            Boolean a = UnaryExpression.toBoolean(left.evaluate(context));
            // For AND the decisive value is FALSE, for OR it is TRUE; an unknown left side still
            // evaluates the right.
            if (decisive.equals(a)) {
                return decisive;
            }
            Boolean b = UnaryExpression.toBoolean(right.evaluate(context));
            if (decisive.equals(b)) {
                return decisive;
            }
            // Neither side was decisive: if both are known the result is the other value (TRUE AND
            // TRUE is TRUE), otherwise it is unknown.
            return a == null || b == null ? null : Boolean.valueOf(!decisive);
        }
        Object l = left.evaluate(context);
        if ("IS".equals(operator)) {
            // The right side is never evaluated here, and the result is never unknown.
            return l == null;
        }
        Integer c = compare(l, right.evaluate(context));
        if (c == null) {
            return null;
        }
        switch (operator) {
            case "=":
                return c == 0;
            case "<>":
                return c != 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case ">":
                return c > 0;
            default:
                // Only ">=" reaches this branch from the parser.
                return c >= 0;
        }
    }

    @Override
    public boolean matches(EvaluationContext context) throws Exception {
        return Boolean.TRUE.equals(evaluate(context));
    }

    /**
     * Compares two values, or returns null when either is null or they cannot be compared. When one
     * side is a number the other is read as a number ("10" equals 10.0, "abc" is not comparable
     * with 10); else when one side is a Boolean the other is read as one; else texts are compared.
     */
    static Integer compare(Object l, Object r) {
        if (l == null || r == null) {
            return null;
        }
        if (l instanceof BigDecimal || r instanceof BigDecimal) {
            BigDecimal a = toNumber(l);
            BigDecimal b = toNumber(r);
            // compareTo ignores scale, so 2.0 equals 2.
            return a == null || b == null ? null : Integer.valueOf(a.compareTo(b));
        }
        if (l instanceof Boolean || r instanceof Boolean) {
            Boolean a = UnaryExpression.toBoolean(l);
            Boolean b = UnaryExpression.toBoolean(r);
            // Boolean order puts FALSE before TRUE.
            return a == null || b == null ? null : Integer.valueOf(a.compareTo(b));
        }
        // Texts compare case-sensitively by char value, so "B" sorts before "a".
        return l.toString().compareTo(r.toString());
    }

    /**
     * A number as it is, or text that reads as a decimal number; anything else gives null.
     */
    static BigDecimal toNumber(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            // Trimmed, so " 10 " reads as 10; exponents such as "1e3" are accepted.
            return value instanceof String ? new BigDecimal(((String) value).trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "(" + left + " " + operator + " " + right + ")";
    }
}
