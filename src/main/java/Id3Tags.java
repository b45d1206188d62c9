import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Title, artist and album of one MP3 file: load() reads them from its ID3 v1 tag, loadV2() from its
 * ID3 v2 tag; save builds the file anew with both tags.
 */
public final class Id3Tags {

  public String title = "";
  public String artist = "";
  public String album = "";

  private String path;
  private AppController controller;
  /**
   * Read on first use only; load, loadV2 and save share it.
   */
  private byte[] data;

  public Id3Tags(String path, AppController controller) {
    this.path = path;
    this.controller = controller;
  }

  /**
   * The file's bytes, read once for both versions.
   */
  private byte[] data() throws IOException {
    if (data == null) {
      data = controller.readFile(path);
    }
    return data;
  }

  private boolean hasV1() throws IOException {
    byte[] d = data();
    // The v1 tag is the last 128 bytes, starting "TAG"; files shorter than that have none.
    int i = d.length - 128;
    return i >= 0 && d[i] == 'T' && d[i + 1] == 'A' && d[i + 2] == 'G';
  }

  public void load() {
    title = artist = album = "";
    try {
      if (hasV1()) {
        int i = data.length - 128;
        // Title, artist and album are 30 bytes each at 3, 33 and 63 from the tag's start.
        title = v1Field(i + 3);
        artist = v1Field(i + 33);
        album = v1Field(i + 63);
      }
    }
    catch (Exception e) {
    }
  }

  /**
   * A 30-byte field, cut at the first NUL byte, with trailing spaces trimmed.
   */
  private String v1Field(int off) {
    int end = off;
    // A field filling all 30 bytes has no NUL.
    while (end < off + 30 && data[end] != 0) {
      end++;
    }
    while (end > off && data[end - 1] == ' ') {
      end--;
    }
    return decode1251(data, off, end);
  }

  public void loadV2() {
    title = artist = album = "";
    try {
      frames(null, false);
    }
    catch (Exception e) {
    }
  }

  /**
   * Walks the frames of the ID3 v2.3 or v2.4 tag at the start of the file: TIT2, TPE1 and TALB
   * fill the fields; the other frames are copied to keep in v2.3 form, APIC less when dropPicture.
   * Returns where the audio starts.
   */
  private int frames(ByteArrayOutputStream keep, boolean dropPicture) throws IOException {
    byte[] d = data();
    if (d.length < 10 || d[0] != 'I' || d[1] != 'D' || d[2] != '3') {
      return 0;
    }
    // v2.4 frame sizes are synch-safe like the tag's own; v2.3 ones are plain.
    boolean v24 = d[3] == 4;
    // The header is 10 bytes and its size, synch-safe in bytes 6..9, excludes it: 00 00 02 01
    // gives 2 * 128 + 1 = 257, so frames end at 267.
    int end = 10 + size(d, 6, true);
    int pos = 10;
    // Stops where no full 10-byte frame header fits or padding starts.
    while (pos + 10 <= end && d[pos] != 0) {
      String id = new String(d, pos, 4);
      int size = size(d, pos + 4, v24);
      int from = pos + 10;
      pos = from + size;
      if (id.equals("TIT2")) {
        title = text(d, from, pos);
      }
      else if (id.equals("TPE1")) {
        artist = text(d, from, pos);
      }
      else if (id.equals("TALB")) {
        album = text(d, from, pos);
      }
      else if (keep != null && !(dropPicture && id.equals("APIC"))) {
        // Rewritten in v2.3 form: the id, the size as a plain number, then the two flag bytes and
        // the body as they were.
        keep.write(d, from - 10, 4);
        writeSize(keep, size, false);
        keep.write(d, from - 2, 2 + size);
      }
    }
    return end;
  }

  private static int size(byte[] d, int off, boolean synchSafe) {
    int n = 0;
    for (int i = off; i < off + 4; i++) {
      // Synch-safe numbers use 7 bits of each byte, 28 bits in all.
      n = synchSafe ? n << 7 | d[i] & 0x7F : n << 8 | d[i] & 0xFF;
    }
    return n;
  }

  private static void writeSize(ByteArrayOutputStream out, int n, boolean synchSafe) {
    for (int i = 3; i >= 0; i--) {
      // write(int) keeps only the low 8 bits, so the plain form needs no mask.
      out.write(synchSafe ? n >> 7 * i & 0x7F : n >> 8 * i);
    }
  }

