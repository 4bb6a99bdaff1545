package com.torteren.gangster.widgets;

/**
 * Receives touch releases on an AudioScrollerItem; selection itself is left to the implementer.
 */
public abstract class AudioScrollerItemHandler
{
	// Called when the item is selected (clicked).
	public abstract void onSelected();
}
