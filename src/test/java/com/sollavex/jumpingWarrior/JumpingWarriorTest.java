/*
 * Drives UnityPlayerNativeActivity under Robolectric and checks what it leaves behind: lines the
 * engine player logs under the tags UnityPlayer and UnitySendMessage, posted notifications,
 * scheduled alarms and broadcast badge counts. JUnit builds a new instance for each test, so every
 * test starts from a freshly set-up, resumed activity with its own shadows. The billing helper
 * posts its answers to the main looper, so each store call is followed by idle() before the log is
 * read. Its owned purchases are static, so every activity in the process shares them.
 */
package com.sollavex.jumpingWarrior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.Process;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class JumpingWarriorTest
{
	/**
	 * Badge update action; addBadgeLauncher gives it a resolver so that lastBadge has a badge
	 * broadcast to read.
	 */
	private static final String BADGE = "me.leolin.shortcutbadger.BADGE_COUNT_UPDATE";

	/**
	 * setup() runs create, start, postCreate, resume and visible, so the player has already logged
	 * resume when a test begins.
	 */
	private final ActivityController<UnityPlayerNativeActivity> controller = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
	private final UnityPlayerNativeActivity activity = controller.get();
	private final NotificationManager notifications = activity.getSystemService(NotificationManager.class);
	private final ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));

	/**
	 * Returns only the messages, in logging order. Tests call ShadowLog.clear() first when earlier
	 * lines, such as those of store setup, must not be compared.
	 */
	private static List<String> log(String tag)
	{
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
	}

	/**
	 * Runs what is queued on the main looper, where the billing helper posts its answers; a log
	 * read before this lacks the store callbacks.
	 */
	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	// A launcher that takes badges: ShortcutBadger sends it the count
	private void addBadgeLauncher()
	{
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(BADGE), launcher);
	}

	private int lastBadge()
	{
		List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
		// Reads the count of the last broadcast sent from the application, or -1 when that
		// broadcast has no badge_count extra; with no broadcast at all, get(-1) throws
		// IndexOutOfBoundsException.
		return sent.get(sent.size() - 1).getIntExtra("badge_count", -1);
	}

	private void initStore(UnityPlayerNativeActivity game, String productIds)
	{
		game.android_InitInAppPurchase("publicKey", productIds, false);
		idle();
	}

	private static Intent paid(String productId)
	{
		// With RESULT_OK, this is the answer the billing helper records as paid and owned; it
		// reads only productId from the JSON.
		return new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + productId + "\"}");
	}

	private void fireAlarm(String pushId)
	{
		// The date is year/month/day/hour/minute with a 1-based month, so 2027/03/04/05/06 is 4
		// March 2027 at 05:06.
		activity.RegistLocalNotification(pushId, "key" + pushId, "Title", "Message", "2027/03/04/05/06");
		// peek leaves the alarm scheduled; firing sends its PendingIntent, and idle() lets
		// AlarmReceive handle it.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		idle();
	}

	@Test
	public void theGameShowsTheEngineWhichGetsInputAndLifecycle()
	{
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof UnityPlayer);

		// A key, a touch and a joystick move give the three injectEvent lines expected below.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		MotionEvent stick = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0);
		stick.setSource(InputDevice.SOURCE_JOYSTICK);
		activity.dispatchGenericMotionEvent(stick);
		Configuration turned = new Configuration(activity.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The expected log has configurationChanged and no second resume, so the activity handles
		// the orientation change itself and is not recreated.
		controller.configurationChange(turned).windowFocusChanged(false);
		// pause logs pause, stop logs nothing and destroy logs quit.
		controller.pause().stop().destroy();

		assertEquals(List.of("resume", "injectEvent KeyEvent", "injectEvent MotionEvent", "injectEvent MotionEvent",
				"configurationChanged", "windowFocusChanged false", "pause", "quit"), log("UnityPlayer"));
	}

	@Test
	public void comingBackClearsTheNotificationsAndTheBadge()
	{
		addBadgeLauncher();
		notifications.notify(1, new Notification());
		// The resume is what clears: every notification is cancelled and a badge of 0 is
		// broadcast.
		controller.pause().resume();
		assertEquals(0, shadowOf(notifications).size());
		assertEquals(0, lastBadge());
	}

	@Test
	public void initialisingTheStoreSendsEachProductsPrice()
	{
		// The ids are split at the slash; after the setup callback comes one price callback per
		// id, in the order given, formatted id/price.
		initStore(activity, "gem_100/remove_ads");
		assertEquals(List.of("PlugInManager.InitInAppPurchaseSuccessCallback()",
				"PlugInManager.RequestProductDataSuccessCallback(gem_100/$0.99)",
				"PlugInManager.RequestProductDataSuccessCallback(remove_ads/$2.99)"), log("UnitySendMessage"));
	}

	@Test
	public void buyingFailsWhileTheStoreIsUnpaid()
	{
		initStore(activity, "gem_100");
		ShadowLog.clear();
		// Nothing pays, so the helper's posted answer is a cancelled result and the game reports
		// failure.
		activity.android_PurchaseProduct("gem_100");
		idle();
		assertEquals(List.of("PlugInManager.PurchaseProductFailedCallback()"), log("UnitySendMessage"));
	}

	@Test
	public void aPaidPurchaseSucceedsAndAnIdTheStoreLacksFails()
	{
		initStore(activity, "gem_550");
		ShadowLog.clear();
		activity.android_PurchaseProduct("gem_550");
		// This runs before idle(), so the paid answer ends the waiting purchase first; the
		// cancelled answer queued by launchPurchaseFlow then finds no listener and logs nothing.
		activity.onActivityResult(UnityPlayerNativeActivity.RC_REQUEST, Activity.RESULT_OK, paid("gem_550"));
		idle();
		// An id missing from the catalog is refused as not sold.
		activity.android_PurchaseProduct("no_such_product");
		idle();
		assertEquals(List.of("PlugInManager.PurchaseProductSuccessCallback(gem_550)",
				"PlugInManager.PurchaseProductFailedCallback()"), log("UnitySendMessage"));
	}

	@Test
	public void aPurchaseHeldAsOwnedIsRestoredAtTheNextInit()
	{
		initStore(activity, "gem_100");
		// Paid with no purchase waiting, so no callback follows, but remove_ads still becomes
		// owned.
		activity.onActivityResult(UnityPlayerNativeActivity.RC_REQUEST, Activity.RESULT_OK, paid("remove_ads"));
		ShadowLog.clear();
		// The second activity's init restores remove_ads even though its id list has only gem_100,
		// since all owned purchases come back whatever ids are asked for.
		initStore(Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get(), "gem_100");
		assertTrue(log("UnitySendMessage").contains("PlugInManager.RestoreAndroidProduct(remove_ads)"));
	}

	@Test
	public void theLanguageCodeIsTheDevicesLanguage()
	{
		// Robolectric's default locale is en-US, and only the language part comes back.
		assertEquals("en", activity.GetLanguageCode());
	}

	@Test
	@Config(qualifiers = "zh-rTW")
	public void chineseGivesTheWholeLocale()
	{
		// With zh-TW the country is kept too, joined by an underscore.
		assertEquals("zh_TW", activity.GetLanguageCode());
	}

	@Test
	public void aNotificationIsScheduledAtItsMinute()
	{
		activity.RegistLocalNotification("7", "key7", "Title", "Message", "2027/03/04/05/06");
		ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The trigger is the local time of the string's minute, and an interval of 0 means the
		// alarm fires once.
		assertEquals(new GregorianCalendar(2027, Calendar.MARCH, 4, 5, 6).getTimeInMillis(), alarm.getTriggerAtMs());
		assertEquals(0, alarm.getIntervalMs());
		// The alarm's PendingIntent targets AlarmReceive and carries the title, the message, the
		// push id parsed to an int, and the key.
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmReceive.class.getName(), intent.getComponent().getClassName());
		assertEquals("Title Message 7 key7", intent.getStringExtra("Title") + " " + intent.getStringExtra("Message")
				+ " " + intent.getIntExtra("PushId", 0) + " " + intent.getStringExtra("NotificationKey"));
	}

	@Test
	public void theAlarmKindFollowsItsIdAndALaterOneReplacesTheEarlier()
	{
		long day = AlarmManager.INTERVAL_DAY;
		// Maps each push id to its expected repeat interval: 0, 400000 and 500000 repeat daily,
		// 300000 weekly, and 200000 fires once.
		Map<Integer, Long> intervals = Map.of(0, day, 300000, 7 * day, 200000, 0L, 400000, day, 500000, day);
		for (int id : intervals.keySet()) {
			activity.RegistLocalNotification("" + id, "key", "Title", "Message", "2027/01/01/10/00");
			// The second registration for an id has a matching PendingIntent, so AlarmManager
			// replaces the earlier alarm; ten registrations leave five alarms, all on 2 January.
			activity.RegistLocalNotification("" + id, "key", "Title", "Message", "2027/01/02/10/00");
		}
		assertEquals(5, alarms.getScheduledAlarms().size());
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			int id = shadowOf(alarm.operation).getSavedIntent().getIntExtra("PushId", -1);
			assertEquals(new GregorianCalendar(2027, Calendar.JANUARY, 2, 10, 0).getTimeInMillis(), alarm.getTriggerAtMs());
			assertEquals("id " + id, (long) intervals.get(id), alarm.getIntervalMs());
		}
	}

	@Test
	public void anAlarmWhileTheGameIsAwayPostsTheNotificationThatOpensTheGame()
	{
		addBadgeLauncher();
		// Marks the game's own process as cached so the receiver finds it away. Without this list,
		// as in the last test, the receiver finds the game running and posts nothing.
		ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), Process.myPid(), null);
		game.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(List.of(game));
		fireAlarm("7");
		fireAlarm("8");

		// The notification id is the push id.
		Notification notification = shadowOf(notifications).getNotification(7);
		assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Message", notification.extras.getString(Notification.EXTRA_TEXT));
		// Tapping the notification opens the game's activity and carries the push id and key back.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(UnityPlayerNativeActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("7 key7", open.getIntExtra("PushId", 0) + " " + open.getStringExtra("NotificationKey"));
		assertEquals(1, lastBadge());
	}

	@Test
	public void anAlarmWhileTheGameIsInFrontOnlyLogs()
	{
		fireAlarm("7");
		assertEquals(0, shadowOf(notifications).size());
		assertTrue(log("Jump Warrior").contains("App is Running"));
	}
}
