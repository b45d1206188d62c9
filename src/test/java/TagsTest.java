/*
 * JUnit tests that build MP3 files byte by byte, with ID3 v2 frames, audio and an optional v1 tag,
 * then open them in Id3Editor or Id3Tags and check what is read and what is written back. frame
 * and song assemble the bytes, edit opens a file and returns the editor screen, and assertTags
 * compares its six fields in a fixed order.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class TagsTest {

  static final byte[] AUDIO = { -1, -5, 'T', 'A', 'G', 0, 'I', 'D', '3', 7 };

  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
  }

  /**
   * Frame header is id, four size bytes, two flag bytes, then the encoding byte. The size n counts
   * the text plus that encoding byte, e.g. "2020" gives 5.
   */
  static byte[] frame(String id, boolean v24, int encoding, String text, String charset)
      throws Exception {
    byte[] body = text.getBytes(charset);
    int n = body.length + 1;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(id.getBytes());
    // v2.4 sizes are synch-safe, with seven bits per byte. Older versions use plain bytes. Only
    // the low two size bytes are filled.
    out.write(new byte[] { 0, 0, (byte) (v24 ? n >> 7 : n >> 8), (byte) (v24 ? n & 0x7F : n), 0, 0,
        (byte) encoding });
    out.write(body);
    return out.toByteArray();
  }

  // An ID3 v2 tag of this version and frames, the audio, then a v1 tag when v1 is given.
  static byte[] song(int version, String[] v1, byte[]... frames) throws Exception {
    int n = 0;
    for (byte[] f : frames) {
      n += f.length;
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Header is "ID3", version, revision 0, flags 0, then a synch-safe size of all frames in the
    // last two bytes.
    out.write(new byte[] { 'I', 'D', '3', (byte) version, 0, 0, 0, 0, (byte) (n >> 7),
        (byte) (n & 0x7F) });
    for (byte[] f : frames) {
      out.write(f);
    }
    out.write(AUDIO);
    if (v1 != null) {
      out.write("TAG".getBytes());
      for (String s : v1) {
        // Title, artist and album each take exactly 30 bytes, cut or zero-padded.
        out.write(Arrays.copyOf(s.getBytes("windows-1251"), 30));
      }
      // Year plus 31 zero bytes fill the rest, so the v1 tag is 3+90+35 = 128 bytes.
      out.write(Arrays.copyOf("1999".getBytes(), 35));
    }
    return out.toByteArray();
  }

  static Id3Editor edit(String folder, String path) throws Exception {
    Phone.go(folder);
    Phone.open(path);
    return (Id3Editor) Phone.waitFor(Id3Editor.class);
  }

  static void assertTags(Id3Editor e, String... values) {
    assertEquals(Arrays.asList(values), Arrays.asList(e.v1Title.getString(),
        e.v1Artist.getString(), e.v1Album.getString(), e.v2Title.getString(),
        e.v2Artist.getString(), e.v2Album.getString()));
  }

  @Test
  public void editorShowsAndSavesBothTags() throws Exception {
    File f = Phone.file("tags/song.mp3", song(3, new String[] { "Привет  ", "Артист", "Ёлка" },
        frame("TIT2", false, 1, "Qo'shiq", "UTF-16"), frame("TYER", false, 0, "2020", "ASCII"),
        frame("TPE1", false, 1, "Ijrochi", "UTF-16")));
    Id3Editor e = edit("/c/tags/", "/c/tags/song.mp3");
    // Trailing spaces of the v1 title are dropped, and the v2 album is empty because no TALB frame
    // was written.
    assertTags(e, "Привет", "Артист", "Ёлка", "Qo'shiq", "Ijrochi", "");
    e.v1Title.setString("Салом ёр");
    e.v2Album.setString("Янги");
    Phone.command("Saqlash");
    e = edit("/c/tags/", "/c/tags/song.mp3");
    assertTags(e, "Салом ёр", "Артист", "Ёлка", "Qo'shiq", "Ijrochi", "Янги");
    byte[] data = Files.readAllBytes(f.toPath());
    // Audio starts after the 10-byte header plus the synch-safe tag size.
    int audio = 10 + ((data[8] & 0x7F) << 7 | data[9]);
    assertArrayEquals(AUDIO, Arrays.copyOfRange(data, audio, data.length - 128));
    // The untouched TYER frame must survive the save unchanged.
    assertTrue(new String(data, "ISO-8859-1").contains("TYER\0\0\0\5\0\0\0" + "2020"));
    // Year and the zeroed comment and genre bytes are kept.
    assertTrue(new String(data, "ISO-8859-1").endsWith("1999" + new String(new char[31])));
    Phone.command("Ortga");
  }

  @Test
  public void flagsTakeTheFileAndFolderNames() throws Exception {
    Phone.file("tags/Albom/Trek.1.mp3", AUDIO); // no tag at all
    Id3Editor e = edit("/c/tags/Albom/", "/c/tags/Albom/Trek.1.mp3");
    assertTags(e, "", "", "", "", "", "");
    e.fileNameFlag.setSelectedIndex(0, true);
    e.folderArtistFlag.setSelectedIndex(0, true);
    e.folderAlbumFlag.setSelectedIndex(0, true);
    Phone.command("Saqlash");
    e = edit("/c/tags/Albom/", "/c/tags/Albom/Trek.1.mp3");
    // Only the last extension is cut from "Trek.1.mp3", and the folder name fills both artist and
    // album in both tags.
    assertTags(e, "Trek.1", "Albom", "Albom", "Trek.1", "Albom", "Albom");
    Phone.command("Ortga");
  }

  // Chooses a row of the browser's list once a list that holds it is shown.
  static void pick(String name) throws Exception {
    // Retries up to 200 times, 25 ms apart, because the list shown may not hold the row yet.
    for (int t = 0; t < 200; t++) {
      List list = (List) Phone.waitFor(List.class);
      for (int i = 0; i < list.size(); i++) {
        if (list.getString(i).equals(name)) {
          list.setSelectedIndex(i, true);
          Phone.key(Canvas.FIRE);
          return;
        }
      }
      Thread.sleep(25);
    }
    fail(name);
  }

  @Test
  public void photoPickedInTheBrowserLandsInApic() throws Exception {
    byte[] cover = { 1, 2, 3, 4, 5 };
    Phone.file("tags/pic/cover.jpg", cover);
    File f = Phone.file("tags/pic/p.mp3", AUDIO);
    edit("/c/tags/pic/", "/c/tags/pic/p.mp3");
    Phone.command("Musiqaga foto quyish");
    pick("c/");
    pick("tags/");
    pick("pic/");
    pick("cover.jpg");
    Phone.waitFor(Id3Editor.class);
    Phone.command("Saqlash");
    Phone.main();
    // Size 19 = encoding 1 + "image/jpeg" 10 + its null 1 + picture type 1 + empty description 1 +
    // 5 picture bytes.
    assertTrue(new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").contains(
        "APIC\0\0\0\23\0\0\0image/jpeg\0\3\0\1\2\3\4\5"));
  }

  @Test
  public void v24SizesUtf8AndUtf16be() throws Exception {
    // A title of over 127 bytes, whose synch-safe size reads otherwise as a plain one.
    String title = "Ўзбек" + String.format("%200s", "");
    Phone.file("tags/v24.mp3", song(4, null, frame("TIT2", true, 3, title, "UTF-8"),
        frame("TPE1", true, 2, "Артист", "UTF-16BE"), frame("TALB", true, 0, "Альбом", "cp1251")));
    Id3Tags tags = new Id3Tags("/c/tags/v24.mp3", Phone.main());
    tags.load();
    // The file has no v1 tag, so load alone leaves artist empty. loadV2 then decodes UTF-8,
    // UTF-16BE, and encoding 0 as cp1251.
    assertEquals("", tags.artist);
    tags.loadV2();
    assertEquals(Arrays.asList(title, "Артист", "Альбом"),
        Arrays.asList(tags.title, tags.artist, tags.album));
  }
}
