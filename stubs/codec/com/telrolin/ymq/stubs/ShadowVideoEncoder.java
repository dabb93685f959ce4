// Stand-in for a device's video encoder: Robolectric's MediaCodec passes samples through but hands
// out no input image, so this shadow lays one over the codec's own input buffer.
package com.telrolin.ymq.stubs;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

@Implements(MediaCodec.class)
public class ShadowVideoEncoder extends ShadowMediaCodec {
  /** Input buffers hold one 1280x720 frame of 4:2:0; the encoder's output is its input. */
  private static final int FRAME_SIZE = 1280 * 720 * 3 / 2;

  @Implementation
  @Override
  protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
    // Robolectric clears registered codecs between tests, so each codec registers it anew.
    addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecConfig(FRAME_SIZE, FRAME_SIZE, (input, output) -> output.put(input)));
    super.__constructor__(name, nameIsType, encoder);
  }

  /** Semi-planar 4:2:0 over the input buffer: Y, then U and V interleaved. */
  @Implementation
  protected Image getImage(boolean input, int index) {
    ByteBuffer buffer = getBuffer(input, index);
    MediaFormat format = getInputFormat();
    int width = format.getInteger(MediaFormat.KEY_WIDTH);
    int height = format.getInteger(MediaFormat.KEY_HEIGHT);
    Image.Plane[] planes = {
        plane(buffer, 0, width, 1), plane(buffer, width * height, width, 2), plane(buffer, width * height + 1, width, 2)};
    return new Image() {
      @Override public int getFormat() { return ImageFormat.YUV_420_888; }
      @Override public int getWidth() { return width; }
      @Override public int getHeight() { return height; }
      @Override public long getTimestamp() { return 0; }
      @Override public int getTransform() { return 0; }
      @Override public int getScalingMode() { return 0; }
      @Override public Image.Plane[] getPlanes() { return planes; }
      @Override public void close() {}
    };
  }

  private static Image.Plane plane(ByteBuffer buffer, int start, int rowStride, int pixelStride) {
    ByteBuffer view = buffer.duplicate();
    view.clear().position(start);
    ByteBuffer slice = view.slice();
    return new Image.Plane() {
      @Override public int getRowStride() { return rowStride; }
      @Override public int getPixelStride() { return pixelStride; }
      @Override public ByteBuffer getBuffer() { return slice; }
    };
  }
}
