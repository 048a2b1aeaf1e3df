/*
 * Stand-in for the device's contacts provider (ContactsContract), which Robolectric does not have:
 * the tests and the start command register it for the contacts authority and give it contacts, each
 * with its e-mail addresses. It answers the contacts (their _ID), and the e-mail addresses (DATA) of
 * all contacts or of the one that a "contact_id = ?" selection names; other queries fail.
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsProvider extends ContentProvider {
    /** Each contact's e-mail addresses; a contact's id is its place in the list, from 1. */
    private final List<List<String>> contacts = new ArrayList<>();

    /** Adds a contact with the e-mail addresses. */
    public synchronized void add(String... emails) {
        contacts.add(Arrays.asList(emails));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID});
            for (int id = 1; id <= contacts.size(); id++) {
                cursor.addRow(new Object[]{id});
            }
            return cursor;
        }
        if (!uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (selection != null && !selection.equals(ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?")) {
            throw new IllegalArgumentException("Unknown selection " + selection);
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.DATA});
        for (int id = 1; id <= contacts.size(); id++) {
            if (selection == null || selectionArgs[0].equals(String.valueOf(id))) {
                for (String email : contacts.get(id - 1)) {
                    cursor.addRow(new Object[]{id, email});
                }
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
