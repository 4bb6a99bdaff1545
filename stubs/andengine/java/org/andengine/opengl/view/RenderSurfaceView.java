/*
 * Stand-in for AndEngine (a game engine) and its Box2D extension, not rebuilt: no rendering, no GL
 * and no physics steps. A plain view: its "surface" is created when it is attached
 * and changes with its size, and the engine's resolution policy measures it.
 */
package org.andengine.opengl.view;

import android.content.Context;
import android.view.View;

import org.andengine.engine.Engine;
import org.andengine.opengl.util.GLState;

public class RenderSurfaceView extends View {
	private final GLState glState = new GLState();
	private Engine engine;
	private IRendererListener rendererListener;

	public RenderSurfaceView(Context context) {
		super(context);
	}

	public void setRenderer(Engine engine, IRendererListener rendererListener) {
		this.engine = engine;
		this.rendererListener = rendererListener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		rendererListener.onSurfaceCreated(glState);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		rendererListener.onSurfaceChanged(glState, width, height);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		engine.getEngineOptions().getResolutionPolicy().onMeasure(this, widthMeasureSpec, heightMeasureSpec);
	}

	public void setMeasuredDimensionProxy(int measuredWidth, int measuredHeight) {
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	/** No GL thread to pause or resume. */
	public void onPause() {
	}

	public void onResume() {
	}
}
