/*
 * Checks that AutoResizeTextView, in a fixed 300 by 100 box with one line allowed, shrinks a long
 * text to a size from 10 up to but not including 60 at which its measured width fits, and goes
 * back to the full 60 for a short text.
 */
package com.ixlevio.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode measures text with real glyph widths, so the measureText check below
 * compares real sizes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoResizeTextViewTest {
	
	@Test
	public void longTextShrinksToFitTheBoxAndShortTextKeepsTheMaximum() {
		String text = "Spoof any call with a brand new voice";
		AutoResizeTextView view = new AutoResizeTextView(RuntimeEnvironment.getApplication());
		view.setMaxLines(1);
		view.setMinTextSize(10);
		view.setMaxTextSize(60);
		view.setText(text);
		// Both specs are EXACTLY, so the box is 300 by 100 whatever the text is, and layout
		// follows measure as in a real layout pass.
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
		view.layout(0, 0, 300, 100);
		assertTrue(view.getTextSize() >= 10 && view.getTextSize() < 60);
		assertTrue(view.getPaint().measureText(text) <= 300);
		view.setText("Hi");
		// No new measure or layout happens here, so the test expects setText alone to restore
		// exactly 60, with a delta of 0.
		assertEquals(60, view.getTextSize(), 0);
	}
	
}
