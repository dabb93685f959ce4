/*
 * Tests ReelVideo, which records a file through begin, repeated frame and audio calls, and finish.
 * In the silent test, the file is expected to hold exactly each frame's luma bytes followed by its
 * chroma bytes, in order. Every call returns a success flag, which the tests assert, and begin
 * returns false instead of throwing when it cannot create the file.
 */
package com.telrolin.ymq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReelVideoTest {
  /**
   * The file name is reused by every test, so each recording replaces the last.
   */
  private final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "reel.mp4");

  /** Records three 8x4 frames, each with its own bytes, and returns what they should write. */
  private byte[] record(ReelVideo video, boolean sound) {
    ByteArrayOutputStream expected = new ByteArrayOutputStream();
    for (int index = 0; index < 3; index++) {
      // An 8x4 frame has 32 luma bytes and 16 chroma bytes: 4x2 interleaved U,V pairs at half
      // resolution.
      byte[] y = new byte[32];
      byte[] chroma = new byte[16];
      // Each frame starts at its own offset, so a reordered frame or plane would fail the
      // comparison. Frame 1 luma runs 64 to 95 and its chroma 104 to 119.
      for (int at = 0; at < y.length; at++) y[at] = (byte) (index * 64 + at);
      for (int at = 0; at < chroma.length; at++) chroma[at] = (byte) (index * 64 + 40 + at);
      assertTrue(video.frame(y, chroma, index));
      if (sound) assertTrue(video.audio(new byte[400], 2));
      expected.writeBytes(y);
      expected.writeBytes(chroma);
    }
    return expected.toByteArray();
  }

  @Test
  public void writesEachFramesLumaThenChromaPairs() throws Exception {
    ReelVideo video = new ReelVideo();
    // The last two arguments are zero with no sound, and 2 and 44100 when audio is recorded.
    assertTrue(video.begin(file.getPath(), 8, 4, 30, 0, 0));
    byte[] expected = record(video, false);
    assertTrue(video.finish());
    assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
  }

  @Test
  public void recordsWithSound() {
    ReelVideo video = new ReelVideo();
    assertTrue(video.begin(file.getPath(), 8, 4, 30, 2, 44100));
    record(video, true);
    // With sound, only success is checked, not the file's bytes.
    assertTrue(video.finish());
  }

  @Test
  public void beginFailsWhereTheFileCannotBeMade() {
    // The parent path passes through reel.mp4 as if it were a directory, so the file cannot be
    // created.
    assertFalse(new ReelVideo().begin(new File(file, "missing/reel.mp4").getPath(), 8, 4, 30, 0, 0));
  }
}
