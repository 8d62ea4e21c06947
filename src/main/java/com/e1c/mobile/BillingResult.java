package com.e1c.mobile;

/**
 * The outcome of a call to the store's billing service: its response code (0 is success, negative
 * codes are the helper's own) and a message that tells it.
 */
public class BillingResult {
	private final int response;
	private final String message;

	public BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	/**
	 * Only 0 succeeds. Positive service codes and the helper's negative codes are both failures.
	 */
	public boolean isSuccess() {
		return response == 0;
	}

	public String getMessage() {
		return message;
	}
}
