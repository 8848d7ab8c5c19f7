// Stand-in for the in-app billing helper's purchase (the Play Store is not part of this project),
// read from the store's purchase data.
package com.example.android.trivialdrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
	private final String mOriginalJson;
	private final String mSku;

	public Purchase(String jsonPurchaseInfo) throws JSONException
	{
		mOriginalJson = jsonPurchaseInfo;
		// Reads only productId; the sample's purchase also reads the order id, state and token.
		mSku = new JSONObject(jsonPurchaseInfo).getString("productId");
	}

	public String getSku() { return mSku; }
	@Override public String toString() { return "Purchase: " + mOriginalJson; }
}
