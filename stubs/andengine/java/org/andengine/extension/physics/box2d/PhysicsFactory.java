/*
 * Stand-in for AndEngine (a game engine) and its Box2D extension, not rebuilt: no rendering, no GL
 * and no physics steps.
 */
package org.andengine.extension.physics.box2d;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;

import org.andengine.entity.primitive.Rectangle;

public class PhysicsFactory {
	public static FixtureDef createFixtureDef(float density, float elasticity, float friction) {
		FixtureDef fixtureDef = new FixtureDef();
		fixtureDef.density = density;
		fixtureDef.restitution = elasticity;
		fixtureDef.friction = friction;
		return fixtureDef;
	}

	public static Body createBoxBody(PhysicsWorld physicsWorld, Rectangle rectangle, BodyDef.BodyType bodyType, FixtureDef fixtureDef) {
		return physicsWorld.createBody(bodyType);
	}

	public static Body createCircleBody(PhysicsWorld physicsWorld, float centerX, float centerY, float radius, BodyDef.BodyType bodyType, FixtureDef fixtureDef) {
		return physicsWorld.createBody(bodyType);
	}
}
