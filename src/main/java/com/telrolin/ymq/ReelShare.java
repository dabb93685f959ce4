package com.telrolin.ymq;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Shares recordings and saves them to the shared media collections. */
public final class ReelShare {
  private static final String TAG = "YMQReel";

  private ReelShare() {}

  /** Shares the file at `path` through a content URI; `text` (maybe empty) rides along too. */
  public static void share(Activity activity, String path, String mime, String text) {
    // Errors are only logged; the caller gets no result.
    activity.runOnUiThread(() -> {
      try {
        File source = new File(path);
        // A cached file with the same name is overwritten by the new copy.
        File cached = new File(ReelFiles.folder(activity), source.getName());
        // Opening a FileOutputStream truncates its target, so copying a file onto itself would
        // empty it. The copy is skipped when the source already is the cached file.
        if (!cached.getCanonicalPath().equals(source.getCanonicalPath())) {
          // The source is closed here too, in case opening the cached file fails before copy.
          try (InputStream input = new FileInputStream(source)) {
            copy(input, new FileOutputStream(cached));
          }
        }
        Uri uri = ReelFiles.uriFor(activity, cached);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mime);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        if (text != null && !text.isEmpty()) intent.putExtra(Intent.EXTRA_TEXT, text);
        // The URI is also set as ClipData, so the read grant applies to the app picked in the
        // chooser.
        intent.setClipData(ClipData.newRawUri("", uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
      } catch (Exception error) {
        Log.w(TAG, "Share failed", error);
      }
    });
  }

  /** Saving through MediaStore needs Android 10 or newer. */
  public static boolean canSave() {
    // RELATIVE_PATH and IS_PENDING, used by save, exist only from API 29.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
  }

  /** Copies the file at `path` into Pictures/Yes My Queen or Movies/Yes My Queen. */
  public static boolean save(Activity activity, String path, boolean video) {
    if (!canSave()) return false;
    ContentResolver resolver = activity.getContentResolver();
    Uri uri = null;
    try {
      File source = new File(path);
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, source.getName());
      values.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : "image/png");
      values.put(MediaStore.MediaColumns.RELATIVE_PATH,
          (video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES) + "/Yes My Queen");
      // The pending flag hides the entry from other apps until the copy finishes; it is cleared
      // after the copy.
      values.put(MediaStore.MediaColumns.IS_PENDING, 1);
      uri = resolver.insert(video ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
          : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
      if (uri == null) return false;
      // A null output stream makes copy throw, which lands in the catch block and removes the
      // entry.
      // The source is closed here too, in case opening the entry's stream fails before copy.
      try (InputStream input = new FileInputStream(source)) {
        copy(input, resolver.openOutputStream(uri));
      }
      values.clear();
      values.put(MediaStore.MediaColumns.IS_PENDING, 0);
      resolver.update(uri, values, null, null);
      return true;
    } catch (Exception error) {
      Log.w(TAG, "Save failed", error);
      // Delete the half-written entry so no broken file is left in the collection.
      if (uri != null) resolver.delete(uri, null, null);
      return false;
    }
  }

  private static void copy(InputStream input, OutputStream output) throws IOException {
    // Both streams are closed even when reading or writing fails, including streams the caller
    // opened.
    try (InputStream stream = input; OutputStream out = output) {
      byte[] buffer = new byte[65536];
      // read returns -1 at end of input; a blocking read into a non-empty buffer never returns 0.
      for (int count; (count = stream.read(buffer)) > 0; ) out.write(buffer, 0, count);
    }
  }
}
