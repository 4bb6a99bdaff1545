/*
 * Stand-in for AndEngine (a game engine) and its Box2D extension, not rebuilt: no rendering, no GL
 * and no physics steps. Nothing is drawn, so the colour is not kept.
 */
package org.andengine.entity.scene.background;

public class Background {
	public Background(float red, float green, float blue, float alpha) {
	}
}
