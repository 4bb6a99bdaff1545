/*
 * Stand-in for AndEngine (a game engine) and its Box2D extension, not rebuilt: no rendering, no GL
 * and no physics steps.
 */
package org.andengine;

public class AndEngine {
	/** Nothing is rendered, so every device will do. */
	public static boolean isDeviceSupported() {
		return true;
	}
}
