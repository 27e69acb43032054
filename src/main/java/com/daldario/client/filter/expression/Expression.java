/*
 * A node that computes a value from an evaluation context; evaluation may throw.
 */
package com.daldario.client.filter.expression;

public interface Expression {
	Object evaluate(EvaluationContext context) throws Exception;
}
