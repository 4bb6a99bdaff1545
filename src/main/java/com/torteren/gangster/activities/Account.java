package com.torteren.gangster.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.torteren.gangster.ActionBarController;
import com.torteren.gangster.AppController;
import com.torteren.gangster.Constants;
import com.torteren.gangster.R;
import com.torteren.gangster.datatypes.Size;
import com.torteren.gangster.helper.DownloadFile;
import com.torteren.gangster.helper.DownloadFileHandler;
import com.torteren.gangster.widgets.SettingsItem;
import com.torteren.gangster.widgets.SettingsItemHandler;
import com.ixlevio.sixstars.SixStars;
import com.ixlevio.spoofingapi.SpoofingAPIError;
import com.ixlevio.spoofingapi.SpoofingAPIRequest;
import com.ixlevio.spoofingapi.SpoofingAPIRequestHandler;
import com.ixlevio.widgets.AutoResizeTextView;
import com.ixlevio.widgets.Spinner;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

/**
 * Account screen: shows the cached or freshly fetched credit balance, the access number row and an
 * optional promotional banner.
 */
public class Account extends SherlockActivity
{
	private ActionBarController actionBarController;
	private ImageView bannerImageView;
	private AutoResizeTextView textCredits;
	private Spinner spinnerCredits;
	private SettingsItem itemAccessNumber;
	
	private SpoofingAPIRequest requestAccountDetails;
	
	/**
	 * Keeps the access number row current while this screen is open; it repeats the sub-label
	 * logic in setupSettingItems, so change both together.
	 */
	private BroadcastReceiver broadcastAccessNumberChanged = new BroadcastReceiver() {
	      @Override
	      public void onReceive(Context context, Intent intent)
	      {
	    	  String accessNumberDialString = AppController.singleton.getAccessNumberDialString();
	    	  // Null values become empty strings so equalsIgnoreCase below cannot throw.
	    	  if (accessNumberDialString == null) accessNumberDialString = "";
	    	  String accessNumber = AppController.singleton.getAccessNumber();
	    	  if (accessNumber == null) accessNumber = "";
	    	  // The number is formatted nationally only when the dial string matches the stored
	    	  // access number; otherwise the dial string is shown as is.
	    	  if (accessNumberDialString.equalsIgnoreCase(accessNumber))
	    		  itemAccessNumber.setSubLabel(AppController.singleton.formatPhoneNational(accessNumberDialString));
	    	  else
	    		  itemAccessNumber.setSubLabel(accessNumberDialString);
	      }
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_account);
		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
		
		RelativeLayout screen = (RelativeLayout) findViewById(R.id.screen);
		screen.setBackgroundColor(Color.rgb(233, 236, 241));
		
		actionBarController = new ActionBarController();
		
		setupCreditsPanel();
		setupSettingItems();
		
		// Must run after setupCreditsPanel, because it toggles spinnerCredits and textCredits.
		downloadCredits();
		
