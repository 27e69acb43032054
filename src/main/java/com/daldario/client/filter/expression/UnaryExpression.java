package com.daldario.client.filter.expression;

import com.daldario.client.filter.UnaryType;

import java.math.BigDecimal;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Operator with one operand. IN takes the list of literals and LIKE the compiled pattern as its
 * argument. NEGATE gives a number; the others give a Boolean, or null when the result is unknown
 * (an operand that is null or of the wrong kind).
 */
public class UnaryExpression implements BooleanExpression {

    private final UnaryType type;
    private final Expression operand;
    private final Object argument;

    public UnaryExpression(UnaryType type, Expression operand) {
        this(type, operand, null);
    }

    /**
     * For IN the argument must be a List and for LIKE a Pattern; the constructor does not check
     * either.
     */
    public UnaryExpression(UnaryType type, Expression operand, Object argument) {
        this.type = type;
        this.operand = operand;
        this.argument = argument;
    }

    @Override
    public Object evaluate(EvaluationContext context) throws Exception {
        Object value = operand.evaluate(context);
        switch (type) {
            case NEGATE:
                BigDecimal number = BinaryExpression.toNumber(value);
                // Text that reads as a number is negated too, so -'5' gives -5; other values give
                // unknown.
                return number == null ? null : number.negate();
            case NOT:
                Boolean b = toBoolean(value);
                return b == null ? null : Boolean.valueOf(!b);
            case BOOLEANCAST:
                return toBoolean(value);
            case IN:
                if (value == null) {
                    // Only a null operand is unknown; a value equal to no item gives FALSE, even
                    // when some items could not be compared.
                    return null;
                }
                for (Object item : (List<?>) argument) {
                    // Items compare by the same rules as =, so the text '10' is IN (10).
                    Integer c = BinaryExpression.compare(value, item);
                    if (c != null && c == 0) {
                        return Boolean.TRUE;
                    }
                }
                return Boolean.FALSE;
            default:
                // LIKE: only text can match a pattern
                return value instanceof String ? Boolean.valueOf(((Pattern) argument).matcher((String) value).matches()) : null;
        }
    }

    @Override
    public boolean matches(EvaluationContext context) throws Exception {
        return Boolean.TRUE.equals(evaluate(context));
    }

    /**
     * The BOOLEANCAST rule: a Boolean stays as it is, the text "true" or "false" (in any case)
     * becomes that Boolean, and anything else is unknown (null).
     */
    public static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String && ("true".equalsIgnoreCase((String) value) || "false".equalsIgnoreCase((String) value))) {
            // Boolean.valueOf ignores case, so "TRUE" and "True" both give TRUE.
            return Boolean.valueOf((String) value);
        }
        return null;
    }

    @Override
    public String toString() {
        return type + "(" + operand + (argument == null ? "" : ", " + argument) + ")";
    }
}
