/*
 * Checks the settings screen under Robolectric: the texts it opens with, saving a contact name and
 * number into the CallMePrefsFile preferences, the warnings for empty fields, the contact picker
 * round trip, and the back and keyboard behaviour. Each test starts from a fresh application set
 * up by Device.setUp, whose contacts provider backs addContact. Picking goes through pick, which
 * checks the request the screen starts and feeds a result back. Each test decides beforehand
 * whether READ_CONTACTS is granted.
 */
package com.dratator.callme.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dratator.callme.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowToast;

import device.Device;
import device.SoftKeyboard;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SettingActivity activity;

    @Before
    public void setUp() {
        Device.setUp();
    }

    /**
     * The same preferences file and keys, ContactName and ContactNumber, that the call screen
     * reads.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("CallMePrefsFile", Context.MODE_PRIVATE);
    }

    private void launch() {
        // Each call makes a new activity; the previous one is left running, not destroyed.
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private TextView view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Only fills the fields; nothing is stored until save clicks save_btn.
     */
    private void fill(String name, String number) {
        ((EditText) view(R.id.name_et)).setText(name);
        ((EditText) view(R.id.number_et)).setText(number);
    }

    private void save(String name, String number) {
        fill(name, number);
        view(R.id.save_btn).performClick();
    }

    private void assertToast(int id) {
        // Only the most recent toast is compared, so a check must follow the action that showed
        // it.
        assertEquals(app.getString(id), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensWithItsStringsAndTheSavedContact() {
        launch();
        assertEquals(app.getString(R.string.setting_title), view(R.id.title_tv).getText().toString());
        assertEquals(app.getString(R.string.contact_name), view(R.id.name_tv).getText().toString());
        assertEquals(app.getString(R.string.contact_Number), view(R.id.number_tv).getText().toString());
        assertEquals(app.getString(R.string.contact_name_hint), view(R.id.name_et).getHint().toString());
        assertEquals(app.getString(R.string.contact_Number_hint), view(R.id.number_et).getHint().toString());
        // With nothing stored, the name field holds the unknown string and the number field is
        // empty.
        assertEquals(app.getString(R.string.unknown), view(R.id.name_et).getText().toString());
        assertEquals("", view(R.id.number_et).getText().toString());

        prefs().edit().putString("ContactName", "Ann").putString("ContactNumber", "555").commit();
        launch();
        assertEquals("Ann", view(R.id.name_et).getText().toString());
        assertEquals("555", view(R.id.number_et).getText().toString());
    }

    @Test
    public void saveStoresTheContact() {
        launch();
        save("Ann", "555");
        assertEquals("Ann", prefs().getString("ContactName", null));
        assertEquals("555", prefs().getString("ContactNumber", null));
        assertToast(R.string.save_success);
    }

    @Test
    public void saveWithAnEmptyFieldWarnsAndStoresNothing() {
        launch();
        save("", "555");
        assertToast(R.string.contact_name_warn);
        save("Ann", "");
        assertToast(R.string.contact_Number_warn);
        // Both attempts were rejected before anything was written, so the file holds no key at
        // all.
        assertTrue(prefs().getAll().isEmpty());
    }

    private Uri addContact(String name, String number) {
        ContentValues contact = new ContentValues();
        contact.put(Contacts.DISPLAY_NAME, name);
        // The returned URI ends in the new row's id, which the phone row takes as its CONTACT_ID.
        Uri uri = app.getContentResolver().insert(Contacts.CONTENT_URI, contact);
        // A null number leaves the contact with no phone row.
        if (number != null) {
            ContentValues phone = new ContentValues();
            phone.put(Phone.CONTACT_ID, uri.getLastPathSegment());
            phone.put(Phone.DISPLAY_NAME, name);
            phone.put(Phone.NUMBER, number);
            phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
            app.getContentResolver().insert(Phone.CONTENT_URI, phone);
        }
        return uri;
    }

    /** Taps contact_btn and answers the picker with the given contact. */
    private void pick(Uri contact) {
        // The click must start ACTION_PICK on the contacts directory with request code 1001;
        // receiveResult then delivers RESULT_OK with the contact URI as data, as a picker would.
        view(R.id.contact_btn).performClick();
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        assertEquals(Contacts.CONTENT_URI, request.intent.getData());
        assertEquals(1001, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(contact));
    }

    @Test
    public void pickedContactFillsTheFields() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Bob is inserted first, so the phone lookup has to match the picked contact rather than
        // take the first row.
        addContact("Bob", "555 000 1111");
        Uri ann = addContact("Ann", " 555 123\t4567 ");
        launch();
        pick(ann);
        assertEquals("Ann", view(R.id.name_et).getText().toString());
        // The stored number, with leading, inner and trailing spaces and a tab, is shown as
        // 5551234567.
        assertEquals("5551234567", view(R.id.number_et).getText().toString());
    }

    @Test
    public void pickFailuresClearTheFields() {
        // Without READ_CONTACTS the provider still answers the contact URI but refuses selection
        // queries; the screen must report the permission error and empty both fields.
        Uri ann = addContact("Ann", "5551234567");
        launch();
        fill("Bob", "555");
        pick(ann);
        assertToast(R.string.contact_permission_error);
        assertEquals("", view(R.id.name_et).getText().toString());
        assertEquals("", view(R.id.number_et).getText().toString());

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        fill("Bob", "555");
        // A contact with no phone number also empties the fields that were typed before the pick.
        pick(addContact("Nobody", null));
        assertEquals("", view(R.id.name_et).getText().toString());
        assertEquals("", view(R.id.number_et).getText().toString());
    }

    @Test
    public void backClosesTheScreen() {
        launch();
        view(R.id.back_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = SoftKeyboard.class)
    public void tapOutsideTheFieldsHidesTheKeyboard() {
        launch();
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        ShadowInputMethodManager keyboard = shadowOf(imm);
        // Shows the keyboard through the shadow, so the background tap has something to hide.
        imm.showSoftInput(view(R.id.name_et), 0);
        assertTrue(keyboard.isSoftInputVisible());
        activity.findViewById(R.id.setting_bg_layout).performClick();
        assertFalse(keyboard.isSoftInputVisible());
    }
}
