/*
 * Shows one phone number in a text-box style layout whose placeholder, number and contact-name
 * labels overlap, with setPhoneNumber choosing which are visible and how tall the number label is.
 * That choice depends on whether the number is empty and whether the contacts provider has a name
 * for it. After setPhoneNumber, exactly one right-edge button shows: the contacts button while
 * empty, the clear button otherwise. The contacts button registers a one-shot local broadcast
 * receiver before opening the picker; the receiver unregisters itself, fills in the chosen number
 * and rebroadcasts. A touch released after a press reaches the PhoneBoxHandler.
 */
package com.torteren.gangster.widgets;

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
import android.provider.BaseColumns;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torteren.gangster.AppController;
import com.torteren.gangster.R;
import com.ixlevio.widgets.AutoResizeTextView;

import java.util.Timer;
import java.util.TimerTask;

/** Text box for a phone number, showing the matching contact name when one is found
 */
public class PhoneBox extends RelativeLayout {

	/**
	 * Set on ACTION_DOWN only while enabled and cleared on ACTION_UP, so a release counts only
	 * when the press also began while enabled.
	 */
	private boolean isTouching = false;
	private Timer touchTimer;
	/**
	 * Lets the anonymous listeners reach this view, since inside them `this` is the listener.
	 */
	private final PhoneBox self = this;
	/**
	 * May be null; onTouchEvent checks before calling it.
	 */
	protected PhoneBoxHandler handler;
	
	private AutoResizeTextView textContactName;
	private AutoResizeTextView textPlaceholder;
	private AutoResizeTextView textPhoneNumber;
	private ImageButton buttonClear;
	private ImageButton buttonContacts;
	/**
	 * Kept for the content resolver in the contact lookup and for the dialog builder.
	 */
	private Context context;
	/**
	 * Raw number as last given, never null; empty means no number. The shown text may be a
	 * formatted copy, while getters read this value.
	 */
	private String phoneNumber = "";
	/**
	 * Size given at construction; later label sizes are recomputed from these, not from the
	 * current layout.
	 */
	private int widgetWidth;
	private int widgetHeight;
	
	/**
	 * Public flag that is also written by setEnabled; it gates both buttons and the touch
	 * callback.
	 */
	public boolean isEnabled = true;
	
