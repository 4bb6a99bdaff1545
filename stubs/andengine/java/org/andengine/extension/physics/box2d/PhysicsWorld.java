/*
 * Stand-in for AndEngine (a game engine) and its Box2D extension, not rebuilt: no rendering, no GL
 * and no physics steps. The world keeps the bodies and connectors it is given.
 */
package org.andengine.extension.physics.box2d;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;

import org.andengine.engine.handler.IUpdateHandler;

import java.util.ArrayList;
import java.util.Iterator;

public class PhysicsWorld implements IUpdateHandler {
	private final ArrayList<Body> bodies = new ArrayList<Body>();
	private final ArrayList<PhysicsConnector> physicsConnectors = new ArrayList<PhysicsConnector>();

	public PhysicsWorld(Vector2 gravity, boolean allowSleep) {
	}

	Body createBody(BodyDef.BodyType bodyType) {
		Body body = new Body(bodyType);
		bodies.add(body);
		return body;
	}

	/** A copy, so that bodies can be destroyed while it is walked. */
	public Iterator<Body> getBodies() {
		return new ArrayList<Body>(bodies).iterator();
	}

	public void destroyBody(Body body) {
		bodies.remove(body);
	}

	public void registerPhysicsConnector(PhysicsConnector physicsConnector) {
		physicsConnectors.add(physicsConnector);
	}

	public void clearPhysicsConnectors() {
		physicsConnectors.clear();
	}

	/** No forces are simulated. */
	public void clearForces() {
	}

	@Override
	public void reset() {
	}

	public void dispose() {
		bodies.clear();
		physicsConnectors.clear();
	}
}
