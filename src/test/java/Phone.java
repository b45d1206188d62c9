import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * The tests' way in: starts TagTools once a JVM in MicroEmulator's headless mode, over a memory
 * card in a temporary folder, and acts on it as a user does.
 */
public final class Phone {

  static File card;
  static Canvas keys;

  static synchronized void start() throws Exception {
    // Once a JVM: all test classes share one card, so each test uses folders of its own.
    if (card == null) {
      File home = Files.createTempDirectory("tagtools").toFile();
      card = new File(home, ".microemulator/filesystem/c");
      card.mkdirs();
      new File(home, ".microemulator/filesystem/e").mkdirs();
      // Set before launching, since the emulator finds its file system under user.home.
      System.setProperty("user.home", home.getPath());
      System.setProperty("java.awt.headless", "true");
      launch();
    }
  }

  // Starts TagTools as the phone does, its record stores kept in files across starts.
  static void launch() throws Exception {
    // "--rms file" keeps record stores in files, so a second launch finds what the first saved.
    Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--impl",
        "org.microemu.cldc.file.FileSystem", "TagTools" });
    keys = main();
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  static Displayable current() {
    return display().getCurrent();
  }

  static Displayable waitFor(Class type) throws InterruptedException {
    // Up to 200 * 25 ms = 5 s.
    for (int i = 0; i < 200 && !type.isInstance(current()); i++) {
      Thread.sleep(25);
    }
    Assert.assertTrue("shown: " + current(), type.isInstance(current()));
    return current();
  }

  static AppController main() throws InterruptedException {
    return (AppController) waitFor(AppController.class);
  }

  // Waits until the events sent so far are handled.
  static void sync() throws InterruptedException {
    CountDownLatch done = new CountDownLatch(1);
    // callSerially runs after the events already queued; a timeout passes without failing.
    display().getDisplay().callSerially(done::countDown);
    done.await(5, TimeUnit.SECONDS);
  }

  static void command(String label) throws InterruptedException {
    Vector commands = display().getCurrentUI().getCommandsUI();
    for (int i = 0; i < commands.size(); i++) {
      Command c = ((CommandUI) commands.elementAt(i)).getCommand();
      if (c.getLabel().equals(label)) {
        display().commandAction(c, current());
        sync();
        return;
      }
    }
    Assert.fail("no command " + label + " on " + current());
  }

  static void key(int gameAction) throws InterruptedException {
    display().keyPressed(keys.getKeyCode(gameAction));
    sync();
  }

  // The full paths of the main screen's rows.
  static Vector rows() throws Exception {
    Field items = AppController.class.getDeclaredField("items");
    items.setAccessible(true);
    return (Vector) items.get(main());
  }

  // Moves the main screen's selection to the row of this path.
  static void select(String path) throws Exception {
    Vector rows = rows();
    Assert.assertTrue(path + " in " + rows, rows.contains(path));
    // As many UPs as rows reach the first row from anywhere.
    for (int i = 0; i < rows.size(); i++) {
      key(Canvas.UP);
    }
    for (int i = 0; i < rows.indexOf(path); i++) {
      key(Canvas.DOWN);
    }
  }

  static void open(String path) throws Exception {
    select(path);
    key(Canvas.FIRE);
  }

  // Goes up to the roots, then down into this folder of the card, as "/c/a/".
  static void go(String folder) throws Exception {
    // Only the roots list lacks a "../" row.
    while ("../".equals(rows().elementAt(0))) {
      open("../");
    }
    // "/c/a/" opens "/c/" and then "/c/a/"; "/" is shorter than 3 and opens nothing.
    for (int i = 3; i > 0 && i <= folder.length(); i = folder.indexOf('/', i) + 1) {
      open(folder.substring(0, i));
    }
  }

  // Opens the file menu on the selected row and chooses one of its items.
  static void menu(int item) throws Exception {
    main();
    command("Fayl");
    ((FileMenu) waitFor(FileMenu.class)).setSelectedIndex(item, true);
    key(Canvas.FIRE);
  }

  static File file(String path, byte[] data) throws Exception {
    File f = new File(card, path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), data);
    return f;
  }
}
