/*
 * Tests ReelFiles as a content provider reached through the ContentResolver at the reelfiles
 * authority. It serves files from ReelFiles.folder by their bare name. The first test writes a
 * file into that folder and reads back its name, size, bytes and MIME types. The second checks
 * that names which leave the folder, are hidden or do not exist give no cursor and no stream.
 */
package com.telrolin.ymq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReelFilesTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final ContentResolver resolver = context.getContentResolver();

  private static Uri reel(String name) {
    // The name is appended as is, so an encoded slash such as %2F stays inside one path segment.
    return Uri.parse("content://com.telrolin.yesmyqueen.reelfiles/" + name);
  }

  @Test
  public void servesARecordingThroughTheDeclaredAuthority() throws Exception {
    byte[] bytes = {1, 2, 3, 4, 5};
    Files.write(new File(ReelFiles.folder(context), "clip.mp4").toPath(), bytes);

    try (Cursor cursor = resolver.query(reel("clip.mp4"), null, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      assertEquals("clip.mp4", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
      // SIZE reports the file's byte count, here the five bytes written above.
      assertEquals(5, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
    }
    try (InputStream input = resolver.openInputStream(reel("clip.mp4"))) {
      assertArrayEquals(bytes, input.readAllBytes());
    }
    assertEquals("video/mp4", resolver.getType(reel("clip.mp4")));
    // No shot.png exists, yet its type is image/png, so getType judges by the extension alone.
    assertEquals("image/png", resolver.getType(reel("shot.png")));
  }

  @Test
  public void refusesNestedHiddenAndMissingNames() throws Exception {
    // This file sits outside the served folder and is the target of the encoded "..%2Fsecret"
    // name.
    Files.write(new File(context.getCacheDir(), "secret").toPath(), new byte[]{9});
    Files.write(new File(ReelFiles.folder(context), ".hidden").toPath(), new byte[]{9});

    for (String name : new String[]{"..%2Fsecret", "..", ".hidden", "missing.mp4"}) {
      // Each rejected name must give a null query and a FileNotFoundException on open: an escape,
      // the parent, a dot-prefixed file and an absent file.
      assertNull(name, resolver.query(reel(name), null, null, null, null));
      assertThrows(name, FileNotFoundException.class, () -> resolver.openInputStream(reel(name)));
    }
  }
}
