/*
 * The request-side contract that JMSClient implements. start must succeed before sending, and
 * shutdown releases resources. One request blocks up to the timeout for a SendRequestResult; the
 * other returns at once and reports its outcome to a RequestCallback.
 */
package com.daldario.client.request;

import com.daldario.client.exception.JMSBrokerException;
import com.daldario.client.exception.JMSClientException;
import com.daldario.client.exception.RequestTimeoutException;
import com.daldario.client.remoting.exception.RemotingException;
import com.daldario.client.request.common.RequestCallback;
import com.daldario.client.request.common.RequestMessage;
import com.daldario.client.request.common.SendRequestResult;

public interface JMSRequest {
	public void start() throws JMSClientException;

	public void shutdown();

	public SendRequestResult request(RequestMessage msg, long timeout)
			throws RequestTimeoutException, JMSClientException, RemotingException, JMSBrokerException, InterruptedException;

	public void request(RequestMessage msg, RequestCallback requestCallback, long timeout)
			throws JMSClientException, RemotingException, InterruptedException, JMSBrokerException;
}
