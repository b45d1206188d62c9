/*
 * Drives the main screen through Phone over the temporary card. The tests check the roots, which
 * entries a folder lists and in what order, moving in and out of folders, each file-menu item, and
 * glyph widths read from font.dat. All tests share one running TagTools and one card, each in a
 * folder of its own.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainScreenTest {

  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
  }

  @Test
  public void startShowsTheRootsDrawn() throws Exception {
    Phone.go("/");
    // Phone.start creates exactly these two roots.
    assertEquals(new HashSet(Arrays.asList("/c/", "/e/")), new HashSet(Phone.rows()));
  }

  @Test
  public void browsingListsFoldersAndMp3Files() throws Exception {
    Phone.file("browse/sub/d.mp3", new byte[1]);
    Phone.file("browse/a.mp3", new byte[1]);
    Phone.file("browse/B.MP3", new byte[1]);
    // Not an .mp3, so never listed.
    Phone.file("browse/c.txt", new byte[1]);
    Phone.go("/c/browse/");
    assertEquals(new HashSet(Arrays.asList("../", "/c/browse/sub/", "/c/browse/a.mp3",
        "/c/browse/B.MP3")), new HashSet(Phone.rows()));
    // Folders come right after "../".
    assertEquals("/c/browse/sub/", Phone.rows().elementAt(1));
    Phone.open("/c/browse/sub/");
    assertEquals(Arrays.asList("../", "/c/browse/sub/d.mp3"), Phone.rows());
    Phone.open("../");
    assertEquals(4, Phone.rows().size());
    // Drawn with the selected file's size and date.
    Phone.select("/c/browse/a.mp3");
    // Painting must not throw with a file selected, which draws the size and date footer.
    Phone.main().paint(Image.createImage(176, 208).getGraphics());
  }

  @Test
  public void fileMenuRenamesCopiesMovesAndDeletes() throws Exception {
    byte[] data = { 1, 2, 3 };
    Phone.file("menu/a.mp3", data);
    new File(Phone.card, "menu/sub").mkdirs();
    Phone.go("/c/menu/");
    Phone.select("/c/menu/a.mp3");
    Phone.menu(0);
    ((TextBox) Phone.waitFor(TextBox.class)).setString("b.mp3");
    Phone.command("Saqlash");
    assertTrue(Phone.rows().contains("/c/menu/b.mp3"));
    assertFalse(new File(Phone.card, "menu/a.mp3").exists());

    Phone.select("/c/menu/b.mp3");
    Phone.menu(2);
    Phone.open("/c/menu/sub/");
    // A copy: after pasting, both the source and the copy exist.
    Phone.menu(3);
    assertEquals(Arrays.asList("../", "/c/menu/sub/b.mp3"), Phone.rows());
    assertArrayEquals(data, Files.readAllBytes(new File(Phone.card, "menu/sub/b.mp3").toPath()));
    assertTrue(new File(Phone.card, "menu/b.mp3").exists());

    // A second paste finds the copy there already, and says so.
    Phone.menu(3);
    Phone.waitFor(Alert.class);
    Phone.command("OK");
    Phone.select("/c/menu/sub/b.mp3");
    Phone.menu(1);
    Phone.open("../");
    Phone.select("/c/menu/b.mp3");
    // The original is deleted first, so the moved file can take its name.
    Phone.menu(4);
    assertFalse(new File(Phone.card, "menu/b.mp3").exists());
    Phone.menu(3);
    assertArrayEquals(data, Files.readAllBytes(new File(Phone.card, "menu/b.mp3").toPath()));
    assertFalse(new File(Phone.card, "menu/sub/b.mp3").exists());
  }

  @Test
  public void glyphsOfCyrillicAndOfMissingCharacters() throws Exception {
    DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/font.dat"));
    int[] width = new int[162];
    // Each of 162 records is a short and then a width byte. ASCII glyph c sits at index c - 32.
    for (int i = 0; i < 162; i++) {
      in.readShort();
      width[i] = in.read();
    }
    // Each character adds one pixel of spacing, five here. The test expects Ё at 96, ё at 97, А at
    // 98 and я at 161.
    assertEquals(width['A' - 32] + width[96] + width[97] + width[98] + width[161] + 5,
        BitmapFont.textWidth("AЁёАя"));
    // Characters without a glyph are measured as '?'.
    assertEquals(2 * (width['?' - 32] + 1), BitmapFont.textWidth("€\t"));
  }
}
