// Stand-in for the in-app billing helper's inventory (the Play Store is not part of this project):
// the product details and the owned purchases that the store answered a query with.
package com.example.android.trivialdrivesample.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory
{
	final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

	// The store sells in-app products only
	public List<String> getAllOwnedSkus(String itemType)
	{
		// The sample filters by each purchase's own item type.
		return "inapp".equals(itemType) ? new ArrayList<String>(mPurchaseMap.keySet()) : new ArrayList<String>();
	}
}
