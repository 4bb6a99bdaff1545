/*
 * Stand-in for the Facebook SDK (a sign-in service), not rebuilt: the activity owning it forwards
 * its onActivityResult here, and the result reaches the callbacks registered for its request code.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManagerImpl();
		}
	}
}
