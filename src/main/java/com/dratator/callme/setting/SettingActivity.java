/*
 * Lets the user set one contact's name and phone number, either by typing them or by picking from
 * the device contacts, and keeps them in a private preferences file. onCreate fills the two fields
 * from the "ContactName" and "ContactNumber" keys and wires up the buttons. The contact button
 * starts a pick activity; its result comes back through onActivityResult, which loads the picked
 * contact row and passes the cursor to getContactPhone. Save writes both fields back only when
 * neither is empty. closeInputMethod hides the keyboard on background taps and before saving.
 */
package com.dratator.callme.setting;

import android.app.Activity;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dratator.callme.R;

public class SettingActivity extends Activity {
	private SharedPreferences settings;
	private Button back_btn, save_btn, contact_btn;
	private TextView title_tv, name_tv, number_tv;
	private EditText name_et, number_et;
	private RelativeLayout bg_layout;

	/**
	 * Request code that links the pick started by the contact button to onActivityResult; results
	 * with any other request code are ignored there.
	 */
	private static int GET_CONTACT_INFO = 1001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setting);
		back_btn = findViewById(R.id.back_btn);
		save_btn = findViewById(R.id.save_btn);
		contact_btn = findViewById(R.id.contact_btn);
		title_tv = findViewById(R.id.title_tv);
		number_tv = findViewById(R.id.number_tv);
		name_tv = findViewById(R.id.name_tv);
		name_et = findViewById(R.id.name_et);
		number_et = findViewById(R.id.number_et);
		bg_layout = findViewById(R.id.setting_bg_layout);

		title_tv.setText(R.string.setting_title);
		name_tv.setText(R.string.contact_name);
		name_et.setHint(R.string.contact_name_hint);
		number_tv.setText(R.string.contact_Number);
		number_et.setHint(R.string.contact_Number_hint);

		bg_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeInputMethod();
			}
		});

		// restore the data
		settings = getSharedPreferences("CallMePrefsFile", MODE_PRIVATE);

		// A missing or empty stored name shows the unknown string rather than an empty field,
		// while a missing number leaves the number field empty.
		String contact_name = settings.getString("ContactName", null);
		if (contact_name != null && contact_name.length() > 0) {
			name_et.setText(contact_name);
		} else {
			name_et.setText(R.string.unknown);
		}
		String phone_number = settings.getString("ContactNumber", null);
		if (phone_number != null && phone_number.length() > 0) {
			number_et.setText(phone_number);
		} else {
			number_et.setText("");
		}
		back_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		contact_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Create an intent to "pick" a contact.
				Intent intent = new Intent(Intent.ACTION_PICK,
						ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(intent, GET_CONTACT_INFO);
			}
		});
		save_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeInputMethod();
				// The name is checked before the number, so with both empty only the name warning
				// appears; nothing is stored until both fields are non-empty.
				if (name_et.getText().length() == 0) {
					Toast.makeText(SettingActivity.this,
							R.string.contact_name_warn, Toast.LENGTH_SHORT)
							.show();
				} else {
					if (number_et.getText().length() == 0) {
						Toast.makeText(SettingActivity.this,
								R.string.contact_Number_warn,
								Toast.LENGTH_SHORT).show();
					} else {
						// store the data
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("ContactName", name_et.getText()
								.toString());
						editor.putString("ContactNumber", number_et.getText()
								.toString());
						// commit writes synchronously, and the success toast is shown after it
						// whatever its boolean result is.
						editor.commit();
						Toast.makeText(SettingActivity.this,
								R.string.save_success, Toast.LENGTH_SHORT)
								.show();
					}
				}

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// If the request went well (OK) and the request was GET_CONTACT_INFO
		if (resultCode == Activity.RESULT_OK
				&& requestCode == GET_CONTACT_INFO) {

			// Perform a query to the contact's content provider for the picked contact
			Uri contactData = data.getData();
			CursorLoader cl = new CursorLoader(this, contactData,
					null, null, null, null);
			// loadInBackground is called directly, so the query runs synchronously on this thread;
			// the first row is the picked contact.
			Cursor c = cl.loadInBackground();
			c.moveToFirst();

			ContactInfo contact = getContactPhone(c);
			c.close();

			// The pattern \s* strips every whitespace character, e.g. "12 34 5" becomes "12345".
			number_et.setText(contact.phoneNumber.replaceAll("\\s*", ""));
			name_et.setText(contact.name);
		}

	}

	/**
	 * get the contact information(name and phone number)
	 */
	private ContactInfo getContactPhone(Cursor cursor) {
		// HAS_PHONE_NUMBER is read from the picked contact's row; when it is 0, the default
		// ContactInfo is returned, so onActivityResult sets both fields to empty strings.
		int phoneColumn = cursor
				.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER);
		int phoneNum = cursor.getInt(phoneColumn);
		ContactInfo contactInfo = new ContactInfo();
		if (phoneNum > 0) {
			try {
				// Get the id of the contact object based on the cursor from the Contacts list
				int idColumn = cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
				String contactId = cursor.getString(idColumn);

				// Using the contact id, perform a complete query and get the phone contacts in a cursor
				Cursor phone = getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
						new String[] { contactId }, null);
				if (phone.moveToFirst()) {
					// Each phone row overwrites the values from the previous one, so when a
					// contact has several numbers, the name, number and type of the last row are
					// kept.
					for (; !phone.isAfterLast(); phone.moveToNext()) {
						int nameIndex = phone
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
						int numberIndex = phone
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
						int typeIndex = phone
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
						contactInfo.setPhoneType(phone.getInt(typeIndex));
						contactInfo.setPhoneNumber(phone.getString(numberIndex));
						contactInfo.setName(phone.getString(nameIndex));
					}
					if (!phone.isClosed()) {
						phone.close();
					}
				}
			} catch (SecurityException e) {
				// When the contacts permission is missing, the user sees a toast, and the
				// ContactInfo keeps its empty defaults or whatever values were set before the
				// exception.
				e.printStackTrace();
				Toast.makeText(SettingActivity.this,
						R.string.contact_permission_error,
						Toast.LENGTH_LONG).show();
			}
		}
		return contactInfo;
	}

	/**
	 * Result holder whose setters turn null into "", so onActivityResult can call replaceAll on
	 * phoneNumber without a null check.
	 */
	private class ContactInfo {
		private int phoneType;
		private String name = "";
		private String phoneNumber = "";

		public ContactInfo() {
		}

		public void setName(String name) {
			if (name != null) {
				this.name = name;
			} else {
				this.name = "";
			}
		}

		public void setPhoneNumber(String phoneNumber) {
			if (phoneNumber != null) {
				this.phoneNumber = phoneNumber;
			} else {
				this.phoneNumber = "";
			}
		}

		public void setPhoneType(int phoneType) {
			this.phoneType = phoneType;
		}

	}

	/*
	Close the input method when the user touch any other area except the EditText area
	 */
	private void closeInputMethod() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// isActive() with no argument reports whether the input method is active at all; hiding is
		// then requested through both fields' window tokens, since either field may have focus.
		boolean isOpen = inputMethodManager.isActive();
		if (isOpen) {
			inputMethodManager.hideSoftInputFromWindow(name_et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			inputMethodManager.hideSoftInputFromWindow(number_et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
