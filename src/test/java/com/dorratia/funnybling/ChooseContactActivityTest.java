/*
 * Robolectric test that registers an in-memory contacts provider under the contacts authority and
 * opens ChooseContactActivity with a media Uri as intent data. It checks that the two names appear
 * in order, taps the second one, and checks that only Bob received the Uri, that RESULT_OK was set
 * and that the activity is finishing.
 */
package com.dorratia.funnybling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChooseContactActivityTest {
    /** The device's contacts, as the test's input: two people, and the ringtone each was given. */
    public static class Contacts extends ContentProvider {
        final String[] names = { "Ann", "Bob" };
        final String[] ringtones = new String[2];

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Columns follow the caller's projection, but each row gives id then name, so this
            // works only while the activity projects _ID before DISPLAY_NAME.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < names.length; i++)
                cursor.addRow(new Object[] { i + 1L, names[i] });
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // The Uri ends in the contact id the activity appended; id 2 maps to index 1, Bob's
            // slot.
            ringtones[Integer.parseInt(uri.getLastPathSegment()) - 1] = values.getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE);
            return 1;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void pickGivesThatContactTheRingtone() {
        // Registering under ContactsContract.AUTHORITY sends the activity's contacts query and
        // update to this provider.
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Uri ringtone = Uri.parse("content://media/external/audio/media/7");
        Intent intent = new Intent(Intent.ACTION_EDIT, ringtone)
                .setClass(RuntimeEnvironment.getApplication(), ChooseContactActivity.class);
        ChooseContactActivity activity = Robolectric.buildActivity(ChooseContactActivity.class, intent).setup().get();

        ListView list = activity.getListView();
        assertEquals(2, list.getCount());
        assertEquals("Ann", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Bob", ((TextView) list.getChildAt(1)).getText().toString());

        // The id passed is the adapter's id for row 1, which is 2, so the update Uri ends in /2.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertNull(contacts.ringtones[0]);
        assertEquals(ringtone.toString(), contacts.ringtones[1]);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