		// Registered only after setupSettingItems, since the receiver writes to itemAccessNumber.
		// It is unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastAccessNumberChanged, new IntentFilter("access_number_changed"));
	}
	
	@Override
	public void onBackPressed()
	{
		// Back closes this screen and returns to the features screen instead of the default back
		// behaviour.
		finish();
		AppController.singleton.displayFeaturesScreen(false);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (Constants.USE_SIX_STARS)
		{
			SixStars.getInstance().bindService(this);
	
			if (AppController.singleton.shouldDisplaySixStars())
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						SixStars.getInstance().display();
					}
				});
			}
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		if (Constants.USE_SIX_STARS)
		{
			SixStars.getInstance().unbindService();
		}
	}
	
	@Override
	public void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastAccessNumberChanged);
		if (requestAccountDetails != null)
		{
			requestAccountDetails.cancel();
		}
		
		// Resetting the cached balance to 0 makes downloadCredits fetch from the server the next
		// time this screen opens.
		AppController.singleton.accountManager.setCredits(0);
		
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		actionBarController.menuItems(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		actionBarController.itemSelected(item);
		return true;
	}
	
	/**
	 * A positive cached balance is shown at once. Zero, a negative value or a failed read triggers
	 * a server request, so a genuine balance of 0 is always re-fetched.
	 */
	private void downloadCredits()
	{
		int credits = 0;
		
		try
		{
			credits = AppController.singleton.accountManager.credits;
		}
		catch(Exception ex)
		{}
		
		if (credits <= 0)
		{
			spinnerCredits.setVisibility(View.VISIBLE);
			textCredits.setVisibility(View.INVISIBLE);		
			// Cancel any request still in flight so that only one request's result updates the
			// views.
			if (requestAccountDetails != null)
			{
				requestAccountDetails.cancel();
			}
			requestAccountDetails = AppController.singleton.spoofingAPI.requestAccountDetails();
			final Account account = this;
			requestAccountDetails.connect(new SpoofingAPIRequestHandler()
			{
				public void onLoaded(final JSONObject response, final int httpCode)
				{
					// Both callbacks post to the UI thread because processRequestAccountDetails
					// changes views.
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							account.processRequestAccountDetails(response, httpCode, null);
						}
					});
				}
				
				public void onError(final SpoofingAPIError error, final int httpCode)
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							account.processRequestAccountDetails(null, httpCode, error);
						}
					});
				}
			});
		}
		else
		{
			spinnerCredits.setVisibility(View.INVISIBLE);
			textCredits.setVisibility(View.VISIBLE);
			
			textCredits.setText(String.valueOf(credits));
		}
	}
	
	/**
	 * Hides the spinner and shows the balance. An error, a missing "account" object, a missing
	 * "resources" object or a null response all show "?".
	 */
	private void processRequestAccountDetails(JSONObject response, int httpCode, SpoofingAPIError error)
	{
		spinnerCredits.setVisibility(View.INVISIBLE);
		textCredits.setVisibility(View.VISIBLE);
		
		if (error != null)
		{
			textCredits.setText("?");
		}
		else
		{
			try
			{
				JSONObject objAccount = response.getJSONObject("resources").optJSONObject("account");
				if (objAccount != null)
				{
					AppController.singleton.processAccount(objAccount);
					
					// The displayed number comes from accountManager after processAccount, not
					// straight from the JSON.
					textCredits.setText(String.valueOf(AppController.singleton.accountManager.credits));
				}
				else
				{
					textCredits.setText("?");
				}
			}
			catch(Exception e)
			{
				textCredits.setText("?");
			}
		}
	}
	
	private void setupSettingItems()
	{
		RelativeLayout screen = (RelativeLayout) findViewById(R.id.screen);
		final Size size = ((AppController)getApplication()).getActivitySize().clone();
		
		// With a 720 px width: panelWidth 648, panelHeight 129, panelTop 252. This places the
		// panel below the credits panel, which spans 36 to 198.
		int panelWidth = (int)(size.width * 0.90);
		int panelHeight = (int)(panelWidth * 0.20);
		int panelTop = (int)(size.width * 0.35);
		RelativeLayout layoutPanel = new RelativeLayout(this);
		// The height wraps content so the banner added below the item can extend the panel. The
		// background image only covers the item's height.
		RelativeLayout.LayoutParams lpPanel = new RelativeLayout.LayoutParams(panelWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpPanel.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lpPanel.setMargins(0, panelTop, 0,  0);
		screen.addView(layoutPanel, lpPanel);
		
		ImageView backgroundPanel = new ImageView(this);
		RelativeLayout.LayoutParams lpBackgroundPanel = new RelativeLayout.LayoutParams(panelWidth, panelHeight);
		backgroundPanel.setScaleType(ImageView.ScaleType.FIT_XY);
		backgroundPanel.setImageResource(R.drawable.content_panel);
		layoutPanel.addView(backgroundPanel, lpBackgroundPanel);
		
		
		int itemWidth = (int)(size.width * 0.90);
		int itemHeight = (int)(panelWidth * 0.20);
		int itemTop = 0;
		itemAccessNumber = new SettingsItem(this, itemWidth, itemHeight);
		// The fixed id lets the banner's BELOW rule refer to this item.
		itemAccessNumber.setId(1001);
		itemAccessNumber.setIcon(R.drawable.icon_phone);
		itemAccessNumber.displayArrow(true);
		itemAccessNumber.setLabel(AppController.singleton.translate("label_access_number"));
		itemAccessNumber.setHandler(new SettingsItemHandler()
		{
			public void onClick()
			{
				AppController.singleton.displayAccessNumberPicker();
			}
		});
		RelativeLayout.LayoutParams lpAccessNumber = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
		lpAccessNumber.setMargins(0, itemTop, 0, 0);
		layoutPanel.addView(itemAccessNumber, lpAccessNumber);

		String accessNumberDialString = AppController.singleton.getAccessNumberDialString();
  	  	if (accessNumberDialString == null) accessNumberDialString = "";
  	  	String accessNumber = AppController.singleton.getAccessNumber();
  	  	if (accessNumber == null) accessNumber = "";
  	  	if (accessNumberDialString.equalsIgnoreCase(accessNumber))
  		  	itemAccessNumber.setSubLabel(AppController.singleton.formatPhoneNational(accessNumberDialString));
  	  	else
  	  	  itemAccessNumber.setSubLabel(accessNumberDialString);
		
  		// The banner is twice the item's height and sits directly under the access number row.
  		RelativeLayout.LayoutParams lpBanner = new RelativeLayout.LayoutParams(size.width, itemHeight*2);
  		lpBanner.addRule(RelativeLayout.BELOW, itemAccessNumber.getId());
  		bannerImageView = new ImageView(this);
  		bannerImageView.setBackgroundColor(Color.WHITE);
  		layoutPanel.addView(bannerImageView, lpBanner);
  		setupBannerImage();
	}
	
	private void setupBannerImage()
	{
		final String bannerUrl = (String)AppController.configManager.getSettings().get("banner_url");
		final String bannerImageUrl = (String)AppController.configManager.getSettings().get("banner_image");
		// Without an image URL the banner gets no click listener and stays a blank white area.
		if (bannerImageUrl == null || bannerImageUrl.length()==0) return;
		
		bannerImageView.setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View arg0)
			{
				// Without a link URL the banner opens nothing.
				if (bannerUrl == null || bannerUrl.length() == 0) return;
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(bannerUrl));
			    startActivity(browserIntent);
			}
		});

		// the cached banner file is named after the MD5 hash of the image URL
		String filename = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(bannerImageUrl.getBytes());
			// Signum 1 keeps the hex string positive. Leading zero bytes are dropped, so the name
			// can be shorter than 32 characters.
			filename = new BigInteger(1,md.digest()).toString(16);
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		final File imageFile = this.getFileStreamPath(filename);
		// On a cache hit the file is decoded on the UI thread and no download starts.
		if (imageFile.exists())
		{
			bannerImageView.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
			return;
		}
		
		// The download writes to imageFile, and success decodes the image on the UI thread. A
		// failure is only logged, and the banner stays blank.
		DownloadFile downloadFile = new DownloadFile(imageFile, bannerImageUrl, new DownloadFileHandler()
		{
			public void onFileProgressUpdate(int progress)
			{
				
			}
			
			public void onFileDownloaded(File outputFile, String url)
			{
				Log.d("Account", "File downloded!");
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						bannerImageView.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
					}
				});
			}
			
			public void onError(String message)
			{
				Log.d("Account", "File download error!" + message);
			}
		});
		downloadFile.execute();
	}
	
	private void setupCreditsPanel()
	{
		RelativeLayout screen = (RelativeLayout) findViewById(R.id.screen);
		final Size size = ((AppController)getApplication()).getActivitySize().clone();
		
		// With a 720 px width: panelWidth 648, panelHeight 162, and panelTop 36, which is also
		// used as the side inset.
		int panelWidth = (int)(size.width * 0.90);
		int panelHeight = (int)(panelWidth * 0.25);
		int panelTop = (int)(size.width * 0.05);
		RelativeLayout layoutCredits = new RelativeLayout(this);
		RelativeLayout.LayoutParams lpCreditsPanel = new RelativeLayout.LayoutParams(panelWidth, panelHeight);
		lpCreditsPanel.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lpCreditsPanel.setMargins(0, panelTop, 0,  0);
		screen.addView(layoutCredits, lpCreditsPanel);
		
		ImageView creditsPanel = new ImageView(this);
		RelativeLayout.LayoutParams lpCreditsPanelBG = new RelativeLayout.LayoutParams(panelWidth, panelHeight);
		creditsPanel.setScaleType(ImageView.ScaleType.FIT_XY);
		creditsPanel.setImageResource(R.drawable.content_panel);
		layoutCredits.addView(creditsPanel, lpCreditsPanelBG);
		
		
		// Example: 648 * 0.6 gives a label width of 388.
		int labelWidth = (int)(panelWidth * 0.6);
		int labelHeight = panelHeight;
		RelativeLayout.LayoutParams lpCreditsLabel = new RelativeLayout.LayoutParams(labelWidth, labelHeight);
		lpCreditsLabel.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpCreditsLabel.setMargins(panelTop, 0, 0, 0);
		AutoResizeTextView textCreditsLabel = new AutoResizeTextView(this);
		textCreditsLabel.setTypeface(Typeface.createFromAsset(AppController.singleton.getAssets(), "fonts/gotham_black.ttf"));
		textCreditsLabel.setLayoutParams(lpCreditsLabel);
		textCreditsLabel.setGravity(Gravity.CENTER_VERTICAL);
		textCreditsLabel.setMaxLines(1);
		textCreditsLabel.setTextColor(Color.rgb(47, 159, 233));
		textCreditsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
		textCreditsLabel.setText(AppController.singleton.translate("label_available_credits"));
		layoutCredits.addView(textCreditsLabel);
		
		
		// The spinner and textCredits share the right side of the panel. downloadCredits and
		// processRequestAccountDetails keep exactly one of them visible.
		RelativeLayout.LayoutParams lpSpinner = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpSpinner.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lpSpinner.addRule(RelativeLayout.CENTER_VERTICAL);
		lpSpinner.setMargins(0, 0, panelTop, 0);
		spinnerCredits = new Spinner(this);
		spinnerCredits.setLayoutParams(lpSpinner);
		spinnerCredits.setStyleGray();
		layoutCredits.addView(spinnerCredits);
		
		
		// The remaining width after the label and both insets: 648 - 388 - 72 = 188.
		labelWidth = panelWidth - labelWidth - panelTop*2;
		labelHeight = panelHeight;
		RelativeLayout.LayoutParams lpCredits = new RelativeLayout.LayoutParams(labelWidth, labelHeight);
		lpCredits.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lpCredits.setMargins(0, 0, panelTop, 0);
		textCredits = new AutoResizeTextView(this);
		textCredits.setTypeface(Typeface.createFromAsset(AppController.singleton.getAssets(), "fonts/gotham_black.ttf"));
		textCredits.setLayoutParams(lpCredits);
		textCredits.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		textCredits.setMaxLines(1);
		textCredits.setTextColor(Color.rgb(47, 159, 233));
		// Example: 162 * 0.4 = 64.8.
		textCredits.setTextSize((float)(panelHeight*0.4));
		// Left empty until downloadCredits or processRequestAccountDetails sets the value.
		textCredits.setText("");
		layoutCredits.addView(textCredits);
	}
}
