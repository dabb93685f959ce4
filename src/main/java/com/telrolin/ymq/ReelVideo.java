/*
 * Encodes raw YUV frames to H.264 and optional interleaved 16-bit PCM to AAC with MediaCodec,
 * muxing both into one MP4. Call begin once, then frame and audio as data arrives, then finish or
 * cancel; each instance writes one file. Both encoders go through one drain routine, which adds
 * each track when its output format appears. It starts the muxer only once every expected track
 * exists and keeps earlier samples in pending until then. Video timestamps come from the frame
 * index, and audio timestamps from a running count of PCM frames.
 */
package com.telrolin.ymq;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/** Writes an MP4 from frames pushed one at a time. */
public final class ReelVideo {
  private static final String TAG = "YMQReel";

  /**
   * Reused by every video drain; each audio drain gets a fresh BufferInfo instead.
   */
  private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
  private MediaCodec codec;
  private MediaMuxer muxer;
  private int width;
  private int height;
  private int fps;
  /**
   * Muxer track indices stay -1 until the matching encoder reports its output format.
   */
  private int track = -1;
  /**
   * True after muxer.start; samples are written directly only while it is set.
   */
  private boolean muxing;
  /**
   * Each entry is {track index, direct copy of the sample, BufferInfo with offset 0}, written in
   * order when the muxer starts.
   */
  private final ArrayList<Object[]> pending = new ArrayList<>();

  // Optional soundtrack; absent when channels is not positive.
  private MediaCodec audio;
  private int channels;
  private int sampleRate;
  /**
   * Number of PCM frames (one sample per channel) queued so far, used for audio timestamps.
   */
  private long audioFrames;
  private int audioTrack = -1;

