/*
 * Hosts the UnityPlayer view inside a NativeActivity and forwards lifecycle, configuration, focus
 * and input events to it. Its public methods wrap Google Play in-app billing through IabHelper,
 * report the locale and schedule local notifications that AlarmReceive delivers. Billing results
 * go back to the PlugInManager object through UnityPlayer.UnitySendMessage.
 * android_InitInAppPurchase must run before android_PurchaseProduct, because mHelper is null until
 * then. A purchase runs launchPurchaseFlow, then onActivityResult, then mPurchaseFinishedListener,
 * then a consume, then a success or failure callback.
 */
package com.sollavex.jumpingWarrior;

import android.app.AlarmManager;
import android.app.NativeActivity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

public class UnityPlayerNativeActivity extends NativeActivity
{    
	//For Google Play In App Purchase
	private IabHelper mHelper;
	
	//Product List
	private ArrayList<String> productIdList = new ArrayList<String>();
	
	static final int RC_REQUEST = 10001; // Request code for the purchase flow
	
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	   // Runs after the product query started at init. Each requested id is sent to Unity as
	   // "id/price", so ids "coins" and "gems" give two messages of the form "coins/<price>" and
	   // "gems/<price>". Every owned in-app item is then consumed through the restore listener.
	   public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	      // Is it a failure?
	      if (result.isFailure()) {
	         Log.d("In App Billing","Failed to query inventory: " + result);
	         return;
	      }
	      for(String productId : productIdList){
	    	  String receiveStr = productId+"/"+inventory.getSkuDetails(productId).getPrice();
	    	  UnityPlayer.UnitySendMessage("PlugInManager","RequestProductDataSuccessCallback",receiveStr);
	      }
	      
		 // An owned in-app item has not been consumed yet; consuming it here lets
		 // mRestoreConsumeFinishedListener report it as RestoreAndroidProduct and makes it
		 // purchasable again.
		 List<String> ownedSkus = inventory.getAllOwnedSkus("inapp");
		
