/*
 * Stand-in for AndEngine (a game engine) and its Box2D extension, not rebuilt: no rendering, no GL
 * and no physics steps. An entity keeps its place, rotation, z-index and children.
 */
package org.andengine.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Entity {
	protected float x;
	protected float y;
	protected float rotation;
	private int zIndex;
	private final ArrayList<Entity> children = new ArrayList<Entity>();

	public Entity(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	public void setZIndex(int zIndex) {
		this.zIndex = zIndex;
	}

	public synchronized void attachChild(Entity child) {
		children.add(child);
	}

	public synchronized int getChildCount() {
		return children.size();
	}

	/** Orders the children by z-index; equal ones keep their order. */
	public synchronized void sortChildren() {
		Collections.sort(children, new Comparator<Entity>() {
			@Override
			public int compare(Entity a, Entity b) {
				return Integer.compare(a.zIndex, b.zIndex);
			}
		});
	}
}
