package com.torteren.gangster.products;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixlevio.spoofingapi.SpoofingAPIError;
import com.ixlevio.spoofingapi.SpoofingAPIRequest;
import com.ixlevio.spoofingapi.SpoofingAPIRequestHandler;
import com.torteren.gangster.AppController;
import com.torteren.gangster.Constants;
import com.torteren.gangster.R;
import com.torteren.gangster.datatypes.Call;
import com.torteren.gangster.widgets.ActionButton;
import com.torteren.gangster.widgets.ActionButtonHandler;
import com.torteren.gangster.widgets.AudioScroller;
import com.torteren.gangster.widgets.AudioScrollerItem;
import com.torteren.gangster.widgets.Keypad;
import com.torteren.gangster.widgets.KeypadButton;
import com.torteren.gangster.widgets.KeypadHandler;
import com.torteren.gangster.widgets.PhoneBox;
import com.torteren.gangster.widgets.PhoneBoxHandler;

import org.json.JSONObject;

public class Product extends RelativeLayout{
  
  public Product(Context pContext, int width, int height){
    super(pContext);
    // Width and height are layout parameter values, so MATCH_PARENT and WRAP_CONTENT also work.
    RelativeLayout.LayoutParams lpThis = new RelativeLayout.LayoutParams(width,height);
    setLayoutParams(lpThis);
    createViews(width, height);
  }

	public interface ProductPanelHandler {
		void phoneNumberChanged();
	}

	protected AudioScroller audioScroller;
	private PhoneBox phoneBoxTo;
	private PhoneBox phoneBoxFrom;
	private PhoneBox selectedPhoneBox;
	private ActionButton buttonCall;
	private SpoofingAPIRequest requestCall;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private ProductPanelHandler handler;

	/**
	 * The number to call, the caller ID, the audio items, the keypad typing into the selected box
	 * and the call button, stacked from the top as fractions of the product size.
	 */
	private void createViews(int width, int height) {
		Context context = getContext();
		int boxWidth = (int) (width * 0.90d);
		int boxHeight = (int) (height * 0.10d);

		phoneBoxTo = new PhoneBox(context, boxWidth, boxHeight);
		phoneBoxTo.setPlaceholderText(AppController.singleton.translate("placeholder_phone_to"));
		addChild(phoneBoxTo, (int) (height * 0.02d));
		phoneBoxFrom = new PhoneBox(context, boxWidth, boxHeight);
		phoneBoxFrom.setPlaceholderText(AppController.singleton.translate("placeholder_phone_from"));
		addChild(phoneBoxFrom, (int) (height * 0.13d));
		selectedPhoneBox = phoneBoxTo;
		PhoneBoxHandler boxHandler = new PhoneBoxHandler() {
			public void onSelected(PhoneBox phoneboxSource) {
				selectedPhoneBox = phoneboxSource;
			}
		};
		phoneBoxTo.setHandler(boxHandler);
		phoneBoxFrom.setHandler(boxHandler);

		audioScroller = new AudioScroller(context, boxWidth, (int) (height * 0.19d));
		addChild(audioScroller, (int) (height * 0.24d));

		Keypad keypad = new Keypad(context, boxWidth, (int) (height * 0.40d));
		keypad.setHandler(new KeypadHandler() {
			public void onClick(final KeypadButton.ButtonType buttonType) {
				// Every key, pressed or repeating, is handled on the main looper after its touch.
				mainHandler.post(new Runnable() {
					public void run() {
						processKeypadButtonClick(buttonType);
					}
				});
			}
		});
		addChild(keypad, (int) (height * 0.45d));

		buttonCall = new ActionButton(context, boxWidth, (int) (height * 0.11d));
		buttonCall.setText(AppController.singleton.translate("panel_spoof_call_button"));
		buttonCall.setIcon(R.drawable.icon_call);
		buttonCall.setEnabled(false);
		buttonCall.setHandler(new ActionButtonHandler() {
			public void onClick() {
				onCallButtonClick();
			}
		});
		addChild(buttonCall, (int) (height * 0.87d));

		// A contact pick or the clear button changes a box without the keypad.
		LocalBroadcastManager.getInstance(context).registerReceiver(receiverPhoneBoxChanged, new IntentFilter("phonebox_contact_selected"));
		LocalBroadcastManager.getInstance(context).registerReceiver(receiverPhoneBoxChanged, new IntentFilter("phonebox_clear_pressed"));
	}

