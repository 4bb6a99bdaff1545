/*
 * Stand-in for AndEngine (a game engine) and its Box2D extension, not rebuilt: no rendering, no GL
 * and no physics steps.
 */
package org.andengine.engine.handler;

public interface IUpdateHandler {
	void reset();
}
