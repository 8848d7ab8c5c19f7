// Stand-in for the in-app billing helper's result (the Play Store is not part of this project).
package com.example.android.trivialdrivesample.util;

public class IabResult
{
	private final int mResponse;
	private final String mMessage;

	/**
	 * Keeps the message as given; the sample's result appends a response description.
	 */
	public IabResult(int response, String message)
	{
		mResponse = response;
		mMessage = message;
	}

	public String getMessage() { return mMessage; }
	public boolean isSuccess() { return mResponse == IabHelper.OK; }
	public boolean isFailure() { return !isSuccess(); }
	@Override public String toString() { return "IabResult: " + mMessage + " (response " + mResponse + ")"; }
}