  /** Returns false when no encoder exists or the file cannot be created. */
  public boolean begin(String path, int width, int height, int fps, int channels, int sampleRate) {
    this.width = width;
    this.height = height;
    this.fps = fps;
    this.channels = channels;
    this.sampleRate = sampleRate;
    try {
      MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
      format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
      // For example, 1280x720 at 30 fps gives 1280*720*30/5 = 5,529,600 bits per second.
      format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * fps / 5);
      format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
      // One key frame every second.
      format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
      codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
      codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      codec.start();
      if (channels > 0) {
        MediaFormat aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        aac.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // 160 kbps at 44.1 kHz or more, 64 kbps below that.
        aac.setInteger(MediaFormat.KEY_BIT_RATE, sampleRate >= 44100 ? 160000 : 64000);
        aac.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 65536);
        audio = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        audio.configure(aac, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        audio.start();
      }
      // The muxer is created last, without tracks; drain adds them as the encoders report formats.
      muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
      return true;
    } catch (Exception error) {
      Log.w(TAG, "Encoder unavailable", error);
      // Releases whichever encoders had already started before the failure.
      cancel();
      return false;
    }
  }

  /**
   * y holds width*height luma bytes row by row, and chroma holds interleaved U,V pairs, width/2
   * per row for height/2 rows. index is the frame number. Returns false when no input buffer frees
   * up or any step throws.
   */
  public boolean frame(byte[] y, byte[] chroma, int index) {
    try {
      int buffer = nextInput();
      if (buffer < 0) return false;
      Image image = codec.getInputImage(buffer);
      if (image == null) return false;
      Image.Plane[] planes = image.getPlanes();
      ByteBuffer out = planes[0].getBuffer();
      int outRow = planes[0].getRowStride();
      int outPixel = planes[0].getPixelStride();
      for (int row = 0; row < height; row++) {
        // Tightly packed luma rows are copied with one bulk put per row; otherwise each byte goes
        // to its pixel-stride position.
        if (outPixel == 1) {
          out.position(row * outRow);
          out.put(y, row * width, width);
        } else {
          for (int column = 0; column < width; column++) out.put(row * outRow + column * outPixel, y[row * width + column]);
        }
      }
      ByteBuffer uBuffer = planes[1].getBuffer();
      ByteBuffer vBuffer = planes[2].getBuffer();
      int uRow = planes[1].getRowStride(), uPixel = planes[1].getPixelStride();
      int vRow = planes[2].getRowStride(), vPixel = planes[2].getPixelStride();
      int pairs = width / 2;
      for (int row = 0; row < height / 2; row++) {
        for (int column = 0; column < pairs; column++) {
          // U is at 2*(row*pairs+column) and V follows it; with width 4, row 1 and column 1 give
          // pairs 2, so U is at 6 and V at 7.
          int source = (row * pairs + column) * 2;
          uBuffer.put(row * uRow + column * uPixel, chroma[source]);
          vBuffer.put(row * vRow + column * vPixel, chroma[source + 1]);
        }
      }
      // The size is the 4:2:0 total of width*height*3/2, and frame 45 at 30 fps gets 45*1000000/30
      // = 1,500,000 microseconds.
      codec.queueInputBuffer(buffer, 0, width * height * 3 / 2, index * 1000000L / fps, 0);
      // A non-blocking drain keeps output moving so the encoder can hand back input buffers.
      drain(codec, false);
      return true;
    } catch (Exception error) {
      Log.w(TAG, "Frame failed", error);
      return false;
    }
  }

  /** Feeds interleaved 16-bit PCM bytes; true (and does nothing) while no sound was wanted. */
  public boolean audio(byte[] pcm, int channels) {
    if (audio == null) return true;
    try {
      int offset = 0;
      while (offset < pcm.length) {
        int buffer = -1;
        // Up to 200 waits of 10 ms each (about 2 s), draining output between tries to free an
        // input buffer.
        for (int attempt = 0; attempt < 200 && buffer < 0; attempt++) {
          buffer = audio.dequeueInputBuffer(10000);
          if (buffer < 0) drain(audio, false);
        }
        if (buffer < 0) return false;
        ByteBuffer input = audio.getInputBuffer(buffer);
        int count = Math.min(input.remaining(), pcm.length - offset);
        // Trims the count to whole frames from the channel count given to begin; with 2 channels a
        // frame is 4 bytes, so 4099 bytes become 4096.
        count -= count % (this.channels * 2);
        input.put(pcm, offset, count);
        // With 24,000 frames already queued at 48,000 Hz, this buffer starts at 500,000
        // microseconds.
        audio.queueInputBuffer(buffer, 0, count, audioFrames * 1000000L / sampleRate, 0);
        audioFrames += count / (this.channels * 2);
        offset += count;
      }
      drain(audio, false);
      return true;
    } catch (Exception error) {
      Log.w(TAG, "Sound failed", error);
      return false;
    }
  }

  /** Finishes the file. Returns false when any stage failed; the file is then incomplete. */
  public boolean finish() {
    try {
      // The video end-of-stream marker is an empty input buffer.
      int buffer = nextInput();
      if (buffer < 0) return false;
      codec.queueInputBuffer(buffer, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
      if (audio != null) {
        // Waits up to one second for an audio input buffer; without one no end marker is queued,
        // so the audio drain can only stop by timing out, which makes finish return false.
        int inputBuffer = audio.dequeueInputBuffer(1000000);
        if (inputBuffer >= 0)
          audio.queueInputBuffer(inputBuffer, 0, 0, audioFrames * 1000000L / sampleRate, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
      }
      // Draining to the end can still add tracks, start the muxer and flush pending.
      boolean finished = drain(codec, true);
      if (audio != null) finished &= drain(audio, true);
      if (muxing) muxer.stop();
      release();
      // Success needs every encoder to reach end of stream and the muxer to have started.
      return finished && muxing;
    } catch (Exception error) {
      Log.w(TAG, "Finish failed", error);
      cancel();
      return false;
    }
  }

  /** Stops the muxer if it is running and releases the encoders and the muxer. */
  public void cancel() {
    // Errors from stop are swallowed so the release below still runs.
    try { if (muxing) muxer.stop(); } catch (Exception error) {}
    muxing = false;
    release();
  }

  private void release() {
    // Each part is released in its own try so one failure leaves the others to be freed; nulling
    // the fields lets release run again without touching released objects.
    try { if (codec != null) { codec.stop(); codec.release(); } } catch (Exception error) {}
    try { if (audio != null) { audio.stop(); audio.release(); } } catch (Exception error) {}
    try { if (muxer != null) muxer.release(); } catch (Exception error) {}
    codec = null;
    audio = null;
    muxer = null;
  }

  private int nextInput() {
    // Up to 200 waits of 10 ms, draining output between tries so the encoder can free an input
    // buffer; -1 after about 2 s without one.
    for (int attempt = 0; attempt < 200; attempt++) {
      int buffer = codec.dequeueInputBuffer(10000);
      if (buffer >= 0) return buffer;
      drain(codec, false);
    }
    return -1;
  }

  private boolean drain(MediaCodec source, boolean endOfStream) {
    MediaCodec.BufferInfo codecInfo = source == codec ? info : new MediaCodec.BufferInfo();
    int quiet = 0;
    while (true) {
      // Without end of stream this returns as soon as no output is ready. At end of stream it
      // polls every 10 ms and returns false after 500 empty polls, about 5 s.
      int result = source.dequeueOutputBuffer(codecInfo, endOfStream ? 10000 : 0);
      if (result == MediaCodec.INFO_TRY_AGAIN_LATER) {
        if (endOfStream && ++quiet <= 500) continue;
        return false;
      }
      if (result == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        // Each encoder reports its format once, and the new index is stored for whichever encoder
        // is draining.
        int addedTrack = muxer.addTrack(source.getOutputFormat());
        if (source == codec) track = addedTrack; else audioTrack = addedTrack;
        // MediaMuxer accepts no tracks after start, so it starts only when the video track exists
        // and, if sound was requested, the audio track as well.
        if (track >= 0 && (audio == null || audioTrack >= 0)) {
          muxer.start();
          muxing = true;
          for (Object[] sample : pending) muxer.writeSampleData((Integer) sample[0], (ByteBuffer) sample[1], (MediaCodec.BufferInfo) sample[2]);
          pending.clear();
        }
        continue;
      }
      // Other negative codes are skipped, and polling continues.
      if (result < 0) continue;
      ByteBuffer buffer = source.getOutputBuffer(result);
      // Codec config buffers are not written as samples; zeroing the size makes the check below
      // skip them.
      if ((codecInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) codecInfo.size = 0;
      if (codecInfo.size > 0 && buffer != null) {
        buffer.position(codecInfo.offset);
        buffer.limit(codecInfo.offset + codecInfo.size);
        int trackId = source == codec ? track : audioTrack;
        if (muxing) {
          muxer.writeSampleData(trackId, buffer, codecInfo);
        } else {
          // Samples produced before the muxer starts are copied and written once all tracks exist.
          ByteBuffer copy = ByteBuffer.allocateDirect(codecInfo.size);
          copy.put(buffer);
          copy.flip();
          MediaCodec.BufferInfo stored = new MediaCodec.BufferInfo();
          // The copy starts at position 0, so the stored info uses offset 0 instead of the codec's
          // offset.
          stored.set(0, codecInfo.size, codecInfo.presentationTimeUs, codecInfo.flags);
          pending.add(new Object[]{trackId, copy, stored});
        }
      }
      // Every output buffer goes back to the codec, whether it was written, stored or skipped.
      source.releaseOutputBuffer(result, false);
      // True is returned only after the end-of-stream buffer has passed through.
      if ((codecInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return true;
    }
  }
}
