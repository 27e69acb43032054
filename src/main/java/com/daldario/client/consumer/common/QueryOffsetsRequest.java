/*
 * Mutable parameters of a priority-offset query: topic and domain name the target, and the two
 * times bound the window. All four fields are filled through setters without checks.
 */
package com.daldario.client.consumer.common;

/**
 * A query of the priority offsets of a topic between two times.
 */
public class QueryOffsetsRequest {
    private String topic;
    private String domain;
    /**
     * Start and end are stored as given; this class does not compare them.
     */
    private long startTime;
    private long endTime;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
