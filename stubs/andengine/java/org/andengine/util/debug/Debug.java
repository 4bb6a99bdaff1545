/*
 * Stand-in for AndEngine (a game engine) and its Box2D extension, not rebuilt: no rendering, no GL
 * and no physics steps.
 */
package org.andengine.util.debug;

import android.util.Log;

public class Debug {
	private static final String TAG = "AndEngine";

	public static void d(String message) {
		Log.d(TAG, message);
	}

	public static void e(Throwable throwable) {
		Log.e(TAG, "", throwable);
	}
}
