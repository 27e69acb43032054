/*
 * Contract for deciding whether a cached message matches a filter expression.
 */
package com.daldario.client.filter;

import com.daldario.client.filter.expression.Expression;
import com.daldario.client.message.MessageExt;

public interface MessageFilter {

	public boolean isMatchedByMessage(Expression expression,MessageExt msgInCache);
	
}
