package com.ixlevio.sixstars;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * The rate-the-app prompt. A screen binds itself while it is showing, and display() puts the
 * prompt over it. Rating opens the app's store page; rating or declining is remembered in the
 * "sixstars" preferences as "answered" = "true". Dismissing it with Back answers nothing.
 */
public class SixStars {
	
	private static SixStars instance;
	
	private Activity activity;
	private AlertDialog dialog;
	
	public static synchronized SixStars getInstance() {
		if (instance == null) instance = new SixStars();
		return instance;
	}
	
	public void bindService(Activity activity) {
		this.activity = activity;
	}
	
	/** Closes a prompt still showing; display() does nothing until the next bindService. */
	public void unbindService() {
		if (dialog != null && dialog.isShowing()) dialog.dismiss();
		dialog = null;
		activity = null;
	}
	
	public void display() {
		if (activity == null || (dialog != null && dialog.isShowing())) return;
		
		final Activity owner = activity;
		String name = owner.getApplicationInfo().loadLabel(owner.getPackageManager()).toString();
		dialog = new AlertDialog.Builder(owner)
			.setTitle("Rate " + name)
			.setMessage("If you enjoy " + name + ", please take a moment to rate it. Thanks for your support!")
			.setPositiveButton("Rate " + name, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					answered(owner);
					try {
						owner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + owner.getPackageName())));
					} catch (ActivityNotFoundException e) {
						// No store on this device; the answer still counts.
					}
				}
			})
			.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					answered(owner);
				}
			})
			.show();
	}
	
	private static void answered(Context context) {
		context.getSharedPreferences("sixstars", Context.MODE_PRIVATE).edit().putString("answered", "true").apply();
	}
	
}
