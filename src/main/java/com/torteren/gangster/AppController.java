package com.torteren.gangster;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;

import com.ixlevio.spoofingapi.SpoofingAPI;
import com.ixlevio.spoofingapi.SpoofingAPIError;
import com.ixlevio.spoofingapi.SpoofingAPIRequestHandler;
import com.torteren.gangster.activities.Account;
import com.torteren.gangster.activities.Credits;
import com.torteren.gangster.activities.ExplainCredits;
import com.torteren.gangster.activities.Features;
import com.torteren.gangster.activities.Login;
import com.torteren.gangster.activities.ProductSpoofBackgroundNoise;
import com.torteren.gangster.activities.ProductSpoofVoiceChanger;
import com.torteren.gangster.activities.Purchase;
import com.torteren.gangster.activities.Recordings;
import com.torteren.gangster.activities.SplashScreen;
import com.torteren.gangster.components.AccountManager;
import com.torteren.gangster.components.BillingManager;
import com.torteren.gangster.components.ConfigManager;
import com.torteren.gangster.components.ConfigManagerHandler;
import com.torteren.gangster.components.PhoneFormatter;
import com.torteren.gangster.datatypes.Size;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The application: holds the shared components, loads the config, keeps the account state and
 * opens every screen. Screens reach it through singleton.
 */
public class AppController extends Application {

	public static AppController		singleton;
	public static ConfigManager		configManager;
	public static BillingManager	billingManager;

	public AccountManager	accountManager;
	public SpoofingAPI		spoofingAPI;

	public boolean			configLoaded		= false;
	public Intent			configError			= null;
	private boolean			splashDismissed		= false;
	private Map<String, String> translations	= null;
	private Activity		currentActivity		= null;

	public ArrayList<SpoofingAPIPurchaseAmount>	purchaseAmounts;
	public ArrayList<JSONObject>				creditCards;
	public ArrayList<SpoofingAPIRecording>		recordings;

	public class SpoofingAPIPurchaseAmount {
		public String	sid;
		public String	category;
		public float	amount;
		public float	discounted_amount;
		public float	adjustment_amount;
		public int		credits;
		public String	external_id;
	}

	public class SpoofingAPIRecording {
		public String	call_sid;
		public String	phoneTo;
		public Date		date;
		public int		duration;
		public String	url;
		public boolean	isDownloading	= false;
		public boolean	isDeleting		= false;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// AccountManager's field initialisers read the singleton, so it is set first.
		singleton		= this;
		accountManager	= new AccountManager();
		spoofingAPI		= new SpoofingAPI("", "");
		spoofingAPI.setAccessToken(accountManager.getAccessToken());
		configManager	= new ConfigManager();
		billingManager	= new BillingManager(this);

		LocalBroadcastManager.getInstance(this).registerReceiver(receiverLoggedIn, new IntentFilter("account_logged_in"));
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityResumed(Activity activity) { currentActivity = activity; }
			public void onActivityCreated(Activity activity, Bundle state) {}
			public void onActivityStarted(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
			public void onActivityDestroyed(Activity activity) { if (currentActivity == activity) currentActivity = null; }
		});

