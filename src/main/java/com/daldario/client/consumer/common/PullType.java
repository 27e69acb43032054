/*
 * Enumerates how a pull positions itself: newest, continuing, or explicit offset.
 */
package com.daldario.client.consumer.common;

public enum PullType {
    //拉取最新的消息，表示本次的位置为最大的位置，没有可拉取的消息
    PullLatest,
    //拉取连续的消息，表示本次的位置是上次的位置+1
    PullContinue,
    //拉取指定位置的消息
    PullOffset,
}