	private void addChild(View child, int top) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(child.getLayoutParams());
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.setMargins(0, top, 0, 0);
		addView(child, lp);
	}

	/**
	 * The same typing rules as Login: "+" only first, delete drops the last character, digits are
	 * appended. A change of the number to call is reported through phoneNumberChanged.
	 */
	private void processKeypadButtonClick(KeypadButton.ButtonType buttonType) {
		String phoneNumber = selectedPhoneBox.getPhoneNumber();
		if (buttonType == KeypadButton.ButtonType.PLUS) {
			if (phoneNumber.length() == 0)
				phoneNumber = "+";
		} else if (buttonType == KeypadButton.ButtonType.DELETE) {
			if (phoneNumber.length() > 0)
				phoneNumber = phoneNumber.substring(0, phoneNumber.length() - 1);
		} else {
			// The button types from ZERO to NINE are declared in digit order.
			phoneNumber += (buttonType.ordinal() - KeypadButton.ButtonType.ZERO.ordinal());
		}

		selectedPhoneBox.setPhoneNumber(phoneNumber, true);
		updateCallButton();
		if (selectedPhoneBox == phoneBoxTo)
			phoneNumberChanged();
	}

	private BroadcastReceiver receiverPhoneBoxChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateCallButton();
		}
	};

	private void updateCallButton() {
		buttonCall.setEnabled(requestCall == null && phoneBoxTo.getPhoneNumber().length() > 0);
	}

	public void setHandler(ProductPanelHandler handler) {
		this.handler = handler;
	}

	/**
	 * Called after each keypad change of the number to call; passed on to the handler.
	 */
	private void phoneNumberChanged() {
		if (handler != null)
			handler.phoneNumberChanged();
	}

	public String getPhoneTo() {
		return phoneBoxTo.getPhoneNumberE164();
	}

	/**
	 * Without an access token a demo account is created first, and the call is placed once it is
	 * done.
	 */
	private void onCallButtonClick() {
		buttonCall.setLoading(true);
		if (AppController.singleton.accountManager.getAccessToken().length() == 0) {
			LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiverCreateAccount, new IntentFilter("create_account_done"));
			LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiverCreateAccount, new IntentFilter("create_account_error"));
			AppController.singleton.createDemoAccount();
		} else {
			placeCall();
		}
	}

	private BroadcastReceiver receiverCreateAccount = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(receiverCreateAccount);
			if (AppController.singleton.accountManager.getAccessToken().length() > 0) {
				placeCall();
			} else {
				buttonCall.setLoading(false);
				popupError(AppController.singleton.translate("error_message_create_account", Constants.APP_NAME));
			}
		}
	};

	/**
	 * Creates the call with the selected item's plugins, stores its SID and dials the access
	 * number. The API answers on its own thread, so the reply is handled on the main looper.
	 */
	private void placeCall() {
		String source = phoneBoxFrom.getPhoneNumberE164();
		AudioScrollerItem item = audioScroller.getSelectedItem();
		Call call = new Call();
		call.setDestinationAddress(getPhoneTo());
		call.setSourceAddress(source);
		call.inheritSourceAddress = (source.length() == 0);
		call.setEventType(AppController.singleton.accountManager.isDemoAccount() ? "free-outbound-call" : "outbound-call");
		call.setCallPlugins((item == null) ? null : item.getPlugins());

		requestCall = AppController.singleton.spoofingAPI.createCall(call);
		requestCall.connect(new SpoofingAPIRequestHandler() {
			@Override
			public void onLoaded(final JSONObject response, int httpCode) {
				mainHandler.post(new Runnable() {
					public void run() {
						processCreateCall(response, null);
					}
				});
			}

			@Override
			public void onError(final SpoofingAPIError error, int httpCode) {
				mainHandler.post(new Runnable() {
					public void run() {
						processCreateCall(null, error);
					}
				});
			}
		});
	}

	private void processCreateCall(JSONObject response, SpoofingAPIError error) {
		// A request cancelled by shutdown is dropped.
		if (requestCall == null)
			return;
		requestCall = null;
		buttonCall.setLoading(false);

		String sid;
		try {
			sid = response.getJSONObject("resources").getJSONObject("call").getString("sid");
		} catch (Exception e) {
			sid = "";
		}
		if (sid.length() == 0) {
			String message = (error == null) ? null : error.getMessage();
			if (message == null)
				message = AppController.singleton.translate("error_message_unknown_response", Constants.APP_NAME);
			popupError(message);
			return;
		}

		AppController.singleton.accountManager.setQueuedCallSID(sid);
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + AppController.singleton.getAccessNumberDialString()));
		getContext().startActivity(intent);
	}

	private void popupError(String message) {
		AppController.singleton.popupMessage(getContext(), message, AppController.singleton.translate("error_title_request_failed"), AppController.singleton.translate("button_dismiss"));
	}

	/**
	 * Stops the preview of the selected item and drops any request or demo account still pending.
	 */
	public void shutdown() {
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiverPhoneBoxChanged);
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiverCreateAccount);
		if (audioScroller.getSelectedItem() != null)
			audioScroller.getSelectedItem().setSelected(false);
		if (requestCall != null)
			requestCall.cancel();
		requestCall = null;
	}

}
