// Stand-in for the device's contacts store, the ContactsContract provider (authority
// com.android.contacts), which can't be had under Robolectric. It keeps contacts, raw contacts and
// their data rows in an in-memory SQLite database and answers what the app's contacts threads ask:
// queries of contacts, raw_contacts, data, data/phones, data/emails and data/postals; inserts of
// raw contacts (each one its own contact) and data rows; updates and deletes of data rows; batches,
// applied in one transaction. Registered with
// Robolectric.setupContentProvider(contacts.ContactsProvider.class, ContactsContract.AUTHORITY).
package contacts;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.util.ArrayList;

public class ContactsProvider extends ContentProvider {

	private static final int CONTACTS = 0, RAW_CONTACTS = 1, DATA = 2, PHONES = 3, EMAILS = 4, POSTALS = 5;
	// table (or view) read by each kind of URI, and the MIME type its data rows are limited to
	private static final String[] TABLES = {"view_contacts", "raw_contacts", "view_data", "view_data", "view_data", "view_data"};
	private static final String[] MIMETYPES = {null, null, null, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE, StructuredPostal.CONTENT_ITEM_TYPE};
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/postals", POSTALS);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name_raw_contact_id INTEGER)");
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_type, account_name)");
		StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype, is_primary");
		for (int i = 1; i <= 15; i++) {
			data.append(", data").append(i);
		}
		db.execSQL(data.append(")").toString());
		// contact ids are numbered apart from raw contact ids, as on a device
		db.execSQL("INSERT INTO sqlite_sequence (name, seq) VALUES ('contacts', 100)");
		db.execSQL("CREATE VIEW view_data AS SELECT data.*, contact_id,"
				+ " 'content://com.android.contacts/contacts/' || contact_id || '/photo' AS photo_uri"
				+ " FROM data JOIN raw_contacts ON raw_contacts._id = raw_contact_id");
		db.execSQL("CREATE VIEW view_contacts AS SELECT _id, name_raw_contact_id, (SELECT data1 FROM data"
				+ " WHERE raw_contact_id = name_raw_contact_id AND mimetype = '" + StructuredName.CONTENT_ITEM_TYPE
				+ "') AS display_name FROM contacts");
		return true;
	}

	private static int match(Uri uri) {
		int match = MATCHER.match(uri);
		if (match < 0) {
			throw new IllegalArgumentException("unknown uri " + uri);
		}
		return match;
	}

	// data rows are the only rows written through their own URI
	private static void dataOnly(Uri uri) {
		if (match(uri) != DATA) {
			throw new UnsupportedOperationException("not written here: " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = match(uri);
		if (MIMETYPES[match] != null) {
			selection = (selection == null ? "" : "(" + selection + ") AND ") + "mimetype = ?";
			String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
			if (selectionArgs != null) {
				System.arraycopy(selectionArgs, 0, args, 0, selectionArgs.length);
			}
			args[args.length - 1] = MIMETYPES[match];
			selectionArgs = args;
		}
		return db.query(TABLES[match], projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (match(uri) == RAW_CONTACTS) {
			long contactId = db.insertOrThrow("contacts", "name_raw_contact_id", new ContentValues());
			values = new ContentValues(values);
			values.put("contact_id", contactId);
			long rawId = db.insertOrThrow("raw_contacts", null, values);
			ContentValues name = new ContentValues();
			name.put("name_raw_contact_id", rawId);
			db.update("contacts", name, "_id = ?", new String[] {String.valueOf(contactId)});
			return ContentUris.withAppendedId(uri, rawId);
		}
		dataOnly(uri);
		return ContentUris.withAppendedId(uri, db.insertOrThrow("data", null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		dataOnly(uri);
		return db.update("data", values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		dataOnly(uri);
		return db.delete("data", selection, selectionArgs);
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
