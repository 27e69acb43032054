/*
 * Decides whether a message passes a selector expression by evaluating the expression against the
 * message's properties. A null expression or a null message passes. An evaluation error or a
 * non-Boolean result rejects the message.
 */
package com.daldario.client.filter;

import com.daldario.client.filter.expression.Expression;
import com.daldario.client.message.MessageExt;
import com.daldario.client.utils.MessageUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Map;

public class ExpressionMessageFilter implements MessageFilter{
	private  static Logger log = LoggerFactory.getLogger(ExpressionMessageFilter.class);	
	
	@Override
	public boolean isMatchedByMessage(Expression expression, MessageExt messageExt) {
		if(expression == null || messageExt == null)
		{
			return true;
		}
		Map<String, String> tempProperties = MessageUtil.getMessageProperties(messageExt);
		Object ret = null;
		try {
			MessageEvaluationContext context = new MessageEvaluationContext(tempProperties);
			ret = expression.evaluate(context);
		} catch (Throwable e) {	
			log.error("Message Filter error, " + expression + ", " + tempProperties , e);
		}
		
		log.debug("Pull eval result: {}, {}, {}", new Object[]{ret, expression, tempProperties});
		
		// A numeric result such as 5 is rejected, just like null.
		if(ret == null || !(ret instanceof Boolean)){
			return false;			
		}
		return (Boolean) ret;
	}

}
