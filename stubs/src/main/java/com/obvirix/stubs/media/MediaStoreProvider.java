// Stand-in for Android's media store (MediaStore's provider, authority "media"), which Robolectric lacks:
// images and their thumbnails over SQLite, at MediaStore.Images.Media.EXTERNAL_CONTENT_URI and
// MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI. A device's system registers it; the start and the
// tests do so with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
package com.obvirix.stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Only these columns exist, so a projection or selection naming another media column such as width
 * or size throws, and no column is filled in on insert, while Android's provider has them and sets
 * date_added itself.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final int IMAGES = 1;
    private static final int IMAGE_ID = 2;
    private static final int THUMBNAILS = 3;
    private static final int THUMBNAIL_ID = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The * takes any volume name, so internal and external URIs share the one images table
        // and thumbnails table in this stub, unlike Android, which keeps a database per volume.
        MATCHER.addURI("media", "*/images/media", IMAGES);
        MATCHER.addURI("media", "*/images/media/#", IMAGE_ID);
        MATCHER.addURI("media", "*/images/thumbnails", THUMBNAILS);
        MATCHER.addURI("media", "*/images/thumbnails/#", THUMBNAIL_ID);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "media.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, _display_name TEXT,"
                        + " _data TEXT, date_added INTEGER, datetaken INTEGER, date_modified INTEGER, mime_type TEXT,"
                        + " description TEXT)");
                db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, image_id INTEGER, _data TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static int match(Uri uri) {
        final int match = MATCHER.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private static String table(int match) {
        return match == IMAGES || match == IMAGE_ID ? "images" : "thumbnails";
    }

    // An item URI adds "_id=?" to the selection, its id first among the arguments.
    private static String where(int match, String selection) {
        if (match == IMAGES || match == THUMBNAILS) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, int match, String[] selectionArgs) {
        if (match == IMAGES || match == THUMBNAILS) {
            return selectionArgs;
        }
        final int count = selectionArgs == null ? 0 : selectionArgs.length;
        final String[] args = new String[count + 1];
        args[0] = uri.getLastPathSegment();
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final int match = match(uri);
        final Cursor cursor = helper.getReadableDatabase().query(table(match), projection, where(match, selection),
                whereArgs(uri, match, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        final int match = match(uri);
        if (match != IMAGE_ID) {
            return match == IMAGES ? "vnd.android.cursor.dir/image" : null;
        }
        final Cursor cursor = query(uri, new String[] { "mime_type" }, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final int match = match(uri);
        if (match != IMAGES && match != THUMBNAILS) {
            throw new IllegalArgumentException("Insert into " + uri);
        }
        final long id = helper.getWritableDatabase().insert(table(match), null, values);
        if (id < 0) {
            return null;
        }
        if (match == IMAGES) {
            // As the device's scanner does, a new image gets its thumbnail row (here the image itself).
            final ContentValues thumbnail = new ContentValues(2);
            thumbnail.put("image_id", id);
            thumbnail.put("_data", values.getAsString("_data"));
            helper.getWritableDatabase().insert("thumbnails", null, thumbnail);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * As on a device, deleting an image row deletes its file and its thumbnails' rows as well.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final int match = match(uri);
        final SQLiteDatabase db = helper.getWritableDatabase();
        final String where = where(match, selection);
        final String[] args = whereArgs(uri, match, selectionArgs);
        if (match == IMAGES || match == IMAGE_ID) {
            final Cursor cursor = db.query("images", new String[] { "_id", "_data" }, where, args, null, null, null);
            while (cursor.moveToNext()) {
                db.delete("thumbnails", "image_id=?", new String[] { cursor.getString(0) });
                if (cursor.getString(1) != null) {
                    new File(cursor.getString(1)).delete();
                }
            }
            cursor.close();
        }
        final int count = db.delete(table(match), where, args);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updating always throws in this stub, whereas Android's media provider updates image
        // rows.
        throw new UnsupportedOperationException("update " + uri);
    }

    /**
     * Opens the file of an image or thumbnail row; loading a thumbnail reads the image through this.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        final int match = match(uri);
        final Cursor cursor = query(uri, new String[] { "_data" }, null, null, null);
        final String path;
        try {
            path = (match == IMAGE_ID || match == THUMBNAIL_ID) && cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }
}
