// Host harness (not app code): content providers of the phone that the app reads, for tests and the
// start command. install() registers them: the SMS store (content://sms; sms(body) puts a message in
// its inbox and tells the observers, as the phone does when a text arrives) and the media store as
// far as a camera intent of an app of target SDK 22 needs it (its output file is scanned).
package standin.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public abstract class HostStore extends ContentProvider {
	public static void install() {
		Robolectric.setupContentProvider(SmsInbox.class, "sms");
		Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
	}

	/** An SMS with this text arrives in the inbox. */
	public static void sms(String body) {
		ContentValues sms = new ContentValues();
		sms.put("body", body);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
	}

	/** The phone's SMS store: a new inbox row tells the observers. */
	public static class SmsInbox extends HostStore {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("create table inbox (_id integer primary key autoincrement, body text)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			return db.query("inbox", columns, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			long id = db.insert("inbox", null, values);
			getContext().getContentResolver().notifyChange(uri, null);
			return ContentUris.withAppendedId(uri, id);
		}
	}

	/** The media store's scan of a file: its Uri stays the file's. */
	public static class MediaScan extends HostStore {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}
	}

	// a provider of the host answers only what it overrides

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
