package com.torteren.gangster.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.torteren.gangster.AppController;
import com.torteren.gangster.R;
import com.torteren.gangster.datatypes.CallPlugins;
import com.torteren.gangster.helper.DownloadFile;
import com.torteren.gangster.helper.DownloadFileHandler;
import com.ixlevio.widgets.AutoResizeTextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Tile that shows an icon, a label and playback overlays, and plays an audio preview through
 * RecordingPlayer, which reports back through the PlaybackHandler callbacks.
 */
public class AudioScrollerItem extends RelativeLayout implements RecordingPlayer.PlaybackHandler
{
	protected AudioScrollerItemHandler handler;
	
	private CallPlugins plugins;
	private AutoResizeTextView textLabel;
	
	private RecordingPlayer player; // Plays the audio preview.
	
	private ImageView imageButton;
	private ImageView imageIcon;
	private ImageView playOverlay;
	private ImageView loadingOverlay; // Overlay to 'spin' when playback is loading.
	
	private ImageView playingBackgroundOverlay; // While playing, an overlay is created to darken image icon.
	private ImageView stopButton;
	
	private boolean isSelected;
	private boolean isLoading;
	private Bitmap iconSelected;
	private Bitmap icon;

	private String preview;
	private Handler threadHandler;

    private ProgressBar playbackProgress;
	
	public AudioScrollerItem(Context context, int width, int height)
	{
		super(context);
		
		// Subview setup.
		setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		isSelected = false;
		
		// Create view to hold all button elements.
		RelativeLayout viewButton = new RelativeLayout(context);
		// The button area takes the top 75% of the height, and the label takes the bottom 25%.
		RelativeLayout.LayoutParams lpViewButton = new RelativeLayout.LayoutParams(width, (int)(height*0.75));
		viewButton.setLayoutParams(lpViewButton);
		addView(viewButton);
		
		RelativeLayout.LayoutParams lpImageButton = new RelativeLayout.LayoutParams(width, (int)(height*0.75));
		imageButton = new ImageView(context);
		imageButton.setScaleType(ImageView.ScaleType.FIT_XY);
		imageButton.setImageResource(R.drawable.audio_item);
		viewButton.addView(imageButton, lpImageButton);

		// Layout params shared by the icon, the overlays and the progress indicator.
		RelativeLayout.LayoutParams lpImageIcon = new RelativeLayout.LayoutParams((int)(width*0.75), (int)(width*0.75));
		// The same params object is added to the icon, the loading and background overlays and the
		// progress bar, so a change to it moves all four. It is a square of 0.75 of the width: a
		// width of 100 gives 75x75.
		lpImageIcon.addRule(RelativeLayout.CENTER_IN_PARENT);
		imageIcon = new ImageView(context);
		imageIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		viewButton.addView(imageIcon, lpImageIcon);
		
		playOverlay = new ImageView(context);
		// Half the width, and half the button area's height: a height of 200 gives a button area
		// of 150 and an overlay 75 high.
		RelativeLayout.LayoutParams lpOverlay = new RelativeLayout.LayoutParams((int)(width*0.5), (int)(height*0.5*0.75));
		lpOverlay.addRule(RelativeLayout.CENTER_IN_PARENT);
		playOverlay.setImageResource(R.drawable.overlay_play);
		playOverlay.setScaleType(ImageView.ScaleType.FIT_XY);
		viewButton.addView(playOverlay, lpOverlay);
		playOverlay.setVisibility(GONE);
		
		// Set up the loading overlay.
		loadingOverlay = new ImageView(context);
		loadingOverlay.setScaleType(ImageView.ScaleType.FIT_CENTER);
		loadingOverlay.setBackgroundResource(R.drawable.preview_loading_spinner);
		viewButton.addView(loadingOverlay, lpImageIcon);
		loadingOverlay.setVisibility(GONE);
		
		// Set up the playing background overlay.
		playingBackgroundOverlay = new ImageView(context);
		playingBackgroundOverlay.setScaleType(ImageView.ScaleType.FIT_CENTER);
		playingBackgroundOverlay.setBackgroundResource(R.drawable.preview_background);
		viewButton.addView(playingBackgroundOverlay, lpImageIcon);
		playingBackgroundOverlay.setVisibility(GONE);

        // Set up playback progress indicator.
        playbackProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        playbackProgress.setIndeterminate(false);
        playbackProgress.setMax(100);
        playbackProgress.setProgress(0);
        Drawable progressImage = context.getResources().getDrawable(R.drawable.circular_progress_bar);
        playbackProgress.setProgressDrawable(progressImage);
        viewButton.addView(playbackProgress, lpImageIcon);

        if (AppController.singleton.canUseBetterAnimation()) {
            playbackProgress.setRotation(270);
            // The pivot is the centre of the shared icon square, so the rotation turns the bar in
            // place.
            playbackProgress.setPivotX(lpImageIcon.width/2);
            playbackProgress.setPivotY(lpImageIcon.height/2);
        }

        playbackProgress.setVisibility(GONE);

		// Set up stop button.
		stopButton = new ImageView(context);
		stopButton.setScaleType(ImageView.ScaleType.FIT_XY);
		stopButton.setBackgroundResource(R.drawable.preview_button_stop);
		RelativeLayout.LayoutParams lpStopButton = new RelativeLayout.LayoutParams((int)(width*0.33), (int)(height*0.33*0.75));
		lpStopButton.addRule(RelativeLayout.CENTER_IN_PARENT);
		viewButton.addView(stopButton, lpStopButton);
		stopButton.setVisibility(GONE);

        // Set up label.
		textLabel = new AutoResizeTextView(context);
		textLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		textLabel.setMaxTextSize((int)(height*0.15));
		textLabel.setTypeface(Typeface.DEFAULT_BOLD);
		textLabel.setTextColor(Color.argb(255, 198, 209, 229));
		textLabel.setShadowLayer(1, 0, 1, Color.argb(125, 0, 0, 0));
		RelativeLayout.LayoutParams lpTextLabel = new RelativeLayout.LayoutParams(width, (int)(height*0.25));
		lpTextLabel.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(textLabel, lpTextLabel);

		// A Handler created this way is bound to the constructing thread's looper. Download
		// results posted through it therefore run on that thread.
		threadHandler = new Handler();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		// Only the release counts as a selection. Returning true below is what makes the release
		// arrive after the press.
		if (e.getAction() == MotionEvent.ACTION_UP) {
			if (handler != null) {
				handler.onSelected();
			}
		}
		
		// Capture all touches, to prevent bubbling.
		return true;
	}
	
