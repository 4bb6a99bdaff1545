/*
 * Stand-in for AndEngine (a game engine) and its Box2D extension, not rebuilt: no rendering, no GL
 * and no physics steps. Nothing is drawn, so the camera keeps no view rectangle.
 */
package org.andengine.engine.camera;

public class Camera {
	public Camera(float x, float y, float width, float height) {
	}
}
