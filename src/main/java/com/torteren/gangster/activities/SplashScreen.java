/*
 * Runs the splash screen: it shows a logo that shrinks into place and a centered spinner, then
 * waits for the application controller's config to load. A one-second timer sets isLoaded and
 * reports completion with loadedSplashScreen, and a config-loaded broadcast does the same once
 * that flag is set. A config-error broadcast opens a dialog whose button restarts initialization.
 * The static instance lets the broadcast receivers reach the current activity, and onDestroy stops
 * the timer and unregisters both receivers.
 */
package com.torteren.gangster.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.torteren.gangster.AppController;
import com.torteren.gangster.R;
import com.torteren.gangster.datatypes.Size;
import com.torteren.gangster.widgets.Logo;
import com.ixlevio.geocoders.GeocoderResponseHandler;
import com.ixlevio.geocoders.GoogleGeocoder;
import com.ixlevio.spoofingapi.SpoofingAPI;
import com.ixlevio.widgets.Spinner;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreen extends SherlockActivity {
	
    /**
     * Points at the most recently created splash screen; receiverConfigLoaded reaches the activity
     * through this rather than through its own context.
     */
    private static SplashScreen instance	= null;
    private Logo 				logo 		= null;
    private Spinner				spinner		= null;
    private Boolean				isLoaded	= false;
    private Timer				timer		= null;
    
    public void onCreate(Bundle savedInstanceState) {
    	Log.v("DEBUG", "CREATE com.ixlevio.spoofcard.activities.SplashScreen");
    	
    	// Set before anything else so that a broadcast arriving during setup already finds this
    	// instance.
    	instance = this;
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);
        
    	getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
        
        RelativeLayout	screen				= (RelativeLayout)findViewById(R.id.screen);
        
        logo		= new Logo (this, "com.torteren.gangster");
        RelativeLayout.LayoutParams	lpLogo = new RelativeLayout.LayoutParams(logo.getLayoutParams()); 
        lpLogo.addRule(RelativeLayout.CENTER_HORIZONTAL);
        logo.setLayoutParams(lpLogo);
        screen.addView(logo);
        
        // Replaces the layout params set just above with ones that also carry the computed top
        // margin.
        positionLogo();

        RelativeLayout.LayoutParams	lpSpinner = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpSpinner.addRule(RelativeLayout.CENTER_IN_PARENT);
        spinner		= new Spinner(this);
        spinner.setLayoutParams(lpSpinner);
        screen.addView(spinner);
        
        // Register broadcasts from receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverConfigLoaded, new IntentFilter("config-loaded"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverConfigError, new IntentFilter("config-error"));
        
        // isLoaded is still false here, so this call does nothing yet; completion is reported by
        // the timer task below.
        if (((AppController)getApplication()).configLoaded) dismissAfterLoaded();
        
        // Scales the logo from 15 times its size down to normal around its own center over 500 ms,
        // played once.
        ScaleAnimation	animation = new ScaleAnimation(15.0f, 1.0f, 15.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(0);
        animation.setDuration(500);
        
        logo.startAnimation(animation);
        
        timer = new Timer();
		// Runs on the Timer's own thread after one second, marks the splash as shown and reports
		// it to the application controller.
		TimerTask	task = new TimerTask() {
			public void run() {
				isLoaded = true;
				((AppController)getApplication()).loadedSplashScreen();
			}
		};
		timer.schedule(task, 1000);
        
        // Sends a config error stored earlier again, now that the error receiver is registered, so
        // its dialog still appears.
        if (AppController.singleton.configError != null) {
        	LocalBroadcastManager.getInstance(this).sendBroadcast(AppController.singleton.configError);
        }
    }
	
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the pending one-second task so it cannot report completion after the activity is
		// gone.
		timer.cancel();
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverConfigLoaded);
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverConfigError);
		
		finish();
	}
	
    private BroadcastReceiver receiverConfigLoaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
    		SplashScreen.getInstance().dismissAfterLoaded();
        }
    };

    /**
     * Expects the intent to carry "title" and "description" string extras, which become the dialog
     * text.
     */
    private BroadcastReceiver receiverConfigError = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	Bundle	extras = intent.getExtras();

        	String title	= extras.getString("title");
        	String desc		= extras.getString("description");
        	
    		displayError(title, desc);
        }
    };
    
    private void dismissAfterLoaded() {
    	if (isLoaded) {
    		((AppController)getApplication()).loadedSplashScreen();
    	}
    }
    
    public static SplashScreen getInstance() {
    	return instance;
    }
    
	public void displayError(String title, String message) {
		Log.d("___DISPLAY_ERROR", message);
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		// The dialog cannot be dismissed with Back, so the only way out is Try Again, which closes
		// it and restarts app initialization.
		builder.setCancelable(false);
		builder.setTitle(title); 
		builder.setMessage(message); 
		builder.setInverseBackgroundForced(true); 
		builder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() { 
		     public void onClick(DialogInterface dialog, int which) {  
		    	 dialog.dismiss();
		    	 ((AppController)getApplication()).initializeApp();
		     } 
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
    
    /**
     * Returns a copy of the activity size with its height cut to 40%, for example 1000 becomes
     * 400; any exception, such as no size being available, yields a default Size instead.
     */
    private Size	productScrollerSize() {
    	Size	sProductScroller = null;
    	
    	try {
        	sProductScroller = ((AppController)getApplication()).getActivitySize().clone();
        	sProductScroller.height = (int)(sProductScroller.height * 0.4);
        } catch (Exception e) {
        	sProductScroller = new Size();
        }
        
        return sProductScroller;
    }
    
    public void positionLogo() {
		Size sProductScroller = productScrollerSize();
    	Size sActivity		= ((AppController)getApplication()).getActivitySize();
    	// With an activity height of 1000 and a scroller height of 400, this gives 500 - 200 = 300
    	// pixels; the integer division drops any fraction.
    	int	iTopSpace		= (sActivity.height / 2) - (sProductScroller.height / 2);
		RelativeLayout.LayoutParams	lpLogo		= new RelativeLayout.LayoutParams(logo.getLayoutParams());
		// Centers the logo on one third of the top space: 300 / 3 - 60 / 2 = 70 for a logo 60
		// pixels high.
		int	iPadding = ((iTopSpace / 3) - (lpLogo.height / 2));
		lpLogo.setMargins(lpLogo.leftMargin, iPadding, lpLogo.rightMargin, lpLogo.bottomMargin);
		lpLogo.addRule(RelativeLayout.CENTER_HORIZONTAL);
		logo.setLayoutParams(lpLogo);
    }

    /**
     * Starts one geocode request right away and a second from a background thread after a 400 ms
     * pause; both handlers leave onException empty, so failures are dropped.
     */
    public void bryans_sandbox() {
    	new SpoofingAPI("YOUR_API_KEY", "YOUR_AUTH_TOKEN");

    	GoogleGeocoder geocoder = new GoogleGeocoder("http://maps.googleapis.com/maps/api/geocode/json");
    	geocoder.geocodeAddress("100 Sample Street, Exampleville XX 00000",
    	    new GeocoderResponseHandler() {    	    	
				public void onException(Exception e) {
				}
    	    }
    	);
    	
    	Thread thread = new Thread(new Runnable() {
			public void run() {
		        try {
					Thread.sleep(400);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			
		        geocoder.geocodeAddress("100 Sample Street, Exampleville XX 00000",
		            new GeocoderResponseHandler() {		    	    	
						public void onException(Exception e) {
						}
		    	    }
		    	);
			}
		});
	
		thread.start();
    }

}