	public CallPlugins getPlugins()
	{
		// The empty fallback is not stored, so each call without plugins returns a new object.
		return (plugins == null) ? new CallPlugins() : plugins;
	}
	
	public void setHandler(AudioScrollerItemHandler handler)
	{
		this.handler = handler;
	}
	
	public void setTitle(String s)
	{
		if (s == null) {
			s = "";
		}
		textLabel.setText(s);
	}

	public void setPlugins(CallPlugins callPlugins) {
		this.plugins = callPlugins;
	}
	
	public void setPreview(String url)
	{
		// Must be non-null before setSelected or playPreview, because both dereference it.
		this.preview = url;
	}
	
	public void setIcon(String url) {
		if ((url == null) || (url.length() == 0)) {
			// Set the default icon.
			loadIcon(null);
		} else {
			// The MD5 of the URL names the file in app-private storage, so the same URL always
			// maps to the same file.
			String fileName = MD5_Hash(url);
			File iconFile = getContext().getFileStreamPath(fileName);
			if (iconFile.exists()) {
				// Icon already downloaded, just load it.
				loadIcon(fileName);
			} else {
				// Icon not downloaded yet, download it.
				// NOTE: The file name is derived from the URL, so the same icon
				// is only downloaded once.
				setLoading(true);
				downloadIcon(url, fileName);
			}
		}
	}
	
