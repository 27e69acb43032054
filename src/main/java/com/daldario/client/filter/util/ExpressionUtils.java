/*
 * Turns selector strings into expressions through SelectorParser.
 */
package com.daldario.client.filter.util;

import com.daldario.client.filter.expression.Expression;
import com.daldario.client.filter.expression.MQFilterException;
import com.daldario.client.filter.parser.SelectorParser;

public class ExpressionUtils {
	
	/** 
	 * Parses a selector expression; returns null if parsing fails.
	 */
	public static Expression genExp(String exp){
		Expression expression = null;
		try {
			// A parse failure prints its stack trace and returns null instead of throwing, so
			// callers must check the result for null.
			expression = SelectorParser.parse(exp);
		} catch (MQFilterException e) {
			e.printStackTrace();
		}
		return expression;
	}
}
