package com.torteren.gangster;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Asks the system contacts picker for a phone number and hands it to the PhoneBox that opened it
 * with a "contacts-picker-selected-phone-number" broadcast (an empty "phone" when none was picked).
 */
public class ContactsPicker extends Activity {
	private static final int PICK_PHONE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null)
			startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), PICK_PHONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String phone = "";
		if (requestCode == PICK_PHONE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			Cursor cursor = getContentResolver().query(data.getData(), new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst())
					phone = cursor.getString(0);
				cursor.close();
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("contacts-picker-selected-phone-number").putExtra("phone", phone));
		finish();
	}
}