	/**
	 * Runs the network and file work on a new thread. On any exception only the loading state is
	 * turned off, on the main thread.
	 */
	private void downloadIcon(final String url, final String fileName) {
		// NOTE: This will be executed in a background thread, but all UI updates
		// need to execute in the GUI thread.
		final AudioScrollerItem item = this;
		new Thread(new Runnable() {
			public void run() {
				InputStream inputStream = null;
				FileOutputStream fos = null;
				try {
					URL urlIcon = new URL(url);
					File file = getContext().getFileStreamPath(fileName);

					URLConnection ucon = urlIcon.openConnection();
					inputStream = ucon.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(inputStream);
					
					// Initial capacity only; the buffer grows as bytes are appended.
					ByteArrayBuffer baf = new ByteArrayBuffer(5000);
					int current = 0;
					while ((current = bis.read()) != -1) {
						baf.append((byte)current);
					}
					
					// Write the downloaded bytes to the icon file.
					fos = new FileOutputStream(file);
					fos.write(baf.toByteArray());
					fos.flush();
					fos.close();
				} catch (Exception e) {
					Log.v("DEBUG", "Failed to download icon: " + e.getLocalizedMessage());
					threadHandler.post(new Runnable() {
						public void run() {
							item.setLoading(false);
						}
					});
					return;
				} finally {
					// Closes the network stream, and the file stream that a failed write left open.
					try {
						if (inputStream != null) inputStream.close();
						if (fos != null) fos.close();
					} catch (IOException e) {}
				}
				
				// Need to setup the selected/unselected bitmap and etc. in the GUI thread.
				Handler refresh = new Handler(Looper.getMainLooper());
				refresh.post(new Runnable() {
					public void run() {
						// Turn off loading and load the new icon image.
						item.setLoading(false);
						loadIcon(fileName);
					}
				});				
			}
		}).start();
	}
	
	@Override
	public void setSelected(boolean selected) {
		this.isSelected = selected;
		if (isSelected) {
			imageButton.setImageResource(R.drawable.audio_item_selected);
			imageIcon.setImageBitmap(iconSelected);
			textLabel.setTextColor(Color.WHITE);
			playOverlay.setVisibility(VISIBLE);
		} else {
			// Unselecting this item - revert button state.
			setPlaying(false);
			imageButton.setImageResource(R.drawable.audio_item);
			imageIcon.setImageBitmap(icon);
			textLabel.setTextColor(Color.argb(255, 198, 209, 229));
			playOverlay.setVisibility(GONE);
			
			// Releases the player, so the next playPreview goes back to the cache-or-download
			// path.
			stopPreview();
		}
		
		// Runs after both branches, so an empty preview overrides a true selection.
		if (preview.length() == 0) {
			// No preview audio, can't be selected.
			playOverlay.setVisibility(GONE);
			isSelected = false;
		}
	}
	
	@Override
	public boolean isSelected()
	{
		return isSelected;
	}
	
	public boolean isPlaying()
	{
		return (player != null) ? player.isPlaying() : false;
	}
	
	public void playPreview()
	{
		// Ignores taps while the icon or preview is loading, which prevents a second download.
		if (isLoading)
			return;
		
		if (player != null) {
			// If a player exists, it means we already have a preview stored.
			// Check if it is playing. If not, play it. If so, pause playback.
			if (!player.isPlaying()) {
				player.play();
				setPlaying(true);
			}
			else {
				// Pausing does not reset the overlays; playbackPaused restores them only when
				// playback has finished.
				player.pause();
			}
		} else {
			// No player exists, so get the audio preview file.
			// First check if file is already cached.
			File outputDir = getContext().getCacheDir();
			String url = preview;
			// The cache name is the last URL path segment: ".../a/b.mp3" gives "b.mp3". URLs that
			// end in the same segment share one file, and a URL without '/' is used whole.
			String lastPart = url.substring(url.lastIndexOf('/')+1, url.length());
			final File cacheFile = new File(outputDir, lastPart);
			if (cacheFile.exists()) {
				// If file exists, play it.
				// Try to handle unexpected errors (like when file was damaged during download)
				// by deleting file and retrying once.
				try {
					if (player == null) {
						player = new RecordingPlayer(this);
					}
					player.playFile(cacheFile);
					setPlaying(true);
				} catch (IOException e) {
					e.printStackTrace();
					// Dropping the failed player and the file makes the recursive call take the
					// download branch, so playback is retried at most once. If the delete fails,
					// there is no retry.
					player = null;
					if (cacheFile.delete()) {
						playPreview();
					}
				}
			} else {
				// No file exists, download it.
				setLoading(true);
				DownloadFile cacheDownload = new DownloadFile(cacheFile, url, new DownloadFileHandler() {
					@Override
					public void onFileDownloaded(final File outputFile, String url) {
						Log.d("DOWNLOAD", "Download complete.");
						// NOTE: Need to perform these action in the main GUI thread.
						threadHandler.post(new Runnable() {
							@Override
							public void run() {
								setLoading(false);
								try {
									if (player == null) {
										player = new RecordingPlayer(AudioScrollerItem.this);
									}
									// The item may have been deselected while downloading.
									// setSelected(false) then resets the UI and destroys the
									// player just created.
									if (isSelected) {
										// Still selected - play the file.
										player.playFile(outputFile);
										setPlaying(true);
									} else {
										// No longer selected - reset.
										setSelected(false);
									}
								} catch (IOException e) {
									e.printStackTrace();
									// The next tap starts over instead of playing the failed player.
									player = null;
								}
							}
						});
					}

					@Override
					public void onFileProgressUpdate(int iProgress) {
					}

					@Override
					public void onError(String message) {
						// Drops the partial file, so the next tap downloads it again.
						threadHandler.post(new Runnable() {
							@Override
							public void run() {
								cacheFile.delete();
								setLoading(false);
							}
						});
					}
				});
				cacheDownload.execute();
			}
		}
	}
	
