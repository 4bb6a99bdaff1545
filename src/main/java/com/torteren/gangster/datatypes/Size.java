package com.torteren.gangster.datatypes;

/**
 * A width and height in pixels. Callers change the fields of a clone, never of a shared Size.
 */
public class Size implements Cloneable {
	
	public int width;
	public int height;
	
	@Override
	public Size clone() {
		Size size = new Size();
		size.width = width;
		size.height = height;
		return size;
	}
	
}
