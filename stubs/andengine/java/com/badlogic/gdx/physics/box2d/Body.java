/*
 * Stand-in for AndEngine (a game engine) and its Box2D extension, not rebuilt: no rendering, no GL
 * and no physics steps. The Box2D extension ships these libgdx classes.
 */
package com.badlogic.gdx.physics.box2d;

public class Body {
	private final BodyDef.BodyType type;

	public Body(BodyDef.BodyType type) {
		this.type = type;
	}
}
