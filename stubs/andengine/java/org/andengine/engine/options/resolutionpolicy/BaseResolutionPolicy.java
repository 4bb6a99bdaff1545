/*
 * Stand-in for AndEngine (a game engine) and its Box2D extension, not rebuilt: no rendering, no GL
 * and no physics steps. A resolution policy measures the render surface.
 */
package org.andengine.engine.options.resolutionpolicy;

import android.view.View.MeasureSpec;

import org.andengine.opengl.view.RenderSurfaceView;

public abstract class BaseResolutionPolicy {
	public abstract void onMeasure(RenderSurfaceView renderSurfaceView, int widthMeasureSpec, int heightMeasureSpec);

	protected static void throwOnNotMeasureSpecEXACTLY(int widthMeasureSpec, int heightMeasureSpec) {
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY || MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)
			throw new IllegalStateException("This resolution policy needs both measure specs to be EXACTLY.");
	}
}