	public void stopPreview() {
		// Setting the player to null is what isPlaying and playPreview test to decide whether a
		// preview is loaded.
		if (player != null) {
			player.stop();
			player.destroy();
			player = null;
		}
	}

	public void setLoading(boolean isLoading) {
		if (isLoading) {
			// Showing the loading animation.
			playOverlay.setVisibility(GONE);
			imageIcon.setVisibility(GONE);
			
			// Start the loading animation.
			AnimationDrawable frameAnimation = (AnimationDrawable)loadingOverlay.getBackground();
			frameAnimation.start();
			loadingOverlay.setVisibility(VISIBLE);
			
			this.isLoading = true;
		} else {
			// Turn off loading animation.
			imageIcon.setVisibility(VISIBLE);
			loadingOverlay.setVisibility(GONE);
			this.isLoading = false;
		}
	}
	
	public void setPlaying(boolean isPlaying) {
		if (isPlaying) {
			playOverlay.setVisibility(GONE);
			imageIcon.setVisibility(GONE);
			loadingOverlay.setVisibility(GONE);
			
			playingBackgroundOverlay.setVisibility(VISIBLE);
			stopButton.setVisibility(VISIBLE);

            playbackProgress.setVisibility(VISIBLE);
		} else {
			imageIcon.setVisibility(VISIBLE);
			playingBackgroundOverlay.setVisibility(GONE);
			stopButton.setVisibility(GONE);
			playOverlay.setVisibility(VISIBLE);

            playbackProgress.setVisibility(GONE);
		}
	}
	
	/**
	 * A null path uses the bundled default icon. A missing file or an undecodable image leaves the
	 * current bitmaps unchanged.
	 */
	private void loadIcon(String filePath) {
		Log.v("DEBUG", "Loading filePath: " + filePath);
		// Setup the icon image, if any was provided.
		Bitmap src;
		if (filePath == null) {
			// No image file provided - use default.
			src = BitmapFactory.decodeResource(getResources(), R.drawable.icon_audioitem_none);
		} else {
			File iconFile = getContext().getFileStreamPath(filePath);
			if (!iconFile.exists()) {
				// Icon file doesn't exist. Nothing to do.
				return;
			} else {
				src = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
			}
		}
		
		if (src != null) {
			// Top half is the selected icon, bottom half the normal one.
			int width = src.getWidth();
			// The source is split in half vertically; an odd height drops the last row. A height
			// of 101 gives two halves of 50, and row 100 is unused.
			int height = src.getHeight()/2;
			
			iconSelected = Bitmap.createBitmap(src, 0, 0, width, height);
			icon = Bitmap.createBitmap(src, 0, height, width, height);
			
			// Always shows the unselected half, whatever the current selection state.
			imageIcon.setImageBitmap(icon);
		}
	}
	
	/**
	 * Returns the digest as lowercase hex. BigInteger drops leading zeros, so names can be shorter
	 * than 32 characters, but each URL still always gives the same name.
	 */
	private String MD5_Hash(String s) {
		MessageDigest m = null;
		
		try {
			m = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		m.update(s.getBytes());
		
		return new BigInteger(1, m.digest()).toString(16);
	}

	@Override
	public void playbackBegan() {
	}

	@Override
	public void playbackPaused() {
		// This callback fires for user pauses and for the end of playback; only the end restores
		// the idle overlays.
		if (player.isFinished()) {
			setPlaying(false);
		}
	}

	@Override
	public void playbackUpdate() {
		// The maximum is reset on every update, so the bar measures position in the player's own
		// duration units.
		playbackProgress.setMax(player.getAudioDuration());
		playbackProgress.setProgress(player.getCurrentPosition());
	}
}
