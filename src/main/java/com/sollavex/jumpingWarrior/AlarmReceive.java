/*
 * Turns alarm broadcasts scheduled by UnityPlayerNativeActivity.RegistLocalNotification into
 * status-bar notifications, but only when the app is not in the foreground. It reads the Title,
 * Message, PushId and NotificationKey extras that the scheduler set. PushId is the notification id
 * and also the request code of the PendingIntent that reopens UnityPlayerNativeActivity carrying
 * PushId and NotificationKey. After posting, the launcher badge is set to 1, and
 * UnityPlayerNativeActivity.onResume later clears the notifications and resets the badge to 0.
 */
package com.sollavex.jumpingWarrior;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

public class AlarmReceive extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	// When the game is already showing, the alarm is only logged, so no notification or badge
    	// appears.
    	boolean isAppRunning = isRunningProcess(context, context.getPackageName());
        if (isAppRunning) {
        	Log.d("Jump Warrior","App is Running");
        	
        } else {
        	NotificationManager notiManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            
        	Intent alarmIntent = new Intent(context, UnityPlayerNativeActivity.class);
        	Log.d("Jump Warrior","Push ID : "+intent.getIntExtra("PushId", 0));
        	alarmIntent.putExtra("PushId", intent.getIntExtra("PushId", 0));
        	Log.d("Jump Warrior","Notification Key"+intent.getStringExtra("NotificationKey"));
        	alarmIntent.putExtra("NotificationKey",intent.getStringExtra("NotificationKey"));
        	// With PushId as the request code and FLAG_UPDATE_CURRENT there is one PendingIntent
        	// per id, so a later alarm with the same PushId overwrites the extras of the earlier
        	// intent instead of adding a second one.
        	PendingIntent pender = PendingIntent.getActivity(
        			context,
        			intent.getIntExtra("PushId", 0),
        			alarmIntent,
        			PendingIntent.FLAG_UPDATE_CURRENT);
        	
        	// API 21 and above use the platform builder, so setColor is available, with the
        	// push_icon drawable; older versions use the support builder with app_icon.
        	final boolean hasLOLLIPOP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	        if(hasLOLLIPOP){
	        	int l_AppIconId = context.getResources().getIdentifier("push_icon","drawable", "com.sollavex.jumpingWarrior");
			    Notification.Builder notify = new Notification.Builder(context)
			    		.setTicker(intent.getStringExtra("Message"))
			            .setContentTitle(intent.getStringExtra("Title"))
			            .setContentText(intent.getStringExtra("Message"))
			            .setSmallIcon(l_AppIconId)
			            .setColor(Color.argb(255,232,45,37))
			            .setWhen(System.currentTimeMillis())
			            .setContentIntent(pender)
			            .setAutoCancel(true)
			            .setDefaults(Notification.DEFAULT_SOUND);
			    // Posting under the same PushId replaces an earlier notification with that id
			    // rather than stacking a new one, and setAutoCancel removes it once tapped.
			    notiManager.notify(intent.getIntExtra("PushId", 0), notify.build());
	        }
	        else{
	        	int l_AppIconId = context.getResources().getIdentifier("app_icon","drawable", "com.sollavex.jumpingWarrior");
		        NotificationCompat.Builder notify=new NotificationCompat.Builder(context)
				        .setTicker(intent.getStringExtra("Message"))
					    .setContentTitle(intent.getStringExtra("Title"))
					    .setContentText(intent.getStringExtra("Message"))
					    .setSmallIcon(l_AppIconId)
					    .setWhen(System.currentTimeMillis())
					    .setContentIntent(pender)
					    .setAutoCancel(true)
					    .setDefaults(Notification.DEFAULT_SOUND);
				notiManager.notify(intent.getIntExtra("PushId", 0), notify.build());
		        }
        	try{
        		// The badge is set to 1, not incremented, so several alarms still show 1; on
        		// launchers without badge support the exception is only logged.
        		ShortcutBadger.applyCountOrThrow(context, 1);
        	}
        	catch (ShortcutBadgeException e){
        		Log.d("ShortcutBadger", e.getLocalizedMessage());
        	}
        }
    }
    
    // True when the first listed process is this package and it is in the foreground
    public static boolean isRunningProcess(final Context context, final String packageName) {
        final ActivityManager actMng = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> list = actMng.getRunningAppProcesses();
        if (list.isEmpty()) {
            return false;
        }
        return list.get(0).processName.equals(packageName) && list.get(0).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
