/*
 * Two topic kinds, each with a readable label; formOrdinal maps a code back by declaration
 * position, 0 to STATE and 1 to EVENT, and any other code to empty.
 */
package com.daldario.client.common;

import java.util.Arrays;
import java.util.Optional;

public enum TopicType {
    /** 状态型主题 */
    STATE("状态型主题"),
    /** 事件型主题 */
    EVENT("事件型主题")
    ;

    private String explanation;

    TopicType(String info) {
        this.explanation = info;
    }

    public String getExplanation() {
        return explanation;
    }
    public static Optional<TopicType> formOrdinal(int ordinal) {
        return Arrays.stream(TopicType.values()).filter(r -> r.ordinal() == ordinal).findAny();
    }
}
