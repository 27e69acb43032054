package com.daldario.client.filter;

import com.daldario.client.filter.expression.EvaluationContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Evaluation context over a message's properties; a property that is not there reads as null.
 */
public class MessageEvaluationContext implements EvaluationContext {

    private final Map<String, String> properties;

    public MessageEvaluationContext(Map<String, String> properties) {
        // The map is held as given, so later changes to it show up in get.
        this.properties = properties;
    }

    @Override
    public Object get(String name) {
        // A missing property and one mapped to null both read as null, which selectors treat as
        // unknown.
        return properties.get(name);
    }

    /**
     * Returns a copy, so changes to it do not reach the message's properties.
     */
    @Override
    public Map<String, Object> keyValues() {
        return new HashMap<String, Object>(properties);
    }
}
