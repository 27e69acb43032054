/*
 * Immutable pair of a pull status and the list of requests taken in one receive; the list is kept
 * as given.
 */
package com.daldario.client.request.common;

import com.daldario.client.consumer.PullStatus;

import java.util.List;

/**
 * The requests a replier took in one receive: FOUND with the list, or NO_NEW_MSG.
 */
public class PullRequestResult {
    private final PullStatus pullStatus;
    private final List<RequestMessage> msgFoundList;

    public PullRequestResult(PullStatus pullStatus, List<RequestMessage> msgFoundList) {
        this.pullStatus = pullStatus;
        this.msgFoundList = msgFoundList;
    }

    public PullStatus getPullStatus() {
        return pullStatus;
    }

    public List<RequestMessage> getMsgFoundList() {
        return msgFoundList;
    }

    @Override
    public String toString() {
        // Only the list's size is printed, with a null list shown as 0, so logging never dumps
        // request bodies.
        return "PullRequestResult [pullStatus=" + pullStatus + ", msgFoundList=" + (msgFoundList == null ? 0 : msgFoundList.size()) + "]";
    }
}
