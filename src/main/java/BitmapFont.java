/*
 * Draws text with a proportional bitmap font cut from one strip image, and also draws a beveled
 * frame and offers small string-formatting helpers. A static initializer reads a width and offset
 * record for each glyph and slices the strip into 162 glyph images before any method runs.
 * drawText and textWidth then map each character to the same glyph index, so measured widths match
 * what is drawn. All state is static and shared, and it is loaded once when the class loads.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BitmapFont {

  private static int colorFace = 0xD4D0C8;
  private static int colorHighlight = 0xFFFFFF;
  private static int colorShadow = 0x808080;
  private static int colorDark = 0x000000;

  /**
   * Indexed by character code minus 32 after remapping: slots 0–95 hold codes 32–127, slots 96 and
   * 97 hold 1025 and 1105, and slots 98–161 hold 1040–1103.
   */
  private static int[] glyphOffsets = new int[162];
  private static byte[] glyphWidths = new byte[162];
  private static Vector glyphImages = new Vector();

  private static int fontHeight;

  static {
    InputStream istrm = null;
    try {

      Image font = Image.createImage("/font.png");
      fontHeight = font.getHeight();
      istrm = Class.forName("javax.microedition.lcdui.Graphics").getResourceAsStream(
          "/font.dat");
      // Each record is three bytes: a big-endian 16-bit x offset into the strip, then a width
      // byte; the glyph is that column range at the full strip height.
      for (int i = 0; i < 162; i++) {
        glyphOffsets[i] = ((istrm.read() << 8) | (istrm.read()));
        glyphWidths[i] = (byte) istrm.read();
        glyphImages.addElement(Image.createImage(
            font,
            glyphOffsets[i],
            0,
            glyphWidths[i],
            fontHeight,
            Sprite.TRANS_NONE));
      }
    }
    catch (Exception e) {
    }
    // Sits outside the loading try block, so closing is attempted even when loading stops part
    // way.
    try {
      istrm.close();
    }
    catch (Exception e) {
    }
  }

  /**
   * Paints a raised bevel at the graphics origin: a face fill, white lines one pixel in along the
   * top and left, grey lines one pixel in along the bottom and right, and black on the outermost
   * bottom and right edges.
   */
  public static void drawFrame(Graphics g, int x, int y, int width, int height) {
    g.setColor(colorFace);
    g.fillRect(0, 0, width, height);
    g.setColor(colorHighlight);
    g.drawLine(1, 1, width - 2, 1);
    g.drawLine(1, 1, 1, height - 2);
    g.setColor(colorShadow);
    g.drawLine(width - 2, 1, width - 2, height - 2);
    g.drawLine(1, height - 2, width - 2, height - 2);
    g.setColor(colorDark);
    g.drawLine(width - 1, 0, width - 1, height - 1);
    g.drawLine(0, height - 1, width - 1, height - 1);
  }

  public static void drawText(Graphics g, String txt, int x, int y) {
    char[] ch = txt.toCharArray();

    for (int i = 0; i < ch.length; i++) {
      int c = ch[i];
      // Example: code 1040 becomes 130, then index 98 after the shift by 32; codes 1025 and 1105
      // take slots 96 and 97.
      if (c >= 128) {
        if (c == 1025) {
          c = 128;
        }
        else if (c == 1105) {
          c = 129;
        }
        else if (c >= 1040 && c <= 1103) {
          c -= 910;
        }
      }
      c -= 32;
      // Codes outside the table fall back to index 31, which is the glyph for code 63 ('?').
      if (c < 0 | c >= 162) {
        c = 31;
      }
      int width = glyphWidths[c];
      g.drawImage(
          (Image) glyphImages.elementAt(c),
          x,
          y,
          0);
      // Glyphs sit one pixel apart, so the pen advances by the glyph width plus one.
      x += width + 1;
    }
  }

  /**
   * Uses the same mapping as drawText, so a change to one must also be made in the other; the
   * total includes the gap after the last glyph, so glyphs 5 and 6 pixels wide give 13.
   */
  public static int textWidth(String txt) {
    int w = 0;
    char[] ch = txt.toCharArray();
    for (int i = 0; i < ch.length; i++) {
      int c = ch[i];
      if (c >= 128) {
        if (c == 1025) {
          c = 128;
        }
        else if (c == 1105) {
          c = 129;
        }
        else if (c >= 1040 && c <= 1103) {
          c -= 910;
        }
      }
      c -= 32;
      if (c < 0 | c >= 162) {
        c = 31;
      }
      w += glyphWidths[c] + 1;
    }
    return w;
  }

  public static int getFontHeight() {
    return fontHeight;
  }

  /**
   * Upper-cases a–z and codes 1072–1103 by subtracting 32, and maps 1105 to 1025; null or empty
   * input gives an empty string.
   */
  public static String toUpperCase(String text) {
    if (text == null || text.equals("")) return "";
    char[] t = text.toCharArray();
    for (int i = 0; i < t.length; i++) {
      if (t[i] >= 1072 && t[i] <= 1103) {
        t[i] -= 32;
      }
      else if (t[i] >= 97 && t[i] <= 122) {
        t[i] -= 32;
      }
      else if (t[i] == 1105) {
        t[i] = 1025;
      }
    }
    return String.valueOf(t);
  }

  /**
   * Left-pads with zeros to at least two characters: 7 gives "07", while 123 stays "123".
   */
  public static String formatTwoDigits(int val, int base) {
    String str = "" + val;
    while (str.length() < 2) {
      str = "0" + str;
    }
    return str;
  }

  /**
   * Uses decimal steps and integer division, so 999 stays in bytes, 1500 shows as 1 with the
   * kilobyte unit, and 2500000 shows as 2 with the megabyte unit.
   */
  public static String formatSize(long size) {
    return size < 1000 ? "" + size + " байт" : size < 1000000 ? "" + (size / 1000) + " Кб" : ""
        + (size / 1000000) + " Мб";
  }

}
