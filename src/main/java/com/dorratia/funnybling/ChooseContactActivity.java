/*
 * Shows the contacts' display names in a one-line list, sorted by name, from a query of _ID and
 * DISPLAY_NAME. A tap writes the starting intent's data Uri, as a string, into that contact's
 * CUSTOM_RINGTONE column, then sets RESULT_OK and closes.
 */
package com.dorratia.funnybling;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * Lists the device's contacts by name. Tapping one gives that contact the ringtone whose Uri
 * this activity was started with.
 */
public class ChooseContactActivity extends ListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// _ID must be projected: SimpleCursorAdapter needs an "_id" column, and that column
		// supplies the id onListItemClick receives.
		Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME },
				null, null, ContactsContract.Contacts.DISPLAY_NAME);
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
				new String[] { ContactsContract.Contacts.DISPLAY_NAME }, new int[] { android.R.id.text1 }, 0));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ContentValues values = new ContentValues();
		// The activity must be started with a data Uri; without one getData() returns null and
		// this call throws.
		values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, getIntent().getData().toString());
		getContentResolver().update(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id), values, null, null);
		setResult(RESULT_OK);
		finish();
	}
}
