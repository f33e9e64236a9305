import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Frames of a palette sprite, measured, scaled and drawn as the backdrop, font and menu icons are.
 */
public class BackdropImageTest
{
  static final int GREEN = 0xFF00FF00;
  static final int RED = 0xFFFF0000;

  @BeforeClass
  public static void start() throws Exception
  {
    Emulator.start();
  }

  /**
   * A sprite as loadFrom reads it: frames of raw 8-bit indices into one ARGB palette, and group 0
   * holding the records, given as frame and x pairs.
   */
  static byte[] sprite(int[] widths, byte[][] pixels, int[] records, int... palette)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    write(out, 0, 2);
    write(out, 0x01000000, 4);
    write(out, widths.length, 2);
    for (int i = 0; i < widths.length; i++)
    {
      out.write(widths[i]);
      // Each frame's height is its pixel count over its width, so the count must be a whole
      // multiple of the width, and width and height must each fit in one byte.
      out.write(pixels[i].length / widths[i]);
    }
    write(out, records.length / 2, 2);
    for (int i = 0; i < records.length; i += 2)
    {
      // A record packs the frame into the low byte and x into the next, so x -4 is stored as 0xFC.
      write(out, records[i] & 0xff | (records[i + 1] & 0xff) << 8, 4);
    }
    write(out, 1, 2);
    write(out, records.length / 2, 4);
    write(out, 0, 8);
    write(out, 0x8888, 2);
    // The colour count goes in the high byte, so a palette holds at most 255 colours.
    write(out, 1 | palette.length << 8, 2);
    for (int i = 0; i < palette.length; i++)
    {
      write(out, palette[i], 4);
    }
    write(out, 22018, 2);
    for (int i = 0; i < pixels.length; i++)
    {
      write(out, pixels[i].length, 2);
      out.write(pixels[i], 0, pixels[i].length);
    }
    return out.toByteArray();
  }

  static void write(ByteArrayOutputStream out, int value, int bytes)
  {
    for (int i = 0; i < bytes; i++)
    {
      // Bytes past the fourth are written as zero, which is how the 8-byte field becomes all
      // zeros.
      out.write(i < 4 ? value >> 8 * i : 0);
    }
  }

  static byte[] filled(int count, int index)
  {
    byte[] pixels = new byte[count];
    java.util.Arrays.fill(pixels, (byte) index);
    return pixels;
  }

  static int pixel(Image image, int x, int y)
  {
    int[] pixel = new int[1];
    image.getRGB(pixel, 0, 1, x, y, 1, 1);
    return pixel[0];
  }

  @Test
  public void theBoundsTakeInALaterRecordFurtherLeft()
  {
    BackdropImage sprite = new BackdropImage();
    sprite.loadFrom(sprite(new int[] {8}, new byte[][] {filled(64, 0)}, new int[] {0, 0, 0, -4}, GREEN), 0);
    // The 8-wide frame placed at x 0 and at x -4 spans -4 to 8, which is 12.
    assertEquals(12, sprite.getSequenceWidth(0));
  }

  @Test
  public void framesFrom128OnAndFlippedFramesAreDrawn()
  {
    // 130 frames, so the records can name frames 128 and 129, values past the signed byte range.
    byte[][] frames = new byte[130][];
    int[] widths = new int[130];
    for (int i = 0; i < 130; i++)
    {
      widths[i] = 1;
      frames[i] = filled(1, i == 128 ? 1 : 0);
    }
    widths[129] = 2;
    frames[129] = new byte[] {1, 2};
    BackdropImage sprite = new BackdropImage();
    sprite.loadFrom(sprite(widths, frames, new int[] {128, 0, 129, 1}, 0, GREEN, RED), 0);
    Image screen = Image.createImage(4, 1);
    // flipped, the records land mirrored about x = 3: frame 128 at 2, frame 129 at 0 and 1
    sprite.drawSequence(screen.getGraphics(), 0, 3, 0, 1);
    assertEquals(GREEN, pixel(screen, 2, 0));
    assertEquals(RED, pixel(screen, 0, 0));
    assertEquals(GREEN, pixel(screen, 1, 0));
  }

  @Test
  public void aScaledFrameIsSampledFromItsOwnPixels()
  {
    // the 176 x 220 canvas against the 240 x 320 layout halves a 4 x 4 frame; the two frames
    // before it put its pixels past offset 65535
    BackdropImage sprite = new BackdropImage();
    sprite.configure(1, false, 0);
    sprite.loadFrom(sprite(new int[] {200, 200, 4}, new byte[][] {filled(40000, 0), filled(40000, 0), filled(16, 1)},
      new int[] {2, 0}, RED, GREEN), 0);
    sprite.applyScaling();
    assertEquals(2, sprite.getFrameWidth(2));
    // decodeFrame gives the frame's ARGB pixels; the halved 2 x 2 frame must still be green.
    assertEquals(GREEN, sprite.decodeFrame(2, 0)[0]);
  }

  @Test
  public void scaleModeTwoUpscalesAFramePreparedOrNot()
  {
    // a canvas twice the 176 x 220 layout doubles each frame
    Game.canvasWidth = 352;
    Game.canvasHeight = 440;
    BackdropImage prepared = new BackdropImage();
    prepared.configure(2, false, 1);
    BackdropImage drawn = new BackdropImage();
    drawn.configure(2, false, 1);
    // configure reads the canvas size at the moment it is called, and the size is put back so
    // later tests see the emulator's screen.
    Game.canvasWidth = Game.screenWidth;
    Game.canvasHeight = Game.screenHeight;
    // 128 x 200 scaled pixels are more than scratchPixels holds, so they go in two bands
    prepared.loadFrom(sprite(new int[] {64}, new byte[][] {filled(6400, 1)}, new int[] {0, 0}, 0, GREEN), 0);
    prepared.applyScaling();
    prepared.prepareFrames(0, 0, -1, -1);
    assertEquals(GREEN, pixel(prepared.frameImages[0][0], 127, 199));
    drawn.loadFrom(sprite(new int[] {8}, new byte[][] {filled(64, 1)}, new int[] {0, 0}, 0, GREEN), 0);
    drawn.applyScaling();
    Image screen = Image.createImage(16, 16);
    drawn.drawSequence(screen.getGraphics(), 0, 0, 0, 0);
    // The 8 x 8 frame doubled is 16 x 16, so its last pixel is at 15, 15.
    assertEquals(GREEN, pixel(screen, 15, 15));
  }
}
