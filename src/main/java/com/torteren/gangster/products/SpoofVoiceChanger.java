package com.torteren.gangster.products;

import android.content.Context;

import com.torteren.gangster.AppController;

/**
 * Spoofed call with a voice changer: the audio items are the config's voice changers.
 */
public class SpoofVoiceChanger extends Product {
	public SpoofVoiceChanger(Context context, int width, int height) {
		super(context, width, height);
		audioScroller.setVoiceChangerAudioItems(AppController.configManager.getVoiceChangers());
	}
}
