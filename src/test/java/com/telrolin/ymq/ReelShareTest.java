/*
 * Tests ReelShare, which passes a recording to other apps or the shared media collection. share
 * copies the file into ReelFiles.folder and starts a chooser around an ACTION_SEND intent. That
 * intent carries the file's reelfiles content URI and a read grant. save inserts a pending
 * MediaStore entry, writes the bytes into it and then clears the pending flag, or deletes the
 * entry if the write fails. Robolectric's ShadowContentResolver records each insert, update and
 * delete, and registerOutputStream captures what is written to a given URI.
 */
package com.telrolin.ymq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class ReelShareTest {
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  private final byte[] bytes = {7, 6, 5, 4};

  /**
   * Recordings are made in the files dir, outside the served folder, so share has to copy them
   * before they can be offered.
   */
  private File recording(String name) throws Exception {
    File file = new File(activity.getFilesDir(), name);
    Files.write(file.toPath(), bytes);
    return file;
  }

  @Test
  public void sharesACachedCopyThroughAChooser() throws Exception {
    ReelShare.share(activity, recording("reel.mp4").getPath(), "video/mp4", "My reign");

    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("video/mp4", send.getType());
    assertEquals(Uri.parse("content://com.telrolin.yesmyqueen.reelfiles/reel.mp4"),
        send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    assertEquals("My reign", send.getStringExtra(Intent.EXTRA_TEXT));
    // Without the read grant, the receiving app could not open the content URI.
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    File cached = new File(ReelFiles.folder(activity), "reel.mp4");
    assertArrayEquals(bytes, Files.readAllBytes(cached.toPath()));

    // Sharing the cached copy itself must not truncate it.
    ReelShare.share(activity, cached.getPath(), "video/mp4", "");
    // An empty text argument leaves EXTRA_TEXT off entirely rather than sending "".
    assertFalse(shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
        .hasExtra(Intent.EXTRA_TEXT));
    // Copying the cached file onto itself must still leave all four bytes in place.
    assertArrayEquals(bytes, Files.readAllBytes(cached.toPath()));
  }

  @Test
  public void savesIntoMediaStoreAndClearsPending() throws Exception {
    // The test expects id 1, the first row inserted into the image collection, so the stream is
    // registered there before save runs.
    Uri entry = ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), 1);
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
    resolver.registerOutputStream(entry, written);

    assertTrue(ReelShare.canSave());
    // The false flag selects the image path: shot.png goes to Pictures with MIME type image/png.
    assertTrue(ReelShare.save(activity, recording("shot.png").getPath(), false));

    ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
    assertEquals("shot.png", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    assertEquals("image/png", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    assertEquals("Pictures/Yes My Queen", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    // The entry is inserted with IS_PENDING 1 and cleared to 0 only after all bytes are written.
    assertEquals(1, (int) values.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    assertArrayEquals(bytes, written.toByteArray());
    ShadowContentResolver.UpdateStatement update = resolver.getUpdateStatements().get(0);
    assertEquals(entry, update.getUri());
    assertEquals(0, (int) update.getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    // A successful save must not delete the entry it just filled.
    assertTrue(resolver.getDeletedUris().isEmpty());
  }

  @Test
  public void aFailedSaveDeletesItsEntry() {
    ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
    // gone.mp4 is never written, so the copy fails. The true flag routes the entry to the video
    // collection.
    assertFalse(ReelShare.save(activity, new File(activity.getFilesDir(), "gone.mp4").getPath(), true));

    Uri entry = ContentUris.withAppendedId(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), 1);
    assertEquals("Movies/Yes My Queen",
        resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    // On failure, the inserted entry is deleted and no update clears its pending flag.
    assertEquals(List.of(entry), resolver.getDeletedUris());
    assertTrue(resolver.getUpdateStatements().isEmpty());
  }
}
