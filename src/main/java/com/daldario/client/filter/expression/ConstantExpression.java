package com.daldario.client.filter.expression;

/**
 * Literal of a selector: a String, a BigDecimal, a Boolean, or null for NULL.
 */
public class ConstantExpression implements Expression {

    private final Object value;

    public ConstantExpression(Object value) {
        this.value = value;
    }

    @Override
    public Object evaluate(EvaluationContext context) {
        return value;
    }

    @Override
    public String toString() {
        // Quotes are doubled and other values upper-cased, so the output reads back as a selector
        // literal.
        return value instanceof String ? "'" + ((String) value).replace("'", "''") + "'" : String.valueOf(value).toUpperCase();
    }
}
