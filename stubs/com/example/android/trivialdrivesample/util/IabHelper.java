// Stand-in for the Play Store's in-app billing helper (the store is not part of this project): it sells the
// products of catalog.properties and holds paid purchases until they are consumed. No payment can be taken
// here, so it answers every purchase unpaid; only a paid answer handed to handleActivityResult is paid.
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class IabHelper
{
	static final int OK = 0, NOT_PAID = 1, NOT_SOLD = 4, BAD_DATA = 6, NOT_OWNED = 8;

	// The products the store sells: id=price
	static final Properties CATALOG = new Properties();
	// Purchases the store holds as paid and not yet consumed: they last for the process
	static final Map<String, Purchase> OWNED = new LinkedHashMap<String, Purchase>();

	static {
		try (InputStream in = IabHelper.class.getResourceAsStream("catalog.properties")) {
			CATALOG.load(in);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private String mDebugTag = null;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

	/**
	 * Ignores both arguments, whereas the sample's helper keeps the context and key for binding
	 * and signature checks.
	 */
	public IabHelper(Context ctx, String base64PublicKey) { }

	public void enableDebugLogging(boolean enable, String tag) { mDebugTag = enable ? tag : null; }

	public void startSetup(OnIabSetupFinishedListener listener)
	{
		// Answers OK at once, within the call; the sample's helper answers only after binding to
		// the billing service.
		listener.onIabSetupFinished(new IabResult(OK, "Setup successful."));
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener)
	{
		mHandler.post(() -> {
			Inventory inv = new Inventory();
			for (String sku : moreSkus) {
				if (querySkuDetails && CATALOG.containsKey(sku)) inv.mSkuMap.put(sku, new SkuDetails(CATALOG.getProperty(sku)));
			}
			inv.mPurchaseMap.putAll(OWNED);
			logDebug("Products " + inv.mSkuMap.keySet() + ", owned " + OWNED.keySet());
			listener.onQueryInventoryFinished(new IabResult(OK, "Inventory refresh successful."), inv);
		});
	}

	// The purchase waits for the store's answer, which is unpaid here
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		logDebug("Purchase of " + sku);
		mPurchaseListener = listener;
		// Never opens a purchase screen, unlike the sample, which sends the store's intent for a
		// result.
		if (CATALOG.containsKey(sku)) mHandler.post(() -> handleActivityResult(requestCode, Activity.RESULT_CANCELED, null));
		else mHandler.post(() -> endPurchase(new IabResult(NOT_SOLD, "The store does not sell " + sku), null));
	}

	// The store's answer to a purchase: paid when RESULT_OK brings the purchase data
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Ignores requestCode and always returns true, whereas the sample returns false for
		// another request code and verifies the signature.
		String json = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		if (resultCode != Activity.RESULT_OK || json == null) {
			endPurchase(new IabResult(NOT_PAID, "Not paid, result code " + resultCode), null);
			return true;
		}
		try {
			Purchase purchase = new Purchase(json);
			OWNED.put(purchase.getSku(), purchase);
			endPurchase(new IabResult(OK, "Paid"), purchase);
		} catch (JSONException e) {
			endPurchase(new IabResult(BAD_DATA, "Bad purchase data " + json), null);
		}
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
	{
		mHandler.post(() -> {
			boolean owned = OWNED.remove(purchase.getSku()) != null;
			logDebug("Consumed " + purchase.getSku() + ": " + owned);
			listener.onConsumeFinished(purchase, owned ? new IabResult(OK, "Consumed") : new IabResult(NOT_OWNED, "Not owned"));
		});
	}

	public void dispose() { mPurchaseListener = null; }

	// Ends the waiting purchase, if any
	private void endPurchase(IabResult result, Purchase purchase)
	{
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		if (listener != null) listener.onIabPurchaseFinished(result, purchase);
	}

	private void logDebug(String msg)
	{
		if (mDebugTag != null) Log.d(mDebugTag, msg);
	}
}
