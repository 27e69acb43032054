package com.pelbevia.client.consumer;

/**
 * When the consumer pulls the data, the user can get different pull results according to the status. This is the status list
 */
public enum PullStatus {
	/**
	 * Find the message you want to pull.
	 */
	FOUND,

	/**
	 * No new message can be pulled
	 */
	NO_NEW_MSG
}
