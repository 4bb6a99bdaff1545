package com.torteren.gangster.products;

import android.content.Context;

import com.torteren.gangster.AppController;

/**
 * Spoofed call with a background noise: the audio items are the config's background noises.
 */
public class SpoofBackgroundNoise extends Product {
	public SpoofBackgroundNoise(Context context, int width, int height) {
		super(context, width, height);
		audioScroller.setBackgroundNoiseAudioItems(AppController.configManager.getBackgroundNoises());
	}
}
