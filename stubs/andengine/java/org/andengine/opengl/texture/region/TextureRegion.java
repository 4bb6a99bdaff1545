/*
 * Stand-in for AndEngine (a game engine) and its Box2D extension, not rebuilt: no rendering, no GL
 * and no physics steps.
 */
package org.andengine.opengl.texture.region;

public class TextureRegion {
	protected final float x;
	protected final float y;
	protected final float width;
	protected final float height;

	public TextureRegion(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