  /**
   * A text frame's value: encoding 0 Windows-1251, 1 UTF-16 with its byte order mark, 2 UTF-16BE,
   * 3 UTF-8; cut at the first NUL.
   */
  private static String text(byte[] d, int from, int to) throws IOException {
    if (from >= to) {
      return "";
    }
    int encoding = d[from++];
    String s;
    if (encoding == 0) {
      s = decode1251(d, from, to);
    }
    else if (encoding == 3) {
      s = new String(d, from, to - from, "UTF-8");
    }
    else {
      boolean littleEndian = false;
      if (encoding == 1 && to - from >= 2) {
        // A byte order mark FF FE means little endian; FE FF or no mark, big endian.
        littleEndian = (d[from] & 0xFF) == 0xFF;
        from += 2;
      }
      StringBuffer sb = new StringBuffer();
      // An odd last byte is dropped.
      for (; from + 1 < to; from += 2) {
        int a = d[from] & 0xFF;
        int b = d[from + 1] & 0xFF;
        sb.append((char) (littleEndian ? b << 8 | a : a << 8 | b));
      }
      s = sb.toString();
    }
    int nul = s.indexOf('\0');
    return nul < 0 ? s : s.substring(0, nul);
  }

  /**
   * Windows-1251, which CLDC cannot decode: ASCII as it is, А..я at 0xC0..0xFF, Ё at 0xA8 and ё at
   * 0xB8.
   */
  private static String decode1251(byte[] d, int from, int to) {
    StringBuffer sb = new StringBuffer();
    for (int i = from; i < to; i++) {
      int c = d[i] & 0xFF;
      // 0xC0 + 0x350 = 0x410 (А, 1040) and 0xFF becomes 0x44F (я); bytes 0x80..0xBF besides those
      // two become "?".
      sb.append(c < 0x80 ? (char) c : c >= 0xC0 ? (char) (c + 0x350) : c == 0xA8 ? (char) 1025
          : c == 0xB8 ? (char) 1105 : '?');
    }
    return sb.toString();
  }

  private static int encode1251(char c) {
    // The reverse of decode1251; any other character becomes "?".
    return c < 0x80 ? c : c >= 1040 && c <= 1103 ? c - 0x350 : c == 1025 ? 0xA8 : c == 1105 ? 0xB8
        : '?';
  }

  /**
   * Returns the file anew: an ID3 v2.3 tag with the v2 values in UTF-16, the old tag's other
   * frames and, when picture is set, that image in an APIC frame; the audio as it was; an ID3 v1
   * tag with the v1 values, keeping the old one's year, comment and genre.
   */
  public byte[] save(String[] v1, String[] v2, String picture) throws IOException {
    ByteArrayOutputStream tag = new ByteArrayOutputStream();
    String[] ids = { "TIT2", "TPE1", "TALB" };
    for (int i = 0; i < 3; i++) {
      ByteArrayOutputStream text = new ByteArrayOutputStream();
      // Encoding 1, then the byte order mark FF FE for little endian, so each char is written low
      // byte first.
      text.write(1);
      text.write(0xFF);
      text.write(0xFE);
      char[] c = v2[i].toCharArray();
      for (int j = 0; j < c.length; j++) {
        text.write(c[j]);
        text.write(c[j] >> 8);
      }
      frame(tag, ids[i], text.toByteArray());
    }
    // The new frames come first, then the old tag's frames except the three just written; the old
    // APIC is dropped only when a new picture replaces it. Returns 0 when the file had no v2 tag.
    int audio = frames(tag, picture != null);
    if (picture != null) {
      String lower = picture.toLowerCase();
      ByteArrayOutputStream apic = new ByteArrayOutputStream();
      // Encoding 0 for the MIME type; unknown extensions are given as JPEG.
      apic.write(0);
      apic.write((lower.endsWith(".png") ? "image/png" : lower.endsWith(".gif") ? "image/gif"
          : "image/jpeg").getBytes());
      // NUL after the MIME type, picture type 3 (front cover), an empty description.
      apic.write(0);
      apic.write(3);
      apic.write(0);
      apic.write(controller.readFile(picture));
      frame(tag, "APIC", apic.toByteArray());
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write("ID3".getBytes());
    // Version 3.0, no flags.
    out.write(3);
    out.write(0);
    out.write(0);
    // The size covers the frames only; no padding is written.
    writeSize(out, tag.size(), true);
    out.write(tag.toByteArray());
    boolean v1Old = hasV1();
    // The old v1 tag is left out of the audio, so the file never ends up with two.
    int audioEnd = v1Old ? data.length - 128 : data.length;
    out.write(data, audio, audioEnd - audio);
    out.write("TAG".getBytes());
    for (int i = 0; i < 3; i++) {
      char[] c = v1[i].toCharArray();
      // Exactly 30 bytes each: longer values are cut, shorter ones padded with NUL.
      for (int j = 0; j < 30; j++) {
        out.write(j < c.length ? encode1251(c[j]) : 0);
      }
    }
    if (v1Old) {
      // The last 35 bytes are year (4), comment (30) and genre (1): 3 + 3 * 30 + 35 = 128.
      out.write(data, data.length - 35, 35);
    }
    else {
      out.write(new byte[35]);
    }
    return out.toByteArray();
  }

  private static void frame(ByteArrayOutputStream out, String id, byte[] body) throws IOException {
    out.write(id.getBytes());
    writeSize(out, body.length, false);
    out.write(0);
    out.write(0);
    out.write(body);
  }

}
