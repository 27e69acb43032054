package com.daldario.client.filter.expression;

/**
 * Thrown when a selector expression cannot be parsed.
 */
public class MQFilterException extends Exception {
    /**
     * Fixed so the serialized form stays compatible while the class is unchanged.
     */
    private static final long serialVersionUID = 3279526548312937262L;

    public MQFilterException(String message) {
        super(message);
    }

    public MQFilterException(String message, Throwable cause) {
        super(message, cause);
    }
}
