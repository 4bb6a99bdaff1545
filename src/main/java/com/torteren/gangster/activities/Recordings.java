/*
 * Shows the call recordings held by the application object in a pull-to-refresh list, and plays,
 * shares or deletes the selected one. Tapping a row selects it and passes the recording to
 * playRecording, which plays a copy in the app cache directory or downloads it there first. The
 * player bar and the Share and Delete buttons appear when a row is selected and are hidden again
 * on delete or a failed download. A refresh asks the application object for page 1, then waits for
 * the "recordings-loaded" or "recordings-error" local broadcast. The fields selectedRow and
 * playingRecording are shared by the adapter, the click handler and the dialogs, while each
 * recording's isDownloading and isDeleting flags decide which widgets its row shows.
 */
package com.torteren.gangster.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.torteren.gangster.ActionBarController;
import com.torteren.gangster.AppController;
import com.torteren.gangster.R;
import com.torteren.gangster.helper.DownloadFile;
import com.torteren.gangster.helper.DownloadFileHandler;
import com.torteren.gangster.widgets.RecordingPlayer;
import com.ixlevio.spoofingapi.SpoofingAPI;
import com.ixlevio.spoofingapi.SpoofingAPIError;
import com.ixlevio.spoofingapi.SpoofingAPIRequestHandler;
import com.ixlevio.widgets.PullToRefreshListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Acts as its own list click listener, pull-to-refresh listener and RecordingPlayer callback
 * target, so all of these land on the same fields.
 */
