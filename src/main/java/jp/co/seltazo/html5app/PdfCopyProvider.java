/*
 * Content provider that serves one file, tmp.pdf in the app's private files directory, opened
 * read-only for any URI it is asked to open, and it reports the type as application/pdf. Query,
 * insert, delete and update change nothing: query and insert return null, and delete and update
 * return 0.
 */
package jp.co.seltazo.html5app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * ローカルPDFの非公開コピー (files/tmp.pdf) を、インテントで読み取りを許可されたビューアにだけ渡す。
 * エクスポートしないので、許可のないアプリからは読めない。
 */
public class PdfCopyProvider extends ContentProvider {

	/**
	 * The URI handed to viewers; openFile ignores the path it is given, so any URI under this
	 * authority opens the same file.
	 */
	static final Uri CONTENT_URI = Uri.parse("content://com.telrirex.premium.appli.lien.pdf/tmp.pdf");

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), "tmp.pdf"),
				ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return "application/pdf";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
