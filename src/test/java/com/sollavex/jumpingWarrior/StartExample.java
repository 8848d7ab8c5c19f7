/*
 * Runs the game's calls once and prints the results to standard output instead of asserting
 * anything. It prints the language code, initialises the store with three products and buys one,
 * with idle() letting each posted store answer run. It then schedules a daily notification and
 * prints its trigger time and every message the engine received.
 */
package com.sollavex.jumpingWarrior;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.Looper;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The start: Android launches the game's activity, then this does the engine scripts' part with plain values
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
	@Test
	public void run()
	{
		UnityPlayerNativeActivity activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		System.out.println("GetLanguageCode() = " + activity.GetLanguageCode());
		// No paid answer follows, so the gem_550 purchase ends in the failed callback printed
		// below.
		activity.android_InitInAppPurchase("publicKey", "gem_100/gem_550/remove_ads", true);
		shadowOf(Looper.getMainLooper()).idle();
		activity.android_PurchaseProduct("gem_550");
		shadowOf(Looper.getMainLooper()).idle();
		activity.RegistLocalNotification("0", "daily", "Jumping Warrior", "Come back and jump!", "2027/01/01/09/00");
		long alarm = shadowOf(activity.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().getTriggerAtMs();
		System.out.println("Alarm scheduled for " + new Date(alarm));
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
			System.out.println("Engine got " + item.msg);
		}
	}
}
