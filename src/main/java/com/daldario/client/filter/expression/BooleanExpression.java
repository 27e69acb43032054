/*
 * An expression that can be tested directly for a boolean match against a context.
 */
package com.daldario.client.filter.expression;

public interface BooleanExpression extends Expression {

	boolean matches(EvaluationContext context) throws Exception;

}
