/*
 * Callback that receives the list of RequestMessage objects from an asynchronous pull.
 */
package com.daldario.client.remoting;

import com.daldario.client.request.common.RequestMessage;

import java.util.List;

public interface InvokePullCallback {
    void operationComplete(final List<RequestMessage> messages);
}
