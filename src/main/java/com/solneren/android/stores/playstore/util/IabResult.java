package com.solneren.android.stores.playstore.util;

/**
 * Outcome of a billing operation: the store's response code (0 is success) or one of the
 * helper's own negative codes, with a message that is never null.
 */
public class IabResult {
	private int mResponse;
	private String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message + " (response: " + response + ")";
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public String getMessage() {
		return mMessage;
	}
}
