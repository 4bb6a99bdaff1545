/*
 * Stand-in for AndEngine (a game engine) and its Box2D extension, not rebuilt: no rendering, no GL
 * and no physics steps.
 */
package org.andengine.engine.options;

import org.andengine.engine.camera.Camera;
import org.andengine.engine.options.resolutionpolicy.BaseResolutionPolicy;

public class EngineOptions {
	private final BaseResolutionPolicy resolutionPolicy;

	public EngineOptions(boolean fullscreen, ScreenOrientation screenOrientation, BaseResolutionPolicy resolutionPolicy, Camera camera) {
		this.resolutionPolicy = resolutionPolicy;
	}

	public BaseResolutionPolicy getResolutionPolicy() {
		return resolutionPolicy;
	}
}
