/*
 * Stand-in for AndEngine (a game engine) and its Box2D extension, not rebuilt: no rendering, no GL
 * and no physics steps. The Box2D extension ships these libgdx classes.
 */
package com.badlogic.gdx.math;

public class Vector2 {
	public float x;
	public float y;

	public Vector2(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
