package com.daldario.client.replay;

import com.daldario.client.message.Message;

/**
 * ClassName:  ReplayMsg <br/>
 */
public class ReplayMsg extends Message {
}