		 for(String item : ownedSkus)
		 {
			 Purchase consumablePurchase = inventory.getPurchase(item);
	         Log.d("In App Billing","Consumeing ... "+item);
	         mHelper.consumeAsync(consumablePurchase, mRestoreConsumeFinishedListener);
		 }
		 Log.d("In App Billing","Query inventory was successful.");
	   }
	};
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	   public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	       Log.d("In App Billing","Purchase finished: " + result + ", purchase: " + purchase);

	       if (result.isSuccess() && purchase != null) {
	    	   // Success reaches Unity only after the consume completes, so the item can be bought
	    	   // again before it is granted; a failed or cancelled purchase goes straight to
	    	   // PurchaseProductFailedCallback.
	    	   mHelper.consumeAsync(purchase, mConsumeFinishedListener);
	       }
	       else{
	    	   UnityPlayer.UnitySendMessage("PlugInManager","PurchaseProductFailedCallback","");
	       }
	   }
	};
	
	IabHelper.OnConsumeFinishedListener mRestoreConsumeFinishedListener =
	new IabHelper.OnConsumeFinishedListener() {
	  // A failed restore consume sends nothing to Unity, unlike mConsumeFinishedListener, which
	  // reports failures.
	  public void onConsumeFinished(Purchase purchase, IabResult result) {
	      Log.d("In App Billing","Consumption finished. Restore:" + purchase + ", result:" + result);
	      if (result.isSuccess() && purchase != null) {
	          UnityPlayer.UnitySendMessage("PlugInManager","RestoreAndroidProduct",purchase.getSku());
	      }
	  }
	};
	
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
	new IabHelper.OnConsumeFinishedListener() {
	  public void onConsumeFinished(Purchase purchase, IabResult result) {
	      Log.d("In App Billing","Consumption finished. Purchase:" + purchase + ", result:" + result);
	      if (result.isSuccess() && purchase != null) {
	          UnityPlayer.UnitySendMessage("PlugInManager","PurchaseProductSuccessCallback",purchase.getSku());
	      }
	      else {
	          UnityPlayer.UnitySendMessage("PlugInManager","PurchaseProductFailedCallback","");
	      }
	  }
	};
	
	
	public void android_InitInAppPurchase(String strPublicKey, final String strProductIDs,boolean bTestMode)
	{
		Log.d("In App Billing","Creating IAB helper."+bTestMode);
		mHelper = new IabHelper(this, strPublicKey);
		if(bTestMode==true)
			mHelper.enableDebugLogging(true, "IAB");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			   public void onIabSetupFinished(IabResult result) {
			      boolean bInit = result.isSuccess();
			      Log.d("In App Billing","IAB Init "+bInit+result.getMessage());
			      
			      if (bInit) {
			    		Log.d("In App Billing","Query Inventory IDs : "+strProductIDs);
			    		// The ids arrive as one "/"-separated string, so "a/b/c" becomes three
			    		// entries; productIdList is only appended to, so ids from repeated calls
			    		// accumulate.
			    		String[] productIds = strProductIDs.split("/");
			    		for (int i=0;i<productIds.length;i++)
			    		{
			    			productIdList.add(productIds[i]);
			    		}
			    		mHelper.queryInventoryAsync(true, productIdList, mGotInventoryListener);
			    		// Sent as soon as the inventory query starts, not when it finishes, so
			    		// Unity can see init succeed before any price messages arrive.
			    		UnityPlayer.UnitySendMessage("PlugInManager","InitInAppPurchaseSuccessCallback","");
			      }
			      else
			    	  UnityPlayer.UnitySendMessage("PlugInManager","InitInAppPurchaseFailedCallback","");
			   }
		});
		
		
	}
	
	public void android_PurchaseProduct(final String strItemId)
	{
		// Starts the purchase flow on the UI thread with an empty payload and RC_REQUEST, so the
		// result comes back through onActivityResult.
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				String payload = "";
				mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, strItemId, RC_REQUEST, mPurchaseFinishedListener, payload); 
				Log.d("In App Billing","InAppBuyItem_U "+strItemId);
				
			}
		});
	}
	
	public String GetLanguageCode()
	{
		// Returns only the language, e.g. "en", except for Chinese, where Locale.toString adds the
		// country, as in "zh_CN" or "zh_TW", so the two regions are told apart.
		String strLanguageCode=Locale.getDefault().getLanguage();
		if(strLanguageCode.equals("zh"))
		{
			strLanguageCode=Locale.getDefault().toString();
		}
		return strLanguageCode;
	}
	
	@Override protected void onCreate(Bundle savedInstanceState){
		
		// NativeActivity.onCreate sets the window content, so the title feature has to be
		// requested before super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		// Releases the window surface that NativeActivity took in onCreate, so drawing goes
		// through the UnityPlayer view set as content below.
		getWindow().takeSurface(null);
		getWindow().setFormat(PixelFormat.RGBX_8888);
		
		mUnityPlayer = new UnityPlayer(this);

		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();
	}
	
	protected void onDestroy() {
		mUnityPlayer.quit();
		super.onDestroy();
		if (mHelper != null) mHelper.dispose();
	    mHelper = null;
	}
	
	@Override protected void onPause()
	{
		super.onPause();
		mUnityPlayer.pause();
	}
	
	@Override protected void onResume()
	{
		super.onResume();
		mUnityPlayer.resume();
		// Returning to the game removes every posted notification and resets the badge that
		// AlarmReceive set to 0.
		NotificationManager notiManager = (NotificationManager)mUnityPlayer.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notiManager.cancelAll();
		
		try {
		    ShortcutBadger.applyCountOrThrow(mUnityPlayer.getContext(), 0);
		} catch (ShortcutBadgeException e){
		 	Log.d("ShortcutBadger", e.getLocalizedMessage());
		}
	}
	
	@Override public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}
	
	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}
	
	@Override public boolean dispatchKeyEvent(KeyEvent event)
	{
		// ACTION_MULTIPLE events are injected straight into the player; other keys take normal
		// dispatch and reach onKeyDown and onKeyUp, which inject them too.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.injectEvent(event);
		return super.dispatchKeyEvent(event);
	}
	
	public void RegistLocalNotification(String strPushNoticeId,String strNotificationKey,String strItemName,String strMessage,String strDateTime)
	{
		Calendar cal = Calendar.getInstance();
		Log.d("Jump Warrior",strDateTime);
		// strDateTime is "year/month/day/hour/minute" with a 1-based month in the default time
		// zone, so fields 3, 15, 9 and 30 after the year give Calendar.MONTH 2, day 15,
		// 09:30:00.000. Fewer than five fields, or a non-number, throws.
		String[] strArray = strDateTime.split("/");
		cal.set(Calendar.YEAR, Integer.parseInt(strArray[0])); 
		cal.set(Calendar.MONTH, Integer.parseInt(strArray[1])-1);
		cal.set(Calendar.DATE, Integer.parseInt(strArray[2]));
		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(strArray[3]));
		cal.set(Calendar.MINUTE, Integer.parseInt(strArray[4]));
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		Intent alarmIntent = new Intent(mUnityPlayer.getContext(), AlarmReceive.class);
		alarmIntent.putExtra("Title",strItemName);
		alarmIntent.putExtra("Message", strMessage);
		// PushId must parse as an int, because it becomes the alarm's request code here and the
		// notification id in AlarmReceive.
		alarmIntent.putExtra("PushId", Integer.parseInt(strPushNoticeId));
		alarmIntent.putExtra("NotificationKey", strNotificationKey);
        
    	// Get the AlarmManager service
    	AlarmManager am = (AlarmManager)mUnityPlayer.getContext().getSystemService(Context.ALARM_SERVICE);
    	
    	// The branch is chosen by the raw id string: "0", "400000" and "500000" repeat daily,
    	// "300000" weekly, and "200000" or any other id fire once. RTC alarms do not wake the
    	// device.
    	if(strPushNoticeId.equals("0"))
    	{
    		am.setRepeating(AlarmManager.RTC, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, PendingIntent.getBroadcast(mUnityPlayer.getContext(), Integer.parseInt(strPushNoticeId), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    	}
    	else if(strPushNoticeId.equals("300000"))
		{
    		// Cancel clears any alarm held for this id. Setting the same PendingIntent again also
    		// replaces it, and the shared request code with FLAG_UPDATE_CURRENT yields that same
    		// PendingIntent.
    		am.cancel(PendingIntent.getBroadcast(mUnityPlayer.getContext(), Integer.parseInt(strPushNoticeId), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			// 7 * INTERVAL_DAY is 7 * 86400000 = 604800000 ms between firings.
			am.setRepeating(AlarmManager.RTC, cal.getTimeInMillis(), 7 * AlarmManager.INTERVAL_DAY, PendingIntent.getBroadcast(mUnityPlayer.getContext(), Integer.parseInt(strPushNoticeId), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		else if(strPushNoticeId.equals("200000"))
		{
			am.cancel(PendingIntent.getBroadcast(mUnityPlayer.getContext(), Integer.parseInt(strPushNoticeId), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			am.set(AlarmManager.RTC, cal.getTimeInMillis(), PendingIntent.getBroadcast(mUnityPlayer.getContext(), Integer.parseInt(strPushNoticeId), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		else if(strPushNoticeId.equals("400000") || strPushNoticeId.equals("500000"))
		{
			am.cancel(PendingIntent.getBroadcast(mUnityPlayer.getContext(), Integer.parseInt(strPushNoticeId), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			am.setRepeating(AlarmManager.RTC, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, PendingIntent.getBroadcast(mUnityPlayer.getContext(), Integer.parseInt(strPushNoticeId), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		else
		{
			am.set(AlarmManager.RTC, cal.getTimeInMillis(), PendingIntent.getBroadcast(mUnityPlayer.getContext(), Integer.parseInt(strPushNoticeId), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		
		
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	   // The billing helper gets the first claim on RC_REQUEST results, and super runs only if it
	   // declines them.
	   if (requestCode == RC_REQUEST) {
	      if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
	         // not handled by the billing helper, so pass it on
	         super.onActivityResult(requestCode, resultCode, data);
	      }
	      else {
	         Log.d("In App Billing","onActivityResult handled by IABUtil.");
	      }
	   }
	}
	
	/**
	 * Raw key, touch and generic motion input goes to the player, and the result of injectEvent is
	 * returned as the handled flag.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event)     { return mUnityPlayer.injectEvent(event); }
	public boolean onKeyDown(int keyCode, KeyEvent event)   { return mUnityPlayer.injectEvent(event); }
	public boolean onTouchEvent(MotionEvent event)          { return mUnityPlayer.injectEvent(event); }
	public boolean onGenericMotionEvent(MotionEvent event)  { return mUnityPlayer.injectEvent(event); }

	/**
	 * Created in onCreate; every lifecycle, input and notification method here uses it, so none of
	 * them may run before onCreate.
	 */
	protected UnityPlayer mUnityPlayer;
}
