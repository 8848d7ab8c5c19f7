// Stand-in for the engine's native library load: under Robolectric NativeActivity.onCreate cannot load the
// engine's native code (its class loader is no BaseDexClassLoader), so this shadow runs Activity.onCreate alone.
package com.unity3d.player;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity
{
	@RealObject private NativeActivity realActivity;

	@Implementation
	protected void onCreate(Bundle savedInstanceState)
	{
		// The real NativeActivity.onCreate also takes the window's surface and input queue, and
		// that is skipped here too.
		reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
	}

	@ForType(Activity.class)
	interface ActivityReflector
	{
		@Direct void onCreate(Bundle savedInstanceState);
	}
}
