/*
 * Loads a JSON configuration, first from a file cached in app-private storage when the stored app
 * version matches, then from a server on a background thread, and exposes typed views of its
 * sections. processConfigFileData is the single point where text becomes the shared
 * jsonConfigFile, the cache file and its SHA-1 hash setting are rewritten, and the handler is
 * notified. The getters read whatever jsonConfigFile holds at call time. Until a parse has
 * succeeded they return empty results, or null from getTranslation. The nested classes hold the
 * parsed entries.
 */
package com.torteren.gangster.components;

import android.content.Context;
import android.util.Log;

import com.torteren.gangster.AppController;
import com.torteren.gangster.Constants;
import com.torteren.gangster.datatypes.CallPlugin;
import com.torteren.gangster.datatypes.CallPlugins;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager {
	/**
	 * Never changed inside this class, so every successful parse is written to the cache file.
	 */
	private Boolean cacheConfigFile = true;
	private Context appContext;
	/**
	 * Optional; when null, load results and errors are dropped without notice.
	 */
	protected ConfigManagerHandler handler;
	// Written by the download thread, read by the getters on the main thread.
	private volatile JSONObject jsonConfigFile;
	public Boolean isProcessed = false;
	/**
	 * Memo for getTranslation; stays null until a translation map is built successfully.
	 */
	private Map<String, String> translations;

    public ConfigManager() {
    	Log.v("create", "com.ixlevio.spoofcard.components.ConfigManager");
    	// Needs AppController.singleton to be initialised before any ConfigManager is created.
    	this.appContext = AppController.singleton.getApplicationContext();
    }

    public void setHandler(ConfigManagerHandler handle) {
    	this.handler = handle;
    }

    /**
     * May notify the handler twice: once synchronously on the calling thread from the cache, and
     * again from the download thread. Callers that touch UI from onLoaded or onError must expect a
     * non-main thread.
     */
    public void loadConfigFile(String language, String country) {
    	String version = AppController.singleton.getAppVersionName();
    	String lastVersion = AppController.singleton.getSetting("settings", "version");
    	// Try to load the last config file cached if it matches the version
    	if (lastVersion.equals(version)) {
	    	File file = appContext.getFileStreamPath(Constants.FILENAME_CONFIG);
		    if (file.exists()) {
		    	// Read errors are swallowed by the catch below, and parse errors are reported
		    	// through error() inside processConfigFileData; either way the download still
		    	// runs.
		    	try {
		            FileInputStream fin = new FileInputStream(file);
		            byte[] data = new byte[(int) file.length()];
		            fin.read(data);
		            fin.close();
		            
		            // Decoded with the platform default charset, matching how
		            // processConfigFileData wrote the bytes with getBytes().
		            String configContent = new String(data);
		    		processConfigFileData(configContent);
		    	} catch (Exception e) {}
		    }
    	}

    	// Update the config file in the background
    	final ConfigManager manager = this;
    	// Started whether or not the cache loaded, so a successful download replaces the cached
    	// copy.
    	new Thread(new Runnable() {
    		@Override
    		public void run() {
    			// Grab the config file from our servers
    			StringBuilder response = new StringBuilder();
    			BufferedReader input = null;
    			try {
	    			// Build the url request
	    			StringBuilder url = new StringBuilder(Constants.URL_CONFIG_FILE + "?");
	    			url.append("&version=" + URLEncoder.encode(Constants.APP_VERSION, "UTF-8"));
	    			url.append("&platform=" + URLEncoder.encode(Constants.APP_PLATFORM, "UTF-8"));
	    			url.append("&identifier=" + URLEncoder.encode(Constants.APP_IDENTIFIER, "UTF-8"));
	    			url.append("&name=" + URLEncoder.encode(Constants.APP_NAME, "UTF-8"));
	    			url.append("&language=" + URLEncoder.encode(language, "UTF-8"));
	    			url.append("&country=" + URLEncoder.encode(country, "UTF-8"));

	    			// Open the connection
	    			URLConnection connection =  new URL(url.toString()).openConnection();
	    			// The response is decoded with the platform default charset.
	    			input = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	    			String inputLine;
	    			
	    			// Read the response and store it
	    			while ((inputLine = input.readLine()) != null) 
	    				response.append(inputLine + "\n");
	    			input.close();
	            } catch (IOException e) { 
	            	String error = "Unable to establish a network connection. Please connect to your mobile network or a WiFi network to access the app.";
	            	if (e.getLocalizedMessage() != null)
	            		error += "\n\n" + e.getLocalizedMessage();
	            	manager.error(error);
	            	return;
	            } finally {
	            	// Closing the reader closes the connection's stream, also after an error.
	            	try {
	            		if (input != null) input.close();
	            	} catch (IOException e) {}
	            }
    			
    			// Runs on the download thread, so the handler callbacks fired from here arrive on
    			// that thread too.
    			manager.processConfigFileData(response.toString());
    		}
    	}).start();
    }

    /**
     * Order matters: the old hash must be compared before the write below replaces the config_hash
     * setting. Returns early, without touching the cache or the version setting, when data is null
     * or not a JSON object.
     */
    private void processConfigFileData(String data) {
    	// Make sure we have valid response data
    	if (data == null) {
        	this.error("Failed to process the config file.  Data is null.");
        	return;
        }

    	// Initialize the JSON object from the download file; the getters see the old one until then
    	JSONObject parsedConfigFile = null;
        // On a parse failure jsonConfigFile keeps its previous value, so the getters keep serving
        // the last good config.
        try { parsedConfigFile = new JSONObject(data); } catch (JSONException e) {
        	this.error("Unable to establish a network connection to download configuration. Please connect to your mobile network or a WiFi network to access the app.");
			return;
        }
        // Assigned before the handler is called, so onLoaded listeners can read the new data
        // through the getters.
        jsonConfigFile = parsedConfigFile;

    	Boolean configUpdated = false;

    	// Now that we have a success response, save it to disk for storage
    	String newHash = sha1Hash(data);

    	File file = appContext.getFileStreamPath(Constants.FILENAME_CONFIG);
	    // configUpdated stays false on a first run with no cache file, and when the new text
	    // matches the cached text exactly. Example: the cache loaded at startup has stored hash H;
	    // a download with identical bytes gives H again, so onLoaded(false); one changed character
	    // gives a new hash, so onLoaded(true).
	    if (file.exists()) {
	    	String configHash = AppController.singleton.getSetting(Constants.PREFERENCES_GLOBAL, "config_hash");
    		if (!(configHash.equals(newHash)))
    			configUpdated = true;
	    }
    	
    	// Open the file to write to it if caching is enabled
    	if (cacheConfigFile) {
	        try {
	            // MODE_PRIVATE overwrites the file rather than appending to it.
	            FileOutputStream fos = appContext.openFileOutput(Constants.FILENAME_CONFIG, Context.MODE_PRIVATE);
	            fos.write(data.getBytes());
	            fos.close();
	            // The hash is stored only after the file is fully written, so the setting
	            // describes the cached bytes.
	            AppController.singleton.setSetting(Constants.PREFERENCES_GLOBAL, "config_hash", newHash);
	        } catch (Exception e) {
	            // A partly written cache is not left for the next launch to load.
	            file.delete();
	        }
        }

        // Set the new version of the config file
        String version = AppController.singleton.getAppVersionName();
		// Marks the cache as belonging to this app version, which loadConfigFile checks on the
		// next launch.
		AppController.singleton.setSetting("settings", "version", version);

		// Fire the callback handler since things are all done
		if (this.handler != null)
		{
			if (configUpdated)
				handler.onLoaded(true);
			else
				handler.onLoaded(false);
		}
    }

    /**
     * Used for every reported failure; nothing is thrown to callers.
     */
    private void error(String description) {
    	if (this.handler != null)
    		this.handler.onError(description);
    }

    /*** Getters for items in the config file ***/

	public Map<String, Object> getSettings() {
		// Returns an empty map when no config is loaded or it has no "settings" object, since the
		// catch also covers the null jsonConfigFile case. Values keep their JSON types, so a JSON
		// null arrives as JSONObject.NULL.
		Map<String, Object> settings = new HashMap<String, Object>();
		try {
			JSONObject jsonSettings = jsonConfigFile.getJSONObject("settings");
			@SuppressWarnings("unchecked")
			Iterator<String> it = jsonSettings.keys();
			while (it.hasNext()) {
				String key = it.next();
				Object value = jsonSettings.opt(key);
				if (key != null)
					settings.put(key, value);
			}
		} 
		catch (Exception e) {}
		return settings;
	}

	public ArrayList<BackgroundNoise> getBackgroundNoises() {
		// Parsing stops at the first JSONException or NullPointerException and returns the entries
		// completed before it; an entry is added only after all its sections parsed.
		ArrayList<BackgroundNoise> arrBackgroundNoises = new ArrayList<BackgroundNoise>();
		try {
			JSONArray jsonBackgroundNoises = jsonConfigFile.getJSONArray("background_noises");
			for (int x = 0; x < jsonBackgroundNoises.length(); x++) {
				JSONObject backgroundNoiseObject = jsonBackgroundNoises.getJSONObject(x);
				BackgroundNoise backgroundNoise = new BackgroundNoise();
				
				if (backgroundNoiseObject.has("description")) {
					JSONObject jsonDescription = backgroundNoiseObject.getJSONObject("description");
					@SuppressWarnings("unchecked")
					Iterator<String> it = jsonDescription.keys();
					while (it.hasNext()) {
						String key = it.next();
						String value = jsonDescription.getString(key);
						if (value == null) value = "";
						backgroundNoise.addDescription(key, value);
					}
				}

				if (backgroundNoiseObject.has("icon")) {
					JSONObject jsonIcon = backgroundNoiseObject.getJSONObject("icon");
					@SuppressWarnings("unchecked")
					Iterator<String> it = jsonIcon.keys();
					while (it.hasNext()) {
						String key = it.next();
						String value = jsonIcon.getString(key);
						if (value == null) value = "";
						backgroundNoise.addIcon(key, value);
					}
				}
				
				if (backgroundNoiseObject.has("preview")) {
					JSONObject jsonPreview = backgroundNoiseObject.getJSONObject("preview");
					@SuppressWarnings("unchecked")
					Iterator<String> it = jsonPreview.keys();
					while (it.hasNext()) {
						String key = it.next();
						String value = jsonPreview.getString(key);
						if (value == null) value = "";
						backgroundNoise.addPreview(key, value);
					}
				}

				// Plugins grouped by event type and plugin type
				if (backgroundNoiseObject.has("plugins")) {
					// Expected shape: {"eventType": {"pluginType": [ {params}, ... ]}}. Example:
					// {"start": {"sound": [{"file":"a"},{"file":"b"}]}} adds two CallPlugin
					// objects of type "sound" under event "start", each with one "file" parameter.
					CallPlugins plugins = new CallPlugins();

					JSONObject jsonPlugins = backgroundNoiseObject.getJSONObject("plugins"); 

					@SuppressWarnings("unchecked")
					Iterator<String> it = jsonPlugins.keys();
					while (it.hasNext()) {
						String eventType = it.next();
						
						// Event values that are not objects are skipped rather than ending the
						// parse.
						JSONObject jsonEventPlugins = jsonPlugins.optJSONObject(eventType);
						if (jsonEventPlugins != null) {
							@SuppressWarnings("unchecked")
							Iterator<String> pit = jsonEventPlugins.keys();
							while (pit.hasNext()) {
								String pluginType = pit.next();
								// getJSONArray throws when a plugin type maps to a non-array,
								// which ends parsing of the whole list.
								JSONArray jsonPluginTypes = jsonEventPlugins.getJSONArray(pluginType);

								for (int y = 0; y < jsonPluginTypes.length(); y++) {
									JSONObject jsonPlugin = (JSONObject) jsonPluginTypes.get(y);
									if (jsonPlugin != null) {
										CallPlugin newPlugin = new CallPlugin(pluginType);

										@SuppressWarnings("unchecked")
										Iterator<String> pluginit = jsonPlugin.keys();
										while (pluginit.hasNext()) {
											String key = pluginit.next();
											Object value = jsonPlugin.opt(key);
											// opt returns JSONObject.NULL for JSON nulls, not Java
											// null, so those parameters are still added.
											if (value != null)
												newPlugin.addParameter(key, value);
										}
										
										plugins.addPlugin(eventType, newPlugin);
									}
								}
							}
						}
						
					}
					backgroundNoise.addPlugins(plugins);
				}


				arrBackgroundNoises.add(backgroundNoise);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		catch (NullPointerException exception) {
			exception.printStackTrace();
		}
		
		return arrBackgroundNoises;
	}

	public ArrayList<Product> getProducts() {
		// Products without an "id" are skipped, and "premium" defaults to false when absent. Any
		// exception returns the products collected so far.
		ArrayList<Product> arrProducts = new ArrayList<Product>();
		try {
			JSONArray jsonProducts = jsonConfigFile.getJSONArray("products");
			for (int x = 0; x < jsonProducts.length(); x++) {
				JSONObject productObject = jsonProducts.getJSONObject(x);
				Product product = new Product();
				
				if (productObject.has("id")) {
					product.setID(productObject.getString("id"));

					if (!productObject.has("premium"))
						product.setIsPremium(false);
					else
						product.setIsPremium(productObject.getBoolean("premium"));

					arrProducts.add(product);
				}
			}
		} 
		catch (Exception e) {}
		
		return arrProducts;
	}

	public Map<String, String> getTranslation() {
		// The memo is never cleared, so a map built from an earlier config is returned even after
		// jsonConfigFile is replaced.
		if (translations != null)
			return translations;

		Map<String, String> mapTranslations = new HashMap<String, String>();
		try {
			JSONObject jsonTranslations = jsonConfigFile.getJSONObject("translations");
			@SuppressWarnings("unchecked")
			Iterator<String> it = jsonTranslations.keys();
			while (it.hasNext()) {
				String key = it.next();
				String value = jsonTranslations.getString(key);
				if (value == null) value = "";
				mapTranslations.put(key, value);
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
			Log.d("TRANSLATION", "Translations not loaded correctly.");
			// Null is returned and the memo stays null, so the next call tries to build the map
			// again.
			mapTranslations = null;
		}

		translations = mapTranslations;
		return mapTranslations;
	}

	public ArrayList<VoiceChanger> getVoiceChangers() {
		// Same structure as getBackgroundNoises, for the "voice_changers" array. Here the last
		// catch covers every exception type, so any failure returns the entries completed so far.
		ArrayList<VoiceChanger> arrVoiceChangers = new ArrayList<VoiceChanger>();
		try {
			JSONArray jsonVoiceChangers = jsonConfigFile.getJSONArray("voice_changers");
			for (int x = 0; x < jsonVoiceChangers.length(); x++) {
				JSONObject voiceChangerObject = jsonVoiceChangers.getJSONObject(x);
				VoiceChanger voiceChanger = new VoiceChanger();
				
				if (voiceChangerObject.has("description")) {
					JSONObject jsonDescription = voiceChangerObject.getJSONObject("description");
					@SuppressWarnings("unchecked")
					Iterator<String> it = jsonDescription.keys();
					while (it.hasNext()) {
						String key = it.next();
						String value = jsonDescription.getString(key);
						if (value == null) value = "";
						voiceChanger.addDescription(key, value);
					}
				}

				if (voiceChangerObject.has("icon")) {
					JSONObject jsonIcon = voiceChangerObject.getJSONObject("icon");
					@SuppressWarnings("unchecked")
					Iterator<String> it = jsonIcon.keys();
					while (it.hasNext()) {
						String key = it.next();
						String value = jsonIcon.getString(key);
						if (value == null) value = "";
						voiceChanger.addIcon(key, value);
					}
				}
				
				if (voiceChangerObject.has("preview")) {
					JSONObject jsonPreview = voiceChangerObject.getJSONObject("preview");
					@SuppressWarnings("unchecked")
					Iterator<String> it = jsonPreview.keys();
					while (it.hasNext()) {
						String key = it.next();
						String value = jsonPreview.getString(key);
						if (value == null) value = "";
						voiceChanger.addPreview(key, value);
					}
				}

				// Plugins grouped by event type and plugin type
				if (voiceChangerObject.has("plugins")) {
					CallPlugins plugins = new CallPlugins();

					JSONObject jsonPlugins = voiceChangerObject.getJSONObject("plugins"); 

					@SuppressWarnings("unchecked")
					Iterator<String> it = jsonPlugins.keys();
					while (it.hasNext()) {
						String eventType = it.next();
						
						JSONObject jsonEventPlugins = jsonPlugins.optJSONObject(eventType);
						if (jsonEventPlugins != null) {
							@SuppressWarnings("unchecked")
							Iterator<String> pit = jsonEventPlugins.keys();
							while (pit.hasNext()) {
								String pluginType = pit.next();
								JSONArray jsonPluginTypes = jsonEventPlugins.getJSONArray(pluginType);

								for (int y = 0; y < jsonPluginTypes.length(); y++) {
									JSONObject jsonPlugin = (JSONObject) jsonPluginTypes.get(y);
									if (jsonPlugin != null) {
										CallPlugin newPlugin = new CallPlugin(pluginType);

										@SuppressWarnings("unchecked")
										Iterator<String> pluginit = jsonPlugin.keys();
										while (pluginit.hasNext()) {
											String key = pluginit.next();
											Object value = jsonPlugin.opt(key);
											if (value != null)
												newPlugin.addParameter(key, value);
										}
										
										plugins.addPlugin(eventType, newPlugin);
									}
								}
							}
						}
						
					}
					voiceChanger.addPlugins(plugins);
				}


				arrVoiceChangers.add(voiceChanger);
			}
			
		} catch (JSONException e) {}
		catch (NullPointerException exception) {}
		catch (Exception exception) {}
		
		return arrVoiceChangers;
	}

	/**
	 * Plain data holder with public fields and no behaviour.
	 */
	public class Settings {
		public String facebook_shared_recording_picture_url;
		public int interstitial_free_duration;
		public String interstitial_free_url;
		public int interstitial_paid_duration;
		public String interstitial_paid_url;
		public Boolean recording_warn;
		public int recording_warn_length;
		public String recording_warn_url;
		public Boolean in_app_purchase;

		public Boolean coupon_code;
		public Boolean promo_code;

		public Boolean skip_billing_address;
		public Boolean require_billing_zipcode;

		public Boolean auto_replenisher;
		public float auto_replenisher_amount;

		public float target_purchase_amount;
		public Boolean display_tos;

		public int group_call_max_participants;
	}

	/**
	 * The maps take the keys of the matching JSON objects as given; the add methods ignore null
	 * keys and store null values as "".
	 */
	public class VoiceChanger {
		public Map<String, String> description = new HashMap<String, String>();
		public Map<String, String> icon = new HashMap<String, String>();
		public Map<String, String> preview = new HashMap<String, String>();
		public CallPlugins plugins = new CallPlugins();

		public void addDescription(String key, String value) { 
			if (key != null) {
				if (value == null) value = "";
				this.description.put(key, value);
			}
		}

		public void addIcon(String key, String value) { 
			if (key != null) {
				if (value == null) value = "";
				this.icon.put(key, value);
			}
		}

		public void addPreview(String key, String value) {
			if (key != null) {
				if (value == null) value = "";
				this.preview.put(key, value);
			}
		}

		/**
		 * Replaces rather than merges, and null yields an empty CallPlugins, so plugins is never
		 * null after this call.
		 */
		public void addPlugins(CallPlugins thePlugins) {
			if (thePlugins != null)
				this.plugins = thePlugins;
			else 
				this.plugins = new CallPlugins();
		}
	}

	/**
	 * Same structure and null handling as VoiceChanger, filled from "background_noises" entries.
	 */
	public class BackgroundNoise {
		public Map<String, String> description = new HashMap<String, String>();
		public Map<String, String> icon = new HashMap<String, String>();
		public Map<String, String> preview = new HashMap<String, String>();
		public CallPlugins plugins = new CallPlugins();

		public void addDescription(String key, String value) {
			if (key != null) {
				if (value == null) value = "";
				this.description.put(key, value);
			}
		};

		public void addIcon(String key, String value) {
			if (key != null) {
				if (value == null) value = "";
				this.icon.put(key, value);
			}
		};

		public void addPreview(String key, String value) {
			if (key != null) {
				if (value == null) value = "";
				this.preview.put(key, value);
			}
		};

		public void addPlugins(CallPlugins thePlugins) {
			if (thePlugins != null)
				this.plugins = thePlugins;
			else 
				this.plugins = new CallPlugins();
		}
	};

	/**
	 * Filled by getProducts; id is never null after setID, but isPremium stays null until
	 * setIsPremium runs.
	 */
	public class Product {
		public String id;
		public Boolean isPremium;
		
		public void setID(String idString) {
			this.id = (idString == null) ? "" : idString;
		}

		public void setIsPremium(boolean isPremium) {
			this.isPremium = isPremium;
		}
	};

	/**
	 * BigInteger hex drops leading zeros: a digest whose first byte is 0x0a yields text starting
	 * with "a", so the result can be shorter than 40 characters. Comparisons stay consistent
	 * because stored and new hashes both come from this method. Input bytes use the platform
	 * default charset; returns null if the digest fails.
	 */
	private String sha1Hash(String toHash) {
        String hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance( "SHA-1" );
            byte[] bytes = toHash.getBytes();
            digest.update(bytes, 0, bytes.length);
            bytes = digest.digest();

            hash = new BigInteger(1, bytes).toString(16);
        }
        catch( Exception e ) {}
        return hash;
    }

}
