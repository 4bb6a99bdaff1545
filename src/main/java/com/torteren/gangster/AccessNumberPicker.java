package com.torteren.gangster;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.actionbarsherlock.app.SherlockActivity;
import com.ixlevio.spoofingapi.SpoofingAPIError;
import com.ixlevio.spoofingapi.SpoofingAPIRequestHandler;
import com.torteren.gangster.datatypes.AccessNumber;
import com.torteren.gangster.widgets.CellAccessNumber;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the access numbers from the API; choosing one makes it the number calls dial.
 */
public class AccessNumberPicker extends SherlockActivity {
	private LinearLayout list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
		setTitle(AppController.singleton.translate("label_access_number"));

		ScrollView scroll = new ScrollView(this);
		list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(list);
		setContentView(scroll);

		AppController.singleton.spoofingAPI.requestAccessNumbers().connect(new SpoofingAPIRequestHandler() {
			public void onLoaded(final JSONObject response, int httpCode) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						showAccessNumbers(response.optJSONObject("resources").optJSONArray("access_numbers"));
					}
				});
			}

			public void onError(final SpoofingAPIError error, int httpCode) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						AppController.singleton.popupMessage(AccessNumberPicker.this, error.getMessage(), AppController.singleton.translate("label_access_number"), AppController.singleton.translate("button_dismiss"));
					}
				});
			}
		});
	}

	private void showAccessNumbers(JSONArray numbers) {
		int cellHeight = AppController.singleton.getActivitySize().height / 10;
		String dialString = AppController.singleton.getAccessNumberDialString();

		for (int x = 0; numbers != null && x < numbers.length(); x++) {
			JSONObject obj = numbers.optJSONObject(x);
			final AccessNumber number = new AccessNumber();
			number.setDescription(obj.optString("description"));
			number.setCity(obj.optString("city"));
			number.setState(obj.optString("state"));
			number.setCountryISO(obj.optString("country_iso"));
			number.setCountryCode(obj.optString("country_code"));
			number.setDID(obj.optString("did"));
			number.setDateCreated(obj.optString("date_created"));

			CellAccessNumber cell = new CellAccessNumber(this, AppController.singleton.getActivitySize().width, cellHeight);
			cell.setCountry(number.country_iso);
			cell.setLabel(number.description);
			cell.setSubLabel(AppController.singleton.formatPhoneNational(number.did));
			cell.setSelected(number.did.equals(dialString));
			cell.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AppController.singleton.setAccessNumberDialString(number.did);
					finish();
				}
			});
			list.addView(cell);
		}
	}
}