public class Recordings extends SherlockActivity implements AdapterView.OnItemClickListener,
															PullToRefreshListView.OnRefreshListener,
															RecordingPlayer.PlaybackHandler
{
	/**
	 * Created last in onCreate, which is why disableAudioPlayer checks it for null when called
	 * earlier in onCreate.
	 */
	private RecordingPlayer recordingPlayer;
	
	/**
	 * Taken by reference from the application object, so it is null until a first load; onResume
	 * treats that null as the signal to start a refresh.
	 */
	private ArrayList<AppController.SpoofingAPIRecording> recordings;
	
	/**
	 * The recording last handed to the player or being downloaded for it, compared by reference;
	 * share and delete both act on this one, not on selectedRow.
	 */
	private AppController.SpoofingAPIRecording playingRecording;
	
	private RecordingsAdapter recordingsAdapter;
	
	/**
	 * Adapter position of the highlighted row, or -1 for none; getView and onItemClick both
	 * compare positions against it.
	 */
	private int selectedRow = -1;
	
	/**
	 * True only between onResume and onPause; the delete error popup is shown only while it is
	 * true.
	 */
	private boolean isActive;
	
	//UI Elements
	private ActionBarController actionBarController;
	private TableLayout audioPlayerLayout;
	private TextView emptyText;
	private TextView currentTime;
	private TextView remainingTime;
	private SeekBar seekBar;
	
	private PullToRefreshListView listView;
	
	/**
	 * Builds one row per recording and picks its widgets from selectedRow, the recording's busy
	 * flags and the player state.
	 */
	class RecordingsAdapter extends ArrayAdapter<AppController.SpoofingAPIRecording>
	{
		Activity context;
		RecordingsAdapter(Activity context, ArrayList<AppController.SpoofingAPIRecording> recordings)
		{
			super(context, R.layout.recording_cell, recordings);
			this.context = context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Each call inflates a new row, so every widget below is set on every call.
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row = inflater.inflate(R.layout.recording_cell, null);
			
			AppController.SpoofingAPIRecording recording = getItem(position);
			
			int duration = 0;
			try {
				duration = recording.duration;
			} catch (NumberFormatException e)
			{
				
			}
			
			Date date = recording.date;
			
			String phoneText;
			
			// A null number becomes an empty string before the contact lookup and formatting.
			String phone = recording.phoneTo;
			if (phone == null)
			{
				phone = "";
			}
			
			// A matching address-book name wins; otherwise the number is formatted by the
			// application object.
			String name = getContactName(phone);
			if (name != null)
			{
				phoneText = name;
			} else
			{
				phoneText = AppController.singleton.formatPhoneNational(phone);
			}
			
			TextView labelDuration = (TextView)row.findViewById(R.id.duration);
			labelDuration.setText(convertSecondsToDuration(duration));
			
			ImageView imageBackground = (ImageView)row.findViewById(R.id.imageBackground);
			
			ProgressBar progressBar = (ProgressBar)row.findViewById(R.id.progressBar);
			ImageView playButton = (ImageView)row.findViewById(R.id.playButton);
			
			// The selected row hides its duration and shows a spinner while busy, else a play or
			// pause icon; the icon follows whether the player is playing at all, not which
			// recording it holds.
			if (selectedRow == position)
			{
				imageBackground.setImageResource(R.drawable.background_cell_selected);
				
				labelDuration.setVisibility(View.INVISIBLE);
				if (recording.isDownloading || recording.isDeleting)
				{
					playButton.setVisibility(View.INVISIBLE);
					progressBar.setVisibility(View.VISIBLE);
				} else 
				{
					playButton.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.INVISIBLE);
					if (recordingPlayer.isPlaying())
					{
						playButton.setImageDrawable(getResources().getDrawable(R.drawable.button_list_pause));
					} else
					{
						playButton.setImageDrawable(getResources().getDrawable(R.drawable.button_list_play));
					}
				}
				
			} else
			{
				// Unselected rows remove the play button from the layout and swap the duration
				// label for the spinner only while downloading or deleting.
				imageBackground.setImageResource(R.drawable.background_cell);
				
				playButton.setVisibility(View.GONE);
				if (recording.isDownloading || recording.isDeleting)
				{
					labelDuration.setVisibility(View.INVISIBLE);
					progressBar.setVisibility(View.VISIBLE);
				} else 
				{
					labelDuration.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.INVISIBLE);
				}
			}
			
			TextView labelPhone = (TextView)row.findViewById(R.id.phone);
			labelPhone.setText(""+phoneText);
			
			TextView labelDate = (TextView)row.findViewById(R.id.date);
			labelDate.setText(formatDate(date));
			
			return row;
		}
		
		private String formatDate(Date date)
		{
			// Two-digit month, day and year, formatted in the default locale and time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy");
			return sdf.format(date);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recordings);
		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
		
		actionBarController = new ActionBarController();
		
		// Captured for the anonymous click listeners below, which run after onCreate returns.
		final Recordings recordingsScreen = this;
		
		Button buttonShare = (Button)findViewById(R.id.buttonShare);
		buttonShare.setText(AppController.singleton.translate("button_share_recording"));
		// The font is loaded once and reused for both buttons and both time labels.
		Typeface font_black = Typeface.createFromAsset(AppController.singleton.getAssets(), "fonts/gotham_black.ttf");
		buttonShare.setTypeface(font_black);
		buttonShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				recordingsScreen.displayShare();
			}
		});
		
		Button buttonDelete = (Button)findViewById(R.id.buttonDelete);
		buttonDelete.setText(AppController.singleton.translate("button_delete"));
		buttonDelete.setTypeface(font_black);
		buttonDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				recordingsScreen.displayDelete();
			}
		});
		
		audioPlayerLayout = (TableLayout)findViewById(R.id.tableLayout);
		audioPlayerLayout.setVisibility(View.GONE);
		
		currentTime = (TextView)findViewById(R.id.currentTime);
		currentTime.setTypeface(font_black);
		remainingTime = (TextView)findViewById(R.id.remainingTime);
		remainingTime.setTypeface(font_black);
		
		seekBar = (SeekBar)findViewById(R.id.seekBar);
		// Dragging pauses playback and remembers whether it was running; release seeks and resumes
		// only in that case.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			private boolean wasPlaying;
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				recordingPlayer.seekTo(seekBar.getProgress());
				if (wasPlaying)
				{
					recordingPlayer.play();
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				wasPlaying = recordingPlayer.isPlaying();
				recordingPlayer.pause();
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress is in milliseconds, so the labels track both user drags and the updates
				// set by playbackUpdate.
				updatePlaybackLabels(progress);
			}
		});
		
		// Starts with the player bar hidden and both action buttons disabled until a row is
		// selected.
		disableAudioPlayer();
		
		recordings = ((AppController)getApplication()).recordings;
		
		listView = (PullToRefreshListView)findViewById(R.id.pull_to_refresh_listview);
		listView.setBackgroundColor(Color.rgb(233, 236, 241));
		
		listView.setOnRefreshListener(this);

		listView.setOnItemClickListener(this);
		
		emptyText = (TextView)findViewById(R.id.empty_text);
		
		// The empty-list label is hidden as soon as at least one recording exists.
		if (recordings != null && recordings.size() > 0)
		{
			emptyText.setVisibility(View.GONE);
		}
		
		// Registered here and removed in onDestroy, so broadcasts arriving while paused still
		// update the list.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverRecordingsLoaded, new IntentFilter("recordings-loaded"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverRecordingsError, new IntentFilter("recordings-error"));
		
		recordingPlayer = new RecordingPlayer(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// With nothing loaded yet, a page-1 load starts and the spinner shows; the adapter is then
		// created by the loaded receiver.
		if (recordings == null)
		{
			onRefresh();
			listView.setRefreshing();
			listView.invalidateViews();
		} else
		{
			// Otherwise a new adapter is bound over the shared list on every resume.
			recordingsAdapter = new RecordingsAdapter(this, recordings);
			listView.setAdapter(recordingsAdapter);
			
			if (recordings.size() > 0)
			{
				emptyText.setVisibility(View.GONE);
			}
		}
		
		isActive = true;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Leaving the screen pauses playback but keeps the selection and loaded file.
		if (recordingPlayer.isPlaying())
		{
			recordingPlayer.pause();
		}
		isActive = false;
	}
	
	@Override
	public void onBackPressed() {
		// Finishes this screen, then asks the application object to show the features screen.
		finish();
		AppController.singleton.displayFeaturesScreen(false);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverRecordingsLoaded);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverRecordingsError);
		
		this.finish();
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
		// The result of the superclass call is ignored; every item reports as handled.
		super.onOptionsItemSelected(item);
		actionBarController.itemSelected(item);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Taps outside the list's range, and taps on rows busy downloading or deleting, are
		// ignored.
		if (position >= 0 && position < recordings.size())
		{
			final AppController.SpoofingAPIRecording recording = recordings.get(position);
			if (!recording.isDownloading && !recording.isDeleting)
			{
				// A second tap on the selected row toggles play and pause; a tap on another row
				// selects it, clears the other backgrounds, highlights the tapped view at once and
				// starts playback.
				if (selectedRow == position)
				{
					if (recordingPlayer.isPlaying())
					{
						recordingPlayer.pause();
					} else
					{
						recordingPlayer.play();
					}
				} else
				{
					selectedRow = position;
					resetCells();
					ImageView imageBackground = (ImageView)view.findViewById(R.id.imageBackground);
					imageBackground.setImageResource(R.drawable.background_cell_selected);
					playRecording(recording);
					
					enableAudioPlayer();
				}
			}
		}
	}
	
	
	@Override
	public void onRefresh()
	{
		// Always reloads from page 1; the outcome arrives through the two broadcast receivers.
		AppController.singleton.downloadRecordingsForPage(1);
	}
	
	/**
	 * Assumes the application object has set its list before broadcasting, since size() is called
	 * on it directly.
	 */
	private BroadcastReceiver receiverRecordingsLoaded = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.v("DEBUG", "Broadcast recordings are loaded");
			recordings = ((AppController)getApplication()).recordings;
			if (recordings.size() > 0)
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						emptyText.setVisibility(View.GONE);
					}
				});
			}
			
			// An existing adapter is refilled in place; otherwise one is created and bound on the
			// UI thread.
			if (recordingsAdapter != null)
			{
				recordingsAdapter.clear();
				for (AppController.SpoofingAPIRecording recording : recordings)
				{
					recordingsAdapter.add(recording);
				}
				
				recordingsAdapter.notifyDataSetChanged();
				
				listView.onRefreshComplete();
			} else
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						recordingsAdapter = new RecordingsAdapter(Recordings.this, recordings);
						listView.setAdapter(recordingsAdapter);
						listView.onRefreshComplete();
					}
				});
			}
		}
	};
	
	private BroadcastReceiver receiverRecordingsError = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A failed load only ends the refresh spinner; the list is left as it was.
			listView.onRefreshComplete();
		}
	};
	
	public void playRecording(final AppController.SpoofingAPIRecording recording)
	{
		// Passing the recording already loaded only toggles play and pause.
		if (playingRecording == recording)
		{
			if (recordingPlayer.isPlaying())
			{
				recordingPlayer.pause();
			} else if (!recordingPlayer.isPlaying())
			{
				recordingPlayer.play();
			}
			return;
		}
		
		currentTime.setText(convertSecondsToDuration(0));
		
		remainingTime.setText("-" + convertSecondsToDuration(recording.duration));
		
		File outputDir = getCacheDir();
		String url = recording.url;
		// The cache file name is the URL's last path segment, e.g. "x/y/rec1.mp3" gives
		// "rec1.mp3"; a URL with no slash is used whole.
		String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
		
		final File cacheFile = new File(outputDir, fileName);
		
		// A cached file that fails to play is deleted and the call repeats once through the
		// download branch; if the delete fails, nothing retries.
		if (cacheFile.exists())
		{
			Log.d("Recordings", "File already exists in cache, playing...");
			try
			{
				recordingPlayer.playFile(cacheFile);
				
				playingRecording = recording;
			} catch (IOException e)
			{
				e.printStackTrace();
				playingRecording = null;
				//Something went wrong, delete the file and try again
				
				if (cacheFile.delete())
				{
					playRecording(recording);
				}
			}
		} else
		{
			// Set before the download starts so the completion handler can tell whether the user
			// has since picked another recording.
			if (recordingPlayer.isPlaying())
			{
				recordingPlayer.pause();
			}
			
			playingRecording = recording;
			
			recording.isDownloading = true;
			recordingsAdapter.notifyDataSetChanged();
			
			DownloadFile cacheDownload = new DownloadFile(cacheFile, recording.url,
			new DownloadFileHandler() {
				@Override
				public void onFileDownloaded(final File outputFile, String url) {
					runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							Log.d("DOWNLOAD", "Download complete.");
							recording.isDownloading = false;
							
							// The finished file plays only if this recording is still the current
							// one; the row spinner clears either way.
							if (playingRecording == recording)
							{
								try {
									recordingPlayer.playFile(outputFile);
								} catch (IOException e)
								{
									e.printStackTrace();
									// A file that cannot be played is not kept in the cache.
									outputFile.delete();
								}
							}
							
							recordingsAdapter.notifyDataSetChanged();
						}
					});
				}
				// Download progress is not shown.
				@Override
				public void onFileProgressUpdate(int progress) {
				}
				@Override
				public void onError(String message) {
					runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							// The partial file is dropped and the row unselected, so a tap downloads again.
							recording.isDownloading = false;
							cacheFile.delete();
							// Selection and player are reset only if the failed recording is still
							// the current one.
							if (playingRecording == recording)
							{
								playingRecording = null;
								selectedRow = -1;
								disableAudioPlayer();
							}
							recordingsAdapter.notifyDataSetChanged();
						}
					});
				}
			});
			cacheDownload.execute();
		}
	}
	
	private void resetCells()
	{
		int childCount = listView.getChildCount();
		Log.v("DEBUG", "Child count = " + childCount);
		// Starts at child 1, so child 0 keeps its background; invalidateViews then redraws every
		// row from selectedRow.
		for (int i = 1; i < childCount; i++)
		{
			ImageView imageBackground = (ImageView)listView.getChildAt(i).findViewById(R.id.imageBackground);
			imageBackground.setImageResource(R.drawable.background_cell);
			
		}
		
		listView.invalidateViews();
	}
	
	private void displayShare()
	{
		shareAudio((View) null);
	}
	
	public void shareAudio(View v)
	{	
		// No dialog appears unless a recording is loaded and has a nonzero duration; the size
		// comes from its cache file, which reads as 0 if absent.
		if (playingRecording != null && playingRecording.duration != 0)
		{
			File cacheFile = getCacheFileForRecording(playingRecording);
			long fileSize = cacheFile.length();
			//Display Popup
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			
			//Show two decimals for files under 0.1 MB, one otherwise
			String decimalFormat = "0.#";
			// Example: 52,428 bytes is about 0.0499 MB, below 0.1, so "0.##" gives "0.05";
			// 2,621,440 bytes is 2.5 MB and "0.#" gives "2.5".
			if (((float)fileSize / 1024.0f / 1024.0f) < 0.1f)
			{
				decimalFormat = "0.##";
			}
			
			String fileSizeStr = "" + new DecimalFormat(decimalFormat).format((float)fileSize / 1024.0f / 1024.0f);

			alertDialogBuilder.setTitle(AppController.singleton.translate("popup_title_share_recording", fileSizeStr));
			alertDialogBuilder.setCancelable(true)
						.setNegativeButton(AppController.singleton.translate("popup_button_web_link"),new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int id) {
								dialog.cancel();
								shareLink(playingRecording);
							}
						}).setPositiveButton(AppController.singleton.translate("popup_button_audio_file"),
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int id) {
								dialog.cancel();
								shareAudio(playingRecording);
							}
						}
						);
		 
				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();
		 
				// show it
				alertDialog.show();
		}
	}
	
	/**
	 * Copies the cached audio to one fixed file in external storage, replacing any earlier share,
	 * then offers it through a send chooser; an I/O error is logged and nothing is shared.
	 */
	private void shareAudio(AppController.SpoofingAPIRecording recording)
	{
		File f;
		FileOutputStream out = null;
		FileInputStream in = null;
		String path;
		String fileName;
		
		try
		{
			path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SpoofCard/";
			fileName = "spoofcard.mp3";
			String fullPathName = path + fileName;
			
			new File(path).mkdir();
			
			f = new File(fullPathName);
			// Creating the file has no effect if it exists; the output stream then truncates it.
			f.createNewFile();
			
			out = new FileOutputStream(f);
			in = new FileInputStream(getCacheFileForRecording(recording));
			
			copy(in, out);
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
	        shareIntent.setType("audio/mp3");
	        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fullPathName));
	        startActivity(Intent.createChooser(shareIntent, AppController.singleton.translate("popup_title_share_recording")));
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		} finally
		{
			// copy closes both on success; this closes what a failure left open.
			try
			{
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e)
			{}
		}
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns 0 or -1, then closes both streams, so callers
	 * must not use them afterwards.
	 */
	public void copy(FileInputStream input, FileOutputStream output) throws IOException
	{
	    byte[] buf = new byte[1024];
	    int len;
	    while ((len=input.read(buf)) > 0) {
	        output.write(buf, 0, len);
	    }
	    
	    input.close();
	    output.close();
	}
	
	private void shareLink(AppController.SpoofingAPIRecording recording)
	{
		// The web link is shortened through the API before the text share is offered; a failure
		// shows an error popup on the UI thread.
		AppController.singleton.spoofingAPI.shortenURL(recording.url, new SpoofingAPI.SpoofingAPIURLRequestHandler() {
			@Override
			public void onLoaded(String url) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
		        shareIntent.setType("text/plain");
		        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
		        shareIntent.putExtra(Intent.EXTRA_TEXT, AppController.singleton.translate("share_recording_message_email", "SpoofCard", url));
		        shareIntent.putExtra(Intent.EXTRA_SUBJECT, AppController.singleton.translate("share_recording_subject", "SpoofCard"));
		        startActivity(Intent.createChooser(shareIntent, AppController.singleton.translate("popup_title_share_recording")));
			}

			@Override
			public void onError() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AppController.singleton.popupMessage(Recordings.this, AppController.singleton.translate("error_title_share_recording_failed"), 
								null,
								AppController.singleton.translate("button_dismiss"));
					}
				});
			}
		});
	}
	
	private void displayDelete()
	{
		// Item 0 deletes; item 1 only dismisses, since the switch has no case for it.
		final CharSequence[] items = {AppController.singleton.translate("popup_button_delete_recording"),
										AppController.singleton.translate("popup_button_cancel")};
		final Recordings recordingsScreen = this;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				switch (item) {
					case 0:
						// The cells reset and the player stops and hides before the delete begins.
						recordingsScreen.resetCells();
						recordingsScreen.disableAudioPlayer();
						// Deletes the loaded recording, which may differ from the highlighted row.
						recordingsScreen.deleteRecording(playingRecording);
						break;
				}
			}
		});
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
			
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void deleteRecording(final AppController.SpoofingAPIRecording recording)
	{
		// Marks the row busy and clears the selection; the cached copy is removed before the
		// server call, so it is gone even if the server delete fails.
		recording.isDeleting = true;
		selectedRow = -1;
		
		File cacheFile = getCacheFileForRecording(recording);
		if (cacheFile.exists())
		{
			cacheFile.delete();
		}
		
		AppController.singleton.spoofingAPI.deleteCallWithSID(recording.call_sid).connect(new SpoofingAPIRequestHandler() {
			@Override
			public void onLoaded(final JSONObject response, int code) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						recording.isDeleting = false;
						// The recording leaves the shared list and the adapter only after the
						// server confirms.
						recordings.remove(recording);
						
						recordingsAdapter.remove(recording);
						recordingsAdapter.notifyDataSetChanged();
					}
				});
			}
			
			@Override
			public void onError(final SpoofingAPIError error, int code) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The error popup and the clearing of the busy flag happen only while the
						// screen is in the foreground.
						if (isActive)
						{
							AppController.singleton.popupMessage(Recordings.this, error.getMessage(), "Internal Error", AppController.singleton.translate("button_dismiss"));
							recording.isDeleting = false;
							listView.invalidateViews();
						}
					}
				});
			}
		});
	}
	
	private void disableAudioPlayer()
	{
		// Playback stops only if running; the bar then hides and both action buttons are disabled
		// with their grey background.
		if (recordingPlayer != null && recordingPlayer.isPlaying())
		{
			recordingPlayer.stop();
		}
		
		audioPlayerLayout.setVisibility(View.GONE);
		
		Button buttonShare = (Button)findViewById(R.id.buttonShare);
		buttonShare.setEnabled(false);
		buttonShare.setBackgroundResource(R.drawable.button_disabled);
		
		Button buttonDelete = (Button)findViewById(R.id.buttonDelete);
		buttonDelete.setEnabled(false);
		buttonDelete.setBackgroundResource(R.drawable.button_disabled);
	}
	
	private void enableAudioPlayer()
	{
		// Shows the player bar and re-enables Share and Delete with their active backgrounds.
		audioPlayerLayout.setVisibility(View.VISIBLE);
		
		Button buttonShare = (Button)findViewById(R.id.buttonShare);
		buttonShare.setEnabled(true);
		buttonShare.setBackgroundResource(R.drawable.button_action);
		
		Button buttonDelete = (Button)findViewById(R.id.buttonDelete);
		buttonDelete.setEnabled(true);
		buttonDelete.setBackgroundResource(R.drawable.button_alert);
	}
	
	/**
	 * Hours are folded back into minutes and only seconds are padded: 3725 s gives seconds 5,
	 * minutes 2, hours 1, so minutes 62 and "62:05".
	 */
	private String convertSecondsToDuration(int duration)
	{
		int milli = duration * 1000;
		
		int seconds = (milli / 1000)%60;
		int minutes = (milli / (1000 * 60)) % 60;
		int hours   = (milli / (1000 * 60 * 60)) % 24;
		
		minutes += (hours * 60);
		
		String valSeconds = seconds + "";
		if (seconds < 10)
		{
			valSeconds = "0" + seconds;
		}
		
		String valMinutes = minutes + "";
		
		return valMinutes + ":" + valSeconds;
	}

	@Override
	public void playbackBegan() {
		listView.invalidateViews();
	}

	@Override
	public void playbackPaused() {
		// On reaching the end the player rewinds to 0 and refreshes the seek bar and labels; rows
		// redraw so play and pause icons change.
		if (recordingPlayer.isFinished())
		{
			recordingPlayer.seekTo(0);
			playbackUpdate();
		}
		
		listView.invalidateViews();
	}

	@Override
	public void playbackUpdate() {
		final Recordings recordingsScreen = this;
		
		// Posted with runOnUiThread, so it can be called from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				recordingsScreen.seekBar.setMax(recordingPlayer.getAudioDuration());
				recordingsScreen.seekBar.setProgress(recordingPlayer.getCurrentPosition());
				recordingsScreen.updatePlaybackLabels(recordingPlayer.getCurrentPosition());
			}
		});
	}

	public void updatePlaybackLabels(int progress)
	{
		// Milliseconds round to the nearest second: 61,500 ms shows "1:02", and with a 90,000 ms
		// file the remaining 28,500 ms shows "-0:29".
		currentTime.setText(convertSecondsToDuration((int)(progress / 1000.0f + 0.5f)));
		remainingTime.setText("-" + convertSecondsToDuration((int)((recordingPlayer.getAudioDuration() - progress) / 1000.0f + 0.5f)));
	}
	
	/**
	 * Uses the same last-segment naming as playRecording, so share and delete find the downloaded
	 * file.
	 */
	public File getCacheFileForRecording(AppController.SpoofingAPIRecording recording)
	{
		File outputDir = getCacheDir();
		String url = recording.url;
		String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
		return new File(outputDir, fileName);
	}
	
	public String getContactName(final String phoneNumber)
	{
	    // Looks the number up through the contacts phone-lookup filter and returns the first
	    // match's display name, or null for no match or no cursor.
	    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

	    String[] projection = new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME};

	    String contactName = null;
	    ContentResolver cr = getContentResolver();
	    Cursor cursor = cr.query(uri, projection, null, null, null);

	    if (cursor != null)
	    {
	        if (cursor.getCount() > 0)
	        {
	             cursor.moveToNext();
	             contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	        }
	        if(cursor != null && !cursor.isClosed())
	        {
	            cursor.close();
	        }
	    }

	    return contactName;
	}
}
