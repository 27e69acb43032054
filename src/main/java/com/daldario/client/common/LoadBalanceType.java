/*
 * Three load-balancing keys, each carrying a description; their numeric codes are declaration
 * ordinals 0, 1 and 2, so reordering the constants changes what a stored code means.
 */
package com.daldario.client.common;

import java.util.Arrays;
import java.util.Optional;

/**
 * 已通信域名、以及通信主题名称或队列名称、客户端ID为维度 做负载均衡。
 */
public enum  LoadBalanceType {
    /** 根据通信域名做负载均衡 */
    BY_DOMAIN_NAME("通信域名策略:根据通信域名做负载均衡"),

    /** 根据通信域名、主题名|队列名称拼接做负载均衡 */
    BY_DOMAIN_NAME_AND_TOPIC("通信域名+主题名|队列名策略:根据通信域名、主题名|队列名拼接做负载均衡"),

    /** 根据域名、主题名|队列名、客户端ID做负载均衡 */
    BY_DOMAIN_NAME_AND_TOPIC_AND_CLIENTID("通信域名+主题名|队列名+客户端ID策略:根据域名、主题名|队列名、客户端ID做负载均衡"),
    ;
    private String explanation;

    LoadBalanceType(String explanation) {
        this.explanation = explanation;
    }

    /**
     * Linear search over values(); an unknown code such as 3 gives Optional.empty instead of
     * throwing.
     */
    public static Optional<LoadBalanceType> formOrdinal(int ordinal) {
        return Arrays.stream(LoadBalanceType.values()).filter(t -> t.ordinal() == ordinal).findAny();
    }

    public static String getInfo() {
        // Builds one "[ordinal]-[explanation]" line per constant, each ending in a newline, and
        // joins them in declaration order; "" comes back only when there are no constants.
        return Arrays.stream(LoadBalanceType.values()).map(t -> String.format("[%s]-[%s]\n", t.ordinal(), t.explanation)).reduce((a, b) -> a+b).orElse("");
    }
}
