package app.core.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class UriUtil {
	/**
	 * The file path behind a file: uri or a media content: uri, or null when it has none.
	 */
	public static String getPath(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) return uri.getPath();
		try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
			return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}
}
