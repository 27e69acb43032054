package com.daldario.client.filter.expression;

/**
 * Message property named in a selector; its value is whatever the context holds under that name.
 */
public class PropertyExpression implements Expression {

    private final String name;

    public PropertyExpression(String name) {
        this.name = name;
    }

    @Override
    public Object evaluate(EvaluationContext context) {
        // Reads the context on every evaluation, so one parsed expression serves many messages.
        return context.get(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
