/*
 * Carries an operation's result code and message to the billing listeners, where isSuccess counts
 * only code 0.
 */
package com.melrilio.android.iabutil;

/**
 * The outcome of a billing operation: the billing service's response code, or one of IabHelper's
 * own negative codes, and a message.
 */
public class IabResult {
	private int mResponse;
	private String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		// The code is appended to the message, so "Unable to buy item" with 3 prints "IabResult:
		// Unable to buy item (response: 3)".
		mMessage = message + " (response: " + response + ")";
	}

	public int getResponse() {
		return mResponse;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "IabResult: " + mMessage;
	}
}
