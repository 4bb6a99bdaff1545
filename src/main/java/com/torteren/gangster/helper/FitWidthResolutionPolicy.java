package com.torteren.gangster.helper;

import android.view.View;

import org.andengine.engine.options.resolutionpolicy.BaseResolutionPolicy;
import org.andengine.opengl.view.RenderSurfaceView;

/**
 * Keeps the full width. It lowers the height to width / ratio only when the view is narrower than
 * the ratio. A wider view is filled completely, so the ratio is not kept there.
 */
public class FitWidthResolutionPolicy extends BaseResolutionPolicy {
    // ===========================================================
    // Fields
    // ===========================================================

    private final float mRatio;

    // ===========================================================
    // Constructors
    // ===========================================================

    public FitWidthResolutionPolicy(final float pRatio) {
        this.mRatio = pRatio;
    }
    public FitWidthResolutionPolicy(final float pWidthRatio, final float pHeightRatio) {
      // Example: 16 and 9 give a ratio of about 1.78.
      this.mRatio = pWidthRatio/pHeightRatio;
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    public void onMeasure(final RenderSurfaceView pRenderSurfaceView, final int pWidthMeasureSpec, final int pHeightMeasureSpec) {
        // Both measure specs must be EXACTLY, or this throws.
        BaseResolutionPolicy.throwOnNotMeasureSpecEXACTLY(pWidthMeasureSpec, pHeightMeasureSpec);

        final int specWidth = View.MeasureSpec.getSize(pWidthMeasureSpec);
        final int specHeight = View.MeasureSpec.getSize(pHeightMeasureSpec);

        final float desiredRatio = this.mRatio;
        final float realRatio = (float) specWidth / specHeight;

        int measuredWidth = specWidth;
        int measuredHeight = specHeight;
        if (realRatio < desiredRatio) { // if specified left to right ratio greater than actual window width
            measuredWidth = specWidth;
            // Example: a 720x1280 spec gives 0.5625 < 1.5, so the height becomes 480.
            measuredHeight = Math.round(measuredWidth / desiredRatio);
        }

        pRenderSurfaceView.setMeasuredDimensionProxy(measuredWidth, measuredHeight);
    }
}
