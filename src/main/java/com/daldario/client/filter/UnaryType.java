package com.daldario.client.filter;

/**
 * Kinds of unary operator in selector expressions.
 */
public enum UnaryType {
	/**
	 * 取负数
	 */
	NEGATE,
	/**
	 * 是否包含 list
	 */
	IN,
	/**
	 * 不是
	 */
	NOT,
	/**
	 * 布尔转换
	 */
	BOOLEANCAST,
	/**
	 * 模糊查询
	 */
	LIKE;
}