		initializeApp();
	}

	private BroadcastReceiver receiverLoggedIn = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (currentActivity instanceof Login) currentActivity.finish();
			displayFeaturesScreen(true);
		}
	};

	/*** Start ***/

	public void initializeApp() {
		configError = null;
		configManager.setHandler(new ConfigManagerHandler() {
			public void onLoaded(Boolean isUpdated) {
				translations	= configManager.getTranslation();
				configLoaded	= true;
				LocalBroadcastManager.getInstance(singleton).sendBroadcast(new Intent("config-loaded"));
			}

			public void onError(String description) {
				// A config already loaded from the cache keeps the app usable.
				if (configLoaded) return;
				configError = new Intent("config-error");
				configError.putExtra("title", "Connection Error");
				configError.putExtra("description", description);
				LocalBroadcastManager.getInstance(singleton).sendBroadcast(configError);
			}
		});
		configManager.loadConfigFile(getCurrentLanguage(), Locale.getDefault().getCountry());
	}

	/**
	 * Called by the splash screen, possibly several times and from its timer thread; the first
	 * call after the config has loaded opens Features or Login and closes the splash.
	 */
	public synchronized void loadedSplashScreen() {
		if (!configLoaded || splashDismissed) return;
		splashDismissed = true;

		runOnMainThread(new Runnable() {
			public void run() {
				if (accountManager.isLoggedIn)
					displayFeaturesScreen(true);
				else
					displayLoginScreen();
				if (SplashScreen.getInstance() != null) SplashScreen.getInstance().finish();
			}
		});
	}

	/*** Settings and texts ***/

	public String getSetting(String preferences, String key) {
		return getSharedPreferences(preferences, MODE_PRIVATE).getString(key, "");
	}

	public void setSetting(String preferences, String key, String value) {
		getSharedPreferences(preferences, MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/**
	 * Looks the key up in the config's translations and fills each %s with the next argument; a
	 * missing key gives the key itself.
	 */
	public String translate(String key, String... args) {
		String text = (translations == null) ? null : translations.get(key);
		if (text == null) return key;

		StringBuilder result = new StringBuilder();
		int start = 0;
		for (String arg : args) {
			int index = text.indexOf("%s", start);
			if (index < 0) break;
			result.append(text, start, index).append(arg);
			start = index + 2;
		}
		return result.append(text.substring(start)).toString();
	}

	public void popupMessage(Context context, String message, String title, String button) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	public void internalError(int code, String message, Activity activity) {
		popupMessage(activity, message + " (" + code + ")", "Internal Error", "OK");
	}

	/**
	 * Shows the error; its button closes the activity and starts the app again at the splash.
	 */
	public void internalErrorRestart(int code, String message, final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		builder.setTitle("Internal Error");
		builder.setMessage(message + " (" + code + ")");
		builder.setPositiveButton("Restart", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				activity.finish();
				splashDismissed = false;
				displayActivity(SplashScreen.class, Intent.FLAG_ACTIVITY_CLEAR_TASK);
				initializeApp();
			}
		});
		builder.create().show();
	}

	/*** Device ***/

	public boolean canUseBetterAnimation() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public Size getActivitySize() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		Size size = new Size();
		size.width	= metrics.widthPixels;
		size.height	= metrics.heightPixels;
		return size;
	}

	public String getCurrentLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public String getLocale() {
		return Locale.getDefault().toString();
	}

	public String getAppVersionName() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			return Constants.APP_VERSION;
		}
	}

	/*** Config ***/

	public ArrayList<ConfigManager.Product> getProducts() {
		return configManager.getProducts();
	}

	public boolean useInAppPurchase() {
		return Boolean.TRUE.equals(configManager.getSettings().get("in_app_purchase"));
	}

	public boolean shouldDisplaySixStars() {
		return accountManager.hasLoggedIn && !getSharedPreferences("sixstars", MODE_PRIVATE).getString("answered", "").equals("true");
	}

	/*** Account ***/

	public boolean processAccessToken(String accessToken) {
		if (accessToken == null || accessToken.length() == 0) return false;
		accountManager.setAccessToken(accessToken);
		spoofingAPI.setAccessToken(accessToken);
		return true;
	}

	public void processAccount(JSONObject account) {
		if (account == null) return;
		accountManager.setCredits(account.optInt("credits", 0));
		accountManager.setEmailAddress(account.optString("email", ""));
		accountManager.setAccountPaid(account.optBoolean("is_paid", false));
		setSetting(Constants.PREFERENCES_USER, "access_number", account.optString("access_number", ""));
	}

	public boolean needsDemoAccount() {
		return accountManager.getAccessToken().length() == 0;
	}

	public void createDemoAccount() {
		spoofingAPI.createAccount().connect(new SpoofingAPIRequestHandler() {
			public void onLoaded(JSONObject response, int httpCode) {
				try {
					JSONObject resources = response.getJSONObject("resources");
					processAccessToken(resources.getJSONObject("token").getString("access_token"));
					processAccount(resources.optJSONObject("account"));
					accountManager.setHasCreatedAccount(true);
					broadcast(new Intent("create_account_done"));
				} catch (Exception e) {
					broadcast(new Intent("create_account_error"));
				}
			}

			public void onError(SpoofingAPIError error, int httpCode) {
				broadcast(new Intent("create_account_error"));
			}
		});
	}

	public String getAccessNumber() {
		return getSetting(Constants.PREFERENCES_USER, "access_number");
	}

	/**
	 * The number the phone dials for a call: the one chosen in the picker, else the account's.
	 */
	public String getAccessNumberDialString() {
		String chosen = getSetting(Constants.PREFERENCES_USER, "access_number_dial_string");
		return (chosen.length() > 0) ? chosen : getAccessNumber();
	}

	public void setAccessNumberDialString(String number) {
		setSetting(Constants.PREFERENCES_USER, "access_number_dial_string", number);
		broadcast(new Intent("access_number_changed"));
	}

	public String formatPhoneNational(String number) {
		return PhoneFormatter.formatNational(number, Locale.getDefault().getCountry());
	}

	public String formatPhoneE164(String number) {
		return PhoneFormatter.formatE164(number, Locale.getDefault().getCountry());
	}

	/*** Downloads ***/

	public void downloadPurchaseAmounts() {
		spoofingAPI.requestPurchaseAmounts("google-play-03-2016", null).connect(new SpoofingAPIRequestHandler() {
			public void onLoaded(JSONObject response, int httpCode) {
				try {
					JSONArray array = response.getJSONObject("resources").getJSONArray("purchase_amounts");
					ArrayList<SpoofingAPIPurchaseAmount> amounts = new ArrayList<SpoofingAPIPurchaseAmount>();
					for (int x = 0; x < array.length(); x++) {
						JSONObject obj = array.getJSONObject(x);
						SpoofingAPIPurchaseAmount amount = new SpoofingAPIPurchaseAmount();
						amount.sid = obj.getString("sid");
						amount.category = obj.getString("category");
						amount.amount = (float) obj.optDouble("amount", 0);
						amount.discounted_amount = (float) obj.optDouble("discounted_amount", 0);
						amount.adjustment_amount = (float) obj.optDouble("adjustment_amount", 0);
						amount.credits = obj.optInt("credits", 0);
						amount.external_id = obj.getString("external_id");
						amounts.add(amount);
					}
					purchaseAmounts = amounts;
					broadcast(new Intent("purchase-amounts-loaded"));
				} catch (Exception e) {
					broadcast(new Intent("purchase-amounts-error"));
				}
			}

			public void onError(SpoofingAPIError error, int httpCode) {
				broadcast(new Intent("purchase-amounts-error"));
			}
		});
	}

	public void downloadCreditCards() {
		spoofingAPI.requestCreditCards().connect(new SpoofingAPIRequestHandler() {
			public void onLoaded(JSONObject response, int httpCode) {
				ArrayList<JSONObject> cards = new ArrayList<JSONObject>();
				JSONArray array = response.optJSONObject("resources").optJSONArray("credit_cards");
				for (int x = 0; array != null && x < array.length(); x++) cards.add(array.optJSONObject(x));
				creditCards = cards;
				broadcast(new Intent("credit-cards-loaded"));
			}

			public void onError(SpoofingAPIError error, int httpCode) {
				creditCards = new ArrayList<JSONObject>();
				broadcast(new Intent("credit-cards-loaded"));
			}
		});
	}

	/**
	 * Page 1 replaces the list, later pages add to it.
	 */
	public void downloadRecordingsForPage(final int page) {
		spoofingAPI.requestCalls(page).connect(new SpoofingAPIRequestHandler() {
			public void onLoaded(JSONObject response, int httpCode) {
				try {
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
					format.setTimeZone(TimeZone.getTimeZone("UTC"));
					JSONArray calls = response.getJSONObject("resources").getJSONArray("calls");
					ArrayList<SpoofingAPIRecording> list = (page <= 1 || recordings == null) ? new ArrayList<SpoofingAPIRecording>() : new ArrayList<SpoofingAPIRecording>(recordings);
					for (int x = 0; x < calls.length(); x++) {
						JSONObject call = calls.getJSONObject(x);
						JSONObject objRecording = call.optJSONObject("recording");
						if (objRecording == null) continue;
						SpoofingAPIRecording recording = new SpoofingAPIRecording();
						recording.call_sid = call.getString("sid");
						recording.phoneTo = call.optString("destination_address", "");
						recording.date = format.parse(call.getString("date_created"));
						recording.duration = objRecording.optInt("duration", 0);
						recording.url = objRecording.getString("url");
						list.add(recording);
					}
					recordings = list;
					broadcast(new Intent("recordings-loaded"));
				} catch (Exception e) {
					broadcast(new Intent("recordings-error"));
				}
			}

			public void onError(SpoofingAPIError error, int httpCode) {
				broadcast(new Intent("recordings-error"));
			}
		});
	}

	private void broadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void runOnMainThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/*** Navigation ***/

	private void displayActivity(Class<?> activity, int flags) {
		Intent intent = new Intent(this, activity);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | flags);
		startActivity(intent);
	}

	public void displayFeaturesScreen(boolean animated) {
		Intent intent = new Intent(this, Features.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("animated", animated);
		startActivity(intent);
	}

	public void displayLoginScreen()					{ displayActivity(Login.class, 0); }
	public void displayAccountScreen()					{ displayActivity(Account.class, 0); }
	public void displayRecordingsScreen()				{ displayActivity(Recordings.class, 0); }
	public void displayPurchaseScreen()					{ displayActivity(Purchase.class, 0); }
	public void displayCreditsScreen()					{ displayActivity(Credits.class, 0); }
	public void displayExplainCreditsScreen()			{ displayActivity(ExplainCredits.class, 0); }
	public void displayProductSpoofVoiceChanger()		{ displayActivity(ProductSpoofVoiceChanger.class, 0); }
	public void displayProductSpoofBackgroundNoise()	{ displayActivity(ProductSpoofBackgroundNoise.class, 0); }
	public void displayContactsPicker()					{ displayActivity(ContactsPicker.class, 0); }
	public void displayAccessNumberPicker()				{ displayActivity(AccessNumberPicker.class, 0); }
}
