/*
 * Request type that adds nothing to CommonMessage; only its class distinguishes it.
 */
package com.daldario.client.replay.common;

import com.daldario.client.remoting.common.CommonMessage;

public class RePlaybackRequest extends CommonMessage{

}
