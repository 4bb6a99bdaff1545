package com.ixlevio.widgets;

/**
 * Callback run when a touch on a LabelLink ends.
 */
public abstract class LabelLinkHandler {
	public abstract void onClick();
}