	/** Construct a new label (resolution independent)
	 * @param context		Context
	 * @param width			Desired label width
	 * @param height		Desired label height
	 *
	 * @see RelativeLayout
	
	*/
	public PhoneBox(Context context, int width, int height) {
		super(context);
		this.context = context;
		// Child sizes are fractions of these values; with height 100 the placeholder max text is
		// 30, the number's 45, the name label 40 tall with max text 25, and the contacts button 90
		// square.
		this.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		this.setBackgroundResource(R.drawable.background_textbox);
		widgetWidth = width;
		widgetHeight = height;
		
		// Textfield
		RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(width, height);
		tlp.addRule(ALIGN_PARENT_LEFT);
		// Placeholder and number labels get equal full-size, left-aligned params, so they overlap;
		// setPhoneNumber makes only one of them visible.
		textPlaceholder = new AutoResizeTextView(context);
		textPlaceholder.setLayoutParams(tlp);
		textPlaceholder.setTypeface(Typeface.DEFAULT_BOLD);
		textPlaceholder.setGravity(Gravity.CENTER_VERTICAL);
		textPlaceholder.setMaxLines(1);
		textPlaceholder.setTextColor(Color.rgb(136, 154, 183));
		textPlaceholder.setMaxTextSize((int)(height * 0.30));
		this.addView(textPlaceholder);
		
		// Textfield
		tlp = new RelativeLayout.LayoutParams(width, height);
		tlp.addRule(ALIGN_PARENT_LEFT);
		textPhoneNumber = new AutoResizeTextView(context);
		textPhoneNumber.setLayoutParams(tlp);
		textPhoneNumber.setTypeface(Typeface.DEFAULT_BOLD);
		textPhoneNumber.setGravity(Gravity.CENTER_VERTICAL);
		textPhoneNumber.setMaxLines(1);
		textPhoneNumber.setTextColor(Color.rgb(92, 120, 163));
		textPhoneNumber.setMaxTextSize((int)(height * 0.45));
		textPhoneNumber.setId(1001);
		this.addView(textPhoneNumber);

		// Name
		RelativeLayout.LayoutParams lpName = new RelativeLayout.LayoutParams(width, (int)(height * 0.4));
		lpName.addRule(ALIGN_PARENT_LEFT);
		lpName.addRule(ALIGN_PARENT_BOTTOM);
		textContactName = new AutoResizeTextView(context);
		textContactName.setLayoutParams(lpName);
		textContactName.setTypeface(Typeface.DEFAULT_BOLD);
		textContactName.setGravity(Gravity.CENTER_VERTICAL);
		textContactName.setMaxLines(1);
		textContactName.setTextColor(Color.rgb(92, 120, 163));
		textContactName.setMaxTextSize((int)(height * 0.25));
		this.addView(textContactName);
		
		// Contacts button
		RelativeLayout.LayoutParams btnContactsParams = new  RelativeLayout.LayoutParams((int)(height * 0.9), (int)(height * 0.9));
		// A right margin of 1 dp, converted to pixels with the display density.
		btnContactsParams.setMargins(0, 0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()), 0);
		btnContactsParams.addRule(ALIGN_PARENT_RIGHT);
		buttonContacts = new ImageButton(context);
		buttonContacts.setBackgroundResource(R.drawable.button_contacts);
		buttonContacts.setScaleType(ImageView.ScaleType.FIT_START);
		buttonContacts.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(self.isEnabled) {
					// Registered on each click rather than once, so only the box whose button was
					// pressed gets the picked number; the receiver removes itself on its first
					// delivery.
					LocalBroadcastManager.getInstance(self.getContext()).registerReceiver(receiverContactSelected,new IntentFilter("contacts-picker-selected-phone-number"));
					AppController.singleton.displayContactsPicker();
				}
			}
		});
		this.addView(buttonContacts, btnContactsParams);
		
		// Clear button
		RelativeLayout.LayoutParams btnClearParams = new  RelativeLayout.LayoutParams((int)(height * 0.4), (int)(height * 0.4));
		// 12 dp right margin and vertical centring keep the smaller clear button inside the box
		// edge.
		btnClearParams.setMargins(0, 0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()), 0);
		btnClearParams.addRule(ALIGN_PARENT_RIGHT);
		btnClearParams.addRule(CENTER_VERTICAL);
		buttonClear = new ImageButton(context);
		buttonClear.setBackgroundResource(R.drawable.button_textfield_close);
		buttonClear.setScaleType(ImageView.ScaleType.FIT_START);
		buttonClear.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(self.isEnabled) {
					// Clearing goes through setPhoneNumber so visibility and buttons reset before
					// listeners hear "phonebox_clear_pressed".
					self.setPhoneNumber("", false);
					LocalBroadcastManager.getInstance(self.getContext()).sendBroadcast(new Intent("phonebox_clear_pressed"));
				}
			}
		});
		this.addView(buttonClear, btnClearParams);
		
		// Starts with clear hidden and the contacts button visible; resizeLabels applies the
		// initial label widths.
		displayClearButton(false);
		resizeLabels();
	}
	
	
	/** Called when the label is touched. Capture the event for further use.
	 * @param event		Motion event
	 * @return 			Whether or not to forward the event to the parent
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns true in every case so the view keeps receiving the gesture after ACTION_DOWN;
		// otherwise the ACTION_UP would not arrive here.
		if (event.getAction() == MotionEvent.ACTION_UP) {	// Release touch
			if (isEnabled && isTouching) {
				isTouching = false;
				this.startTouchTimer(false);
				this.playSoundEffect(SoundEffectConstants.CLICK);
				if (handler != null) handler.onSelected(this);
			}
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {	// Start touch
			if (isEnabled) isTouching = true;
		}
		return true;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		this.isEnabled = enabled;
	}
	
	public void displayContactsButton(boolean display) {
		// INVISIBLE rather than GONE keeps the button's space in the layout.
		if (display) this.buttonContacts.setVisibility(View.VISIBLE);
		else this.buttonContacts.setVisibility(View.INVISIBLE);
		resizeLabels();
	}
	
	public void displayClearButton(boolean display) {
		if (display) this.buttonClear.setVisibility(View.VISIBLE);
		else this.buttonClear.setVisibility(View.INVISIBLE);
		resizeLabels();
	}
	
	/** Set the PhoneBox handler subclass
	 * @param newHandler
	 */
	public void setHandler(PhoneBoxHandler newHandler) {
		handler = newHandler;
	}
	
	public void setPlaceholderText(String text) {
		this.textPlaceholder.setText(text);
	}
	
	public void setPhoneNumber(String _phoneNumber, boolean shouldFormat) {
		// Null is stored as empty. With shouldFormat, only the shown text is national-formatted;
		// the stored value stays raw.
		if (_phoneNumber == null) this.phoneNumber = "";
		else this.phoneNumber = _phoneNumber;
		
		// Phone number text
		if (shouldFormat) {
			String newPhone = AppController.singleton.formatPhoneNational(_phoneNumber);		
			this.textPhoneNumber.setText(newPhone);
		} else {
			this.textPhoneNumber.setText(this.phoneNumber);
		}
		
		// Update contact name
		if (this.phoneNumber.length() == 0) {
			this.textPhoneNumber.setVisibility(View.INVISIBLE);
			this.textContactName.setVisibility(View.INVISIBLE);
			this.textPlaceholder.setVisibility(View.VISIBLE);
			this.displayClearButton(false);
			this.displayContactsButton(true);
		} else {
			textPhoneNumber.setVisibility(View.VISIBLE);
			this.textPlaceholder.setVisibility(View.INVISIBLE);
			// Queries the contacts provider on the calling thread on every non-empty call.
			String contactName = getContactDisplayNameByNumber(_phoneNumber);
			
			// Adjust name vs phone text visibility
			if (contactName != null) {
				this.textContactName.setVisibility(View.VISIBLE);
				this.textContactName.setText(contactName);
				
				// With height 100: a name found gives a 40-tall number label with max text 35
				// above the name; no name gives a 100-tall label with max text 45.
				RelativeLayout.LayoutParams tlp = (RelativeLayout.LayoutParams)textPhoneNumber.getLayoutParams();
				tlp.height = (int)(widgetHeight * 0.4);
				textPhoneNumber.setMaxTextSize((int)(widgetHeight * 0.35));
				textPhoneNumber.setLayoutParams(tlp);
			} else {
				this.textContactName.setVisibility(View.INVISIBLE);
				
				RelativeLayout.LayoutParams tlp = (RelativeLayout.LayoutParams)textPhoneNumber.getLayoutParams();
				tlp.height = widgetHeight;
				textPhoneNumber.setMaxTextSize((int)(widgetHeight * 0.45));
				textPhoneNumber.setLayoutParams(tlp);
			}
			
			this.displayClearButton(true);
			this.displayContactsButton(false);
		}
	}
	
	/**
	 * Returns the display name of the first matching contact, or null when the cursor is null or
	 * empty; the cursor is closed in every case by the finally block.
	 */
	public String getContactDisplayNameByNumber(String number) {
	    Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
	    String name = null;

	    ContentResolver contentResolver = context.getContentResolver();
	    Cursor contactLookup = contentResolver.query(uri, new String[] {BaseColumns._ID, PhoneLookup.DISPLAY_NAME}, null, null, null);

	    try {
	        if (contactLookup != null && contactLookup.getCount() > 0) {
	            // The count check guarantees this move lands on the first row.
	            contactLookup.moveToNext();
	            name = contactLookup.getString(contactLookup.getColumnIndex(PhoneLookup.DISPLAY_NAME));
	        }
	    } finally {
	        if (contactLookup != null) {
	            contactLookup.close();
	        }
	    }

	    return name;
	}
	
	private BroadcastReceiver receiverContactSelected = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unregistering first means a later picker result reaches this box only after its
			// button is pressed again.
			LocalBroadcastManager.getInstance(self.getContext()).unregisterReceiver(receiverContactSelected);
					
			Bundle intentExtras = intent.getExtras();
			// Reads the "phone" extra and shows it national-formatted.
			String phone = intentExtras.getString("phone");
			self.setPhoneNumber(phone, true);

			// Sent after the box is updated, so listeners see the new number.
			LocalBroadcastManager.getInstance(self.getContext()).sendBroadcast(new Intent("phonebox_contact_selected"));
		}
	};
	
	private void startTouchTimer(boolean start) {
		if (start) {
			// Start timer
			if (touchTimer == null) {
				touchTimer = new Timer();
			} else {
				touchTimer.cancel();
				touchTimer = new Timer();
			}
			touchTimer.schedule(new TimerTask(){
				@Override
				public void run() {
					onLongTouch();
				}
			}, 300, 2000);
		} else {
			// Stop timer
			if (touchTimer != null) {
				// A cancelled Timer cannot schedule again, so it is dropped and a new one is built
				// on the next start.
				touchTimer.cancel();
				touchTimer.purge();
				touchTimer = null;
			}
		}
	}
	
	private void onLongTouch() {
	}
	
	private void setHighlited(boolean highlited) {
		// Used by the copy/paste dialog to drop the highlight when it closes.
		if (highlited) {
			this.setBackgroundResource(R.drawable.background_textbox_highlited);
		} else {
			this.setBackgroundResource(R.drawable.background_textbox);
		}
	}
	
	public String getPhoneNumber() {
		return this.phoneNumber;
	}
	
	public String getPhoneNumberE164() {
		// Formats the stored raw number, not the shown text.
		return AppController.singleton.formatPhoneE164(this.phoneNumber);
	}

	/******************************************************
	 * Copy / paste
	 ******************************************************/
	
	private void displayCopyPaste() {
		// Item order must match the switch cases below: index 0 is cut, 1 copy, 2 paste.
		final CharSequence[] items = {
				AppController.singleton.translate("cut"),
				AppController.singleton.translate("copy"),
				AppController.singleton.translate("paste"),
		};
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setItems(items, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	    		// Both selecting an item and cancelling remove the highlight.
	    		dialog.dismiss();
	    		self.setHighlited(false);
	    		
	            switch (item) {
	            case 0: cut(); break;
	            case 1: copy(); break;
	            case 2: paste(); break;
	            }
	        }
	    });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        	@Override
            public void onCancel(DialogInterface dialog) {
        		dialog.dismiss();
        		self.setHighlited(false);
            }
        });
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	private void cut() {
		Log.v("DEBUG", "Cut");
	}
	
	private void copy() {
		Log.v("DEBUG", "Copy");
	}
	
	private void paste() {
		Log.v("DEBUG", "Paste");
	}
	
	public void displayPanel(boolean animate) {
		
	}
	
	/**
	 * Placeholder and number widths become 80% of the widget width, e.g. 500 gives 400, leaving
	 * the right edge for the buttons; the name label keeps its full width.
	 */
	private void resizeLabels() {
		boolean fullWidth = false;
		RelativeLayout.LayoutParams ph = (RelativeLayout.LayoutParams)textPlaceholder.getLayoutParams();
		RelativeLayout.LayoutParams ln = (RelativeLayout.LayoutParams)textPhoneNumber.getLayoutParams();
		if (fullWidth) {
			ph.width = widgetWidth;
			ln.width = widgetWidth;
		} else {
			ph.width = (int)(widgetWidth * 0.8);
			ln.width = (int)(widgetWidth * 0.8);
		}
		
		textPlaceholder.setLayoutParams(ph);
		textPhoneNumber.setLayoutParams(ln);
	}

}
