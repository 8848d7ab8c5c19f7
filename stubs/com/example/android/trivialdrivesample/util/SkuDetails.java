// Stand-in for the in-app billing helper's product details (the Play Store is not part of this project).
package com.example.android.trivialdrivesample.util;

public class SkuDetails
{
	private final String mPrice;

	/**
	 * Takes the price as given; the sample's parses it from product JSON.
	 */
	public SkuDetails(String price) { mPrice = price; }

	public String getPrice() { return mPrice; }
}
