package com.daldario.client.utils;

import com.daldario.client.consumer.PullResult;
import com.daldario.client.consumer.PullStatus;
import com.daldario.client.message.MessageExt;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Picks the message of highest priority out of pull results.
 */
public class MessageFilterUtil {
    /**
     * Highest PRIORITY first; among equal priorities the lower queue offset.
     */
    private static final Comparator<MessageExt> PRIOR_FIRST = Comparator
            .comparingInt((MessageExt msg) -> priority(msg)).reversed()
            .thenComparingLong(MessageExt::getConsumeQueueOffset);

    private static int priority(MessageExt msg) {
        String priority = msg.getProperty("PRIORITY");
        // A missing PRIORITY counts as 0. Text that is not a whole number throws
        // NumberFormatException from inside the comparator.
        return priority == null ? 0 : Integer.parseInt(priority);
    }

    /**
     * Keeps only the message of highest priority in a result that found messages.
     */
    public static PullResult getOneHighPriorMessage(PullResult pullResult) {
        if (pullResult != null && pullResult.getPullStatus() == PullStatus.FOUND
                && pullResult.getMsgFoundList() != null && !pullResult.getMsgFoundList().isEmpty()) {
            // Collections.min with the reversed comparator returns the highest priority, and on
            // equal priority the lowest offset. The list is replaced in place by an unmodifiable
            // one-element list.
            pullResult.setMsgFoundList(Collections.singletonList(Collections.min(pullResult.getMsgFoundList(), PRIOR_FIRST)));
        }
        return pullResult;
    }

    /**
     * The result holding the message of highest priority among all results, or NO_NEW_MSG when
     * none found any.
     */
    public static PullResult mergePullResults(List<PullResult> pullResults) {
        PullResult best = null;
        for (PullResult pullResult : pullResults) {
            // Every result passed in is cut down to one message, including results that are not
            // chosen.
            PullResult one = getOneHighPriorMessage(pullResult);
            if (one == null || one.getPullStatus() != PullStatus.FOUND || one.getMsgFoundList() == null
                    || one.getMsgFoundList().isEmpty()) {
                continue;
            }
            // Strict < keeps the earlier result on a tie, so the first of equally ranked results
            // wins.
            if (best == null || PRIOR_FIRST.compare(one.getMsgFoundList().get(0), best.getMsgFoundList().get(0)) < 0) {
                best = one;
            }
        }
        return best != null ? best : new PullResult(PullStatus.NO_NEW_MSG);
    }
}
