/*
 * Named values that expressions read during evaluation, plus all of them as a map.
 */
package com.daldario.client.filter.expression;

import java.util.Map;

public interface EvaluationContext {
	public Object get(String name);

	public Map<String, Object> keyValues();
}
