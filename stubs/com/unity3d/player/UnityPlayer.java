// Stand-in for the game engine's player (the engine is not part of this project): a plain view that logs
// what the activity tells it, takes every input event, and logs each message sent to the game's scripts.
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
	public static Activity currentActivity;

	public UnityPlayer(Activity activity)
	{
		super(activity);
		currentActivity = activity;
		setFocusableInTouchMode(true);
	}

	// Where the engine hands a message to the named script object: one log line under a tag of its own
	public static void UnitySendMessage(String object, String method, String message)
	{
		// The real method is native and delivers the message to the engine; this one only logs.
		Log.i("UnitySendMessage", object + "." + method + "(" + message + ")");
	}

	public void pause()                                { Log.i("UnityPlayer", "pause"); }
	public void resume()                               { Log.i("UnityPlayer", "resume"); }
	public void quit()                                 { Log.i("UnityPlayer", "quit"); }
	public void configurationChanged(Configuration c)  { Log.i("UnityPlayer", "configurationChanged"); }
	public void windowFocusChanged(boolean hasFocus)   { Log.i("UnityPlayer", "windowFocusChanged " + hasFocus); }
	public boolean injectEvent(InputEvent event)       { Log.i("UnityPlayer", "injectEvent " + event.getClass().getSimpleName()); return true; }
}
