// Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric lacks: an SQLite
// store of raw contacts and their data rows (name, phone, e-mail, photo), one contact per raw contact. It answers the
// URIs and columns that core/contacts/ContactManager uses (contacts, contacts/#, contacts/#/photo, data, data/phones,
// data/phones/filter/*, data/emails, phone_lookup/*), takes inserts of raw_contacts and data, updates (starred on
// contacts, data rows) and deletes, and tells observers of contacts after each write, as the phone does.
package stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ContactsStandIn extends ContentProvider {

    private static final int CONTACTS = 1, CONTACT = 2, CONTACT_PHOTO = 3, RAW = 4, RAW_ID = 5, DATA = 6, DATA_ID = 7,
            PHONES = 8, PHONES_FILTER = 9, EMAILS = 10, LOOKUP = 11;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String a = ContactsContract.AUTHORITY;
        URIS.addURI(a, "contacts", CONTACTS);
        URIS.addURI(a, "contacts/#", CONTACT);
        URIS.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
        URIS.addURI(a, "raw_contacts", RAW);
        URIS.addURI(a, "raw_contacts/#", RAW_ID);
        URIS.addURI(a, "data", DATA);
        URIS.addURI(a, "data/#", DATA_ID);
        URIS.addURI(a, "data/phones", PHONES);
        URIS.addURI(a, "data/phones/filter/*", PHONES_FILTER);
        URIS.addURI(a, "data/emails", EMAILS);
        URIS.addURI(a, "phone_lookup/*", LOOKUP);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "contacts2.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, starred INTEGER NOT NULL DEFAULT 0)");
                StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL");
                for (int i = 1; i <= 14; i++) data.append(", data").append(i).append(" TEXT");
                db.execSQL(data.append(", data15 BLOB)").toString());
                // Lookup keys here are 'lookup' followed by the raw contact id, unlike the phone's
                // provider, whose lookup keys take another, opaque form.
                db.execSQL("CREATE VIEW view_contacts AS SELECT r._id AS _id, 'lookup' || r._id AS lookup,"
                        + " n.data1 AS display_name, n.data1 AS display_name_primary, r.starred AS starred,"
                        + " CAST(EXISTS (SELECT 1 FROM data p WHERE p.raw_contact_id = r._id AND p.mimetype = '"
                        + Phone.CONTENT_ITEM_TYPE + "') AS INTEGER) AS has_phone_number,"
                        + " (SELECT MAX(f._id) FROM data f WHERE f.raw_contact_id = r._id AND f.mimetype = '"
                        + Photo.CONTENT_ITEM_TYPE + "') AS photo_id"
                        + " FROM raw_contacts r LEFT JOIN data n ON n.raw_contact_id = r._id AND n.mimetype = '"
                        + StructuredName.CONTENT_ITEM_TYPE + "'");
                db.execSQL("CREATE VIEW view_data AS SELECT d.*, d.raw_contact_id AS contact_id, c.lookup AS lookup,"
                        + " c.display_name AS display_name, c.display_name_primary AS display_name_primary,"
                        + " c.starred AS starred, c.has_phone_number AS has_phone_number, c.photo_id AS photo_id"
                        + " FROM data d JOIN view_contacts c ON c._id = d.raw_contact_id");
                db.execSQL("CREATE VIEW view_phone_lookup AS SELECT contact_id AS _id, _id AS data_id, lookup, display_name,"
                        + " data1 AS number, data2 AS type, data3 AS label, starred, photo_id FROM view_data WHERE mimetype = '"
                        + Phone.CONTENT_ITEM_TYPE + "'");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int from, int to) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        int match = URIS.match(uri);
        List<String> own = new ArrayList<>();
        String where;
        switch (match) {
            case CONTACTS: case DATA: where = null; break;
            case CONTACT: case DATA_ID: where = "_id = ?"; own.add(uri.getPathSegments().get(1)); break;
            case CONTACT_PHOTO: where = "contact_id = ? AND _id = photo_id"; own.add(uri.getPathSegments().get(1)); break;
            case PHONES: case EMAILS: where = "mimetype = ?"; own.add(match == PHONES ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE); break;
            case PHONES_FILTER: case LOOKUP:
                own.addAll(matching(db, uri.getLastPathSegment(), match == LOOKUP));
                where = (match == LOOKUP ? "data_id" : "_id") + " IN (" + String.join(",", Collections.nCopies(own.size(), "?")) + ")";
                break;
            // Queries on raw_contacts and raw_contacts/# end here with IllegalArgumentException,
            // whereas the phone's provider answers them.
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String table = match == CONTACTS || match == CONTACT ? "view_contacts" : match == LOOKUP ? "view_phone_lookup" : "view_data";
        return db.query(table, projection, and(where, selection), with(own, args), null, null, sort);
    }

    /**
     * The ids of the phone rows a number finds: phone_lookup compares numbers as the phone does (PhoneNumberUtils.compare);
     * the phones filter takes numbers that start with the typed digits or share their caller-id tail, and names that start
     * with the typed text.
     */
    private static List<String> matching(SQLiteDatabase db, String filter, boolean lookup) {
        List<String> ids = new ArrayList<>();
        String digits = PhoneNumberUtils.normalizeNumber(filter);
        try (Cursor c = db.query("view_data", new String[] {"_id", "data1", "display_name"}, "mimetype = ?",
                new String[] {Phone.CONTENT_ITEM_TYPE}, null, null, null)) {
            while (c.moveToNext()) {
                String number = c.getString(1), name = c.getString(2);
                // A name matches here only from the start of the whole display name, unlike the
                // phone's phones filter, which also matches the start of later name words such as
                // a surname.
                boolean found = lookup ? PhoneNumberUtils.compare(number, filter)
                        : !digits.isEmpty() && (PhoneNumberUtils.normalizeNumber(number).startsWith(digits)
                                || PhoneNumberUtils.toCallerIDMinMatch(number).equals(PhoneNumberUtils.toCallerIDMinMatch(filter)))
                                || name != null && name.toLowerCase().startsWith(filter.toLowerCase());
                if (found) ids.add(c.getString(0));
            }
        }
        return ids;
    }

    private static String and(String a, String b) {
        return a == null ? b : b == null || b.isEmpty() ? a : "(" + a + ") AND (" + b + ")";
    }

    /** The values of the URI's own clause, then the caller's. */
    private static String[] with(List<String> own, String[] args) {
        if (args != null) own.addAll(Arrays.asList(args));
        return own.isEmpty() ? args : own.toArray(new String[0]);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        long id;
        switch (URIS.match(uri)) {
            case RAW: id = db.insertOrThrow("raw_contacts", "_id", values == null ? new ContentValues() : values); break;
            case DATA: id = db.insertOrThrow("data", null, values); break;
            // Inserting into contacts throws IllegalArgumentException here, while the phone's
            // provider throws UnsupportedOperationException, as it forms aggregate contacts
            // itself.
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        changed();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        List<String> id = new ArrayList<>(List.of(uri.getLastPathSegment()));
        int n;
        switch (URIS.match(uri)) {
            case CONTACTS: case RAW:
                n = db.update("raw_contacts", values, "_id IN (SELECT _id FROM view_contacts" + (selection == null ? "" : " WHERE " + selection)
                        + ")", args);
                break;
            case CONTACT: case RAW_ID: n = db.update("raw_contacts", values, and("_id = ?", selection), with(id, args)); break;
            case DATA: n = db.update("data", values, selection, args); break;
            case DATA_ID: n = db.update("data", values, and("_id = ?", selection), with(id, args)); break;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (n > 0) changed();
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String[] id = {uri.getLastPathSegment()};
        int n;
        switch (URIS.match(uri)) {
            case CONTACT: case RAW_ID:
                n = db.delete("raw_contacts", "_id = ?", id);
                db.delete("data", "raw_contact_id = ?", id);
                break;
            case DATA: n = db.delete("data", selection, args); break;
            case DATA_ID: n = db.delete("data", and("_id = ?", selection), with(new ArrayList<>(List.of(id)), args)); break;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (n > 0) changed();
        return n;
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }

    @Override
    public String getType(Uri uri) {
        // This gives null for every URI, whereas the phone's provider gives each URI's MIME type,
        // such as Contacts.CONTENT_TYPE for contacts.
        return null;
    }
}
