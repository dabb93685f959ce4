package com.telrolin.ymq;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves recorded reels read-only to apps granted access (FLAG_GRANT_READ_URI_PERMISSION). */
public final class ReelFiles extends ContentProvider {
  /** The cache folder recordings are served from. */
  static File folder(Context context) {
    // The folder is created on every call so callers can write into it at once; the mkdirs result
    // is ignored because an existing folder also returns false.
    File directory = new File(context.getCacheDir(), "Replays");
    directory.mkdirs();
    return directory;
  }

  /** The share URI for a recording; the grant flag on the intent authorizes reading it. */
  static Uri uriFor(Context context, File file) {
    return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".reelfiles")
        .appendPath(file.getName()).build();
  }

  private File fileFor(Uri uri) throws FileNotFoundException {
    String name = uri.getLastPathSegment();
    // Only a single plain name is accepted: "..", ".hidden" and "a/b" are all refused, so lookups
    // stay directly inside the folder.
    if (name == null || name.contains("/") || name.startsWith(".")) throw new FileNotFoundException(String.valueOf(uri));
    File file = new File(folder(getContext()), name);
    // Directories and missing files are both reported as not found.
    if (!file.isFile()) throw new FileNotFoundException(String.valueOf(uri));
    return file;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // The requested mode is ignored; every file is opened read-only.
    return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public String getType(Uri uri) {
    String name = uri.getLastPathSegment();
    // Any name not ending in .mp4, including a missing segment, is reported as PNG.
    return name != null && name.endsWith(".mp4") ? "video/mp4" : "image/png";
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
    File file;
    try {
      file = fileFor(uri);
    } catch (FileNotFoundException error) {
      // An unknown or refused name gives a null cursor instead of an exception.
      return null;
    }
    // With no projection, both openable columns are returned; any requested column other than
    // these two stays null in the row.
    if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    Object[] row = new Object[projection.length];
    for (int index = 0; index < projection.length; index++) {
      if (OpenableColumns.DISPLAY_NAME.equals(projection[index])) row[index] = file.getName();
      else if (OpenableColumns.SIZE.equals(projection[index])) row[index] = file.length();
    }
    MatrixCursor cursor = new MatrixCursor(projection, 1);
    cursor.addRow(row);
    return cursor;
  }
  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
  @Override public int update(Uri uri, ContentValues values, String where, String[] args) { throw new UnsupportedOperationException(); }
  @Override public int delete(Uri uri, String where, String[] args) { throw new UnsupportedOperationException(); }
  @Override public boolean onCreate() { return true; }
}
