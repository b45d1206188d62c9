/*
 * A Canvas that lists the roots, or a folder's subfolders and .mp3 files, or the rows a search
 * found, and draws them with BitmapFont. UP and DOWN move the selection, and FIRE opens a folder,
 * "../" or a file's Id3Editor. The commands lead to FileMenu, SearchForm, exiting or hiding. The
 * rename box's Save and Back come back through commandAction too. The rename, file-menu and
 * tag-saving paths end in refresh(), which rereads currentPath and resets the selection. A search
 * runs on its own thread and hands its rows to show(). onPause and onDestroy let it be stopped and
 * waited for.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The main screen: lists the memory card's folders and .mp3 files, or the last search results,
 * drawn with BitmapFont, and carries out the file menu, the tag saving and the search.
 */
public final class AppController extends Canvas implements CommandListener, Runnable {

  /**
   * Criteria read by matches(). They are static, so they outlive one AppController. An empty one
   * lets every file through (see contains).
   */
  public static String searchTitle = "";
  public static String searchFileName = "";
  public static String searchArtist = "";
  public static String searchAlbum = "";
  /**
   * Only index 0 is read: true searches the rows shown instead of the folder tree.
   */
  public static boolean[] searchInResults = new boolean[1];

  private TagTools midlet;

  private Command cmdFile = new Command("Fayl", Command.SCREEN, 0);
  private Command cmdSearch = new Command("Qidirish", Command.SCREEN, 1);
  private Command cmdExit = new Command("Chiqish", Command.EXIT, 2);
  private Command cmdHide = new Command("Yashirish", Command.SCREEN, 3);
  private Command cmdSave = new Command("Saqlash", Command.OK, 0);
  private Command cmdBack = new Command("Ortga", Command.BACK, 0);

  /**
   * Each entry name is appended to this, so it always ends with "/". "/" itself means the list of
   * roots.
   */
  private String currentPath = "/";
  // Full paths of the rows shown; "../" stands for the way back.
  private Vector items = new Vector();
  /**
   * True while items holds search rows. It switches the title and what "../" does.
   */
  private boolean results;
  /**
   * Index into items of the selected row, and index of the first row drawn. paint moves top so
   * that selected stays visible.
   */
  private int selected;
  private int top;
  /**
   * The footer text for the selected file. It stays empty for folders, and paint then draws no
   * footer.
   */
  private String size = "";
  private String date = "";

  /**
   * The file Id3Editor was opened for. saveTags writes to this path.
   */
  private String editedPath;
  /**
   * Set by menu item 0 and read when cmdSave arrives from renameBox.
   */
  private String renamedPath;
  private TextBox renameBox;
  /**
   * Path remembered by cut or copy. Only a cut clears it after pasting, so a copied file can be
   * pasted again.
   */
  private String clipboard;
  private boolean cut;

  private Thread searchThread;
  /**
   * Volatile because onPause sets it on another thread while the search loops read it.
   */
  private volatile boolean stopSearch;

  public AppController(TagTools midlet) {
    this.midlet = midlet;
    addCommand(cmdFile);
    addCommand(cmdSearch);
    addCommand(cmdExit);
    addCommand(cmdHide);
    setCommandListener(this);
    refresh();
  }

  public Display getDisplay() {
    return midlet.getDisplay();
  }

  private static FileConnection open(String path) throws IOException {
    return (FileConnection) Connector.open("file://" + path);
  }

  /**
   * The whole file, for Id3Tags, saveTags and paste.
   */
  public byte[] readFile(String path) throws IOException {
    FileConnection fc = open(path);
    try {
      // The whole file is held in one array sized by fileSize(). readFully throws if fewer bytes
      // arrive.
      byte[] data = new byte[(int) fc.fileSize()];
      DataInputStream in = fc.openDataInputStream();
      in.readFully(data);
      in.close();
      return data;
    }
    finally {
      fc.close();
    }
  }

  /**
   * With create the target must not exist yet: FileConnection.create throws, so pasting over an
   * existing file raises an Alert. Otherwise truncate(0) drops the old bytes, so a shorter new
   * content leaves no stale tail.
   */
  private static void writeFile(String path, byte[] data, boolean create) throws IOException {
    FileConnection fc = open(path);
    try {
      if (create) {
        fc.create();
      }
      else {
        fc.truncate(0);
      }
      OutputStream out = fc.openOutputStream();
      out.write(data);
      out.close();
    }
    finally {
      fc.close();
    }
  }

  /**
   * The entries of a folder, or the roots at "/".
   */
  private static Enumeration list(String path) throws IOException {
    if (path.equals("/")) {
      return FileSystemRegistry.listRoots();
    }
    FileConnection fc = open(path);
    try {
      // Hidden entries are included. Folder names come back ending in "/", which refresh and find
      // rely on.
      return fc.list("*", true);
    }
    finally {
      fc.close();
    }
  }

  private static boolean isMp3(String path) {
    // Case is ignored, so "B.MP3" is listed too.
    return path.toLowerCase().endsWith(".mp3");
  }

  /**
   * Reads the folder shown, also after each change: "../" first, then its folders, then its .mp3
   * files.
   */
  private void refresh() {
    Vector v = new Vector();
    int folders = 0;
    // folders counts the rows before the files. Each folder is inserted at that point, so folders
    // stay in listing order ahead of files. For example, entries "a.mp3" then "sub/" give ["../",
    // ".../sub/", ".../a.mp3"].
    try {
      if (!currentPath.equals("/")) {
        v.addElement("../");
        folders++;
      }
      Enumeration e = list(currentPath);
      while (e.hasMoreElements()) {
        String p = currentPath + e.nextElement();
        if (p.endsWith("/")) {
          v.insertElementAt(p, folders++);
        }
        else if (isMp3(p)) {
          v.addElement(p);
        }
      }
    }
    catch (Exception ex) {
      // The rows read before the failure are still shown.
      showError(ex);
    }
    show(v, false);
  }

  private void show(Vector v, boolean found) {
    items = v;
    results = found;
    // Both folder listings and search results start again at the first row.
    selected = 0;
    top = 0;
    readInfo();
    repaint();
  }

  private String selectedPath() {
    // "" when the list is empty. Callers treat it as nothing selected.
    return selected < items.size() ? (String) items.elementAt(selected) : "";
  }

  /**
   * The name shown for a path: its last segment, with "/" kept after a folder's.
   */
  private static String label(String path) {
    // "/c/browse/sub/" gives "sub/", "/c/a.mp3" gives "a.mp3", and "../" gives "../".
    String s = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    return s.substring(s.lastIndexOf('/') + 1) + (path.endsWith("/") ? "/" : "");
  }

  /**
   * The size and the last-modified date and time of the selected file.
   */
  private void readInfo() {
    // Cleared first, so folders and unreadable files show no footer; errors are swallowed below.
    size = date = "";
    String p = selectedPath();
    if (p.endsWith("/") || p.length() == 0) {
      return;
    }
    try {
      FileConnection fc = open(p);
      try {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(fc.lastModified()));
        // Day.month.year hour:minute. Calendar.MONTH counts from 0, hence the +1.
        date = BitmapFont.formatTwoDigits(c.get(Calendar.DAY_OF_MONTH), 10) + "."
            + BitmapFont.formatTwoDigits(c.get(Calendar.MONTH) + 1, 10) + "."
            + c.get(Calendar.YEAR) + " "
            + BitmapFont.formatTwoDigits(c.get(Calendar.HOUR_OF_DAY), 10) + ":"
            + BitmapFont.formatTwoDigits(c.get(Calendar.MINUTE), 10);
        size = BitmapFont.formatSize(fc.fileSize());
      }
      finally {
        fc.close();
      }
    }
    catch (Exception e) {
    }
  }

  protected void paint(Graphics g) {
    int w = getWidth();
    int h = getHeight();
    int row = BitmapFont.getFontHeight() + 2;
    BitmapFont.drawFrame(g, 0, 0, w, h);
    BitmapFont.drawText(g, results ? "Natijalar" : currentPath, 4, 3);
    g.setColor(0x808080);
    g.drawLine(2, row + 3, w - 3, row + 3);
    // Room is left for the title and the two footer lines. With row 12 and h 208: (208 - 36 - 10)
    // / 12 = 13 rows.
    int rows = (h - 3 * row - 10) / row;
    if (selected < top) {
      top = selected;
    }
    if (selected >= top + rows) {
      top = selected - rows + 1;
    }
    for (int i = top; i < items.size() && i < top + rows; i++) {
      int y = row + 6 + (i - top) * row;
      if (i == selected) {
        // The frame is drawn at the origin, so the origin is moved to the row and then moved back.
        g.translate(2, y);
        BitmapFont.drawFrame(g, 0, 0, w - 4, row);
        g.translate(-2, -y);
      }
      BitmapFont.drawText(g, label((String) items.elementAt(i)), 5, y + 1);
    }
    if (size.length() > 0) {
      int y = h - 2 * row - 4;
      g.drawLine(2, y - 3, w - 3, y - 3);
      BitmapFont.drawText(g, size, 4, y);
      // The date is right-aligned one row below the size.
      BitmapFont.drawText(g, date, w - 4 - BitmapFont.textWidth(date), y + row);
    }
  }

  protected void keyPressed(int keyCode) {
    int action = getGameAction(keyCode);
    if (action == UP && selected > 0) {
      selected--;
    }
    else if (action == DOWN && selected < items.size() - 1) {
      selected++;
    }
    else if (action == FIRE) {
      // Returns before readInfo: open() either refreshes, which reads the info itself, or leaves
      // for the editor.
      open();
      return;
    }
    readInfo();
    repaint();
  }

  private void open() {
    String p = selectedPath();
    if (p.equals("../")) {
      // In the results the way back is to the folder they were searched from.
      if (!results) {
        // Drops the trailing "/", then cuts after the last "/": "/c/browse/sub/" becomes
        // "/c/browse/", and "/c/" becomes "/", the roots.
        String s = currentPath.substring(0, currentPath.length() - 1);
        currentPath = s.substring(0, s.lastIndexOf('/') + 1);
      }
      refresh();
    }
    else if (p.endsWith("/")) {
      currentPath = p;
      refresh();
    }
    else if (p.length() > 0) {
      editedPath = p;
      new Id3Editor(this, p);
    }
  }

  /**
   * Shows the Alert after the screen that was set before it, which comes back when it is dismissed.
   */
  private void showError(Exception e) {
    getDisplay().setCurrent(new Alert("Xato", e.getMessage(), null, AlertType.ERROR));
  }

  public void commandAction(Command command, Displayable displayable) {
    if (command == cmdFile) {
      new FileMenu(this);
    }
    else if (command == cmdSearch) {
      new SearchForm(this);
    }
    else if (command == cmdExit) {
      midlet.quitApp();
    }
    else if (command == cmdHide) {
      midlet.pauseIfSonyEricsson();
    }
    else {
      // Back only returns here. The list is shown before any Alert, so a dismissed Alert comes
      // back to it.
      getDisplay().setCurrent(this);
      if (command == cmdSave) {
        try {
          FileConnection fc = open(renamedPath);
          try {
            // rename takes the new name alone, not a path, which is what the box holds.
            fc.rename(renameBox.getString());
          }
          finally {
            fc.close();
          }
        }
        catch (Exception e) {
          showError(e);
        }
        refresh();
      }
    }
  }

  /**
   * The file menu's rows: 0 rename, 1 cut, 2 copy, 3 paste, 4 delete.
   */
  public void onMenuItem(int item) {
    String p = selectedPath();
    try {
      if (item == 0) {
        renamedPath = p;
        String name = label(p);
        // A folder's name is offered without its trailing "/".
        renameBox = new TextBox("Nomlash", p.endsWith("/")
            ? name.substring(0, name.length() - 1) : name, 255, TextField.ANY);
        renameBox.addCommand(cmdSave);
        renameBox.addCommand(cmdBack);
        renameBox.setCommandListener(this);
        getDisplay().setCurrent(renameBox);
        // Returns without refresh so the box stays shown until Save or Back.
        return;
      }
      if (item == 1 || item == 2) {
        clipboard = p;
        cut = item == 1;
        return;
      }
      if (item == 3 && clipboard != null) {
        // The copy keeps the source's name, in the folder now shown. The source is deleted only
        // after the write succeeded.
        writeFile(currentPath + label(clipboard), readFile(clipboard), true);
        if (cut) {
          delete(clipboard);
          clipboard = null;
        }
      }
      else if (item == 4) {
        delete(p);
      }
    }
    catch (Exception e) {
      showError(e);
    }
    // Runs after any item but rename, even after an error, and leaves search results for the
    // folder listing.
    refresh();
  }

  private static void delete(String path) throws IOException {
    FileConnection fc = open(path);
    try {
      fc.delete();
    }
    finally {
      fc.close();
    }
  }

  /**
   * Writes both tags of the file that the editor was opened for, then shows the list again.
   */
  public void saveTags(Id3Editor editor) {
    String p = editedPath;
    String name = label(p);
    // The parent folder's name: "/c/Artist/song.mp3" gives "Artist".
    String folder = label(p.substring(0, p.lastIndexOf('/')));
    String[] v1 = { editor.v1Title.getString(), editor.v1Artist.getString(),
        editor.v1Album.getString() };
    String[] v2 = { editor.v2Title.getString(), editor.v2Artist.getString(),
        editor.v2Album.getString() };
    if (editor.fileNameFlag.isSelected(0)) {
      int dot = name.lastIndexOf('.');
      // "song.mp3" gives "song". A name without a dot is used whole. A checked flag overrides both
      // tag versions.
      v1[0] = v2[0] = dot < 0 ? name : name.substring(0, dot);
    }
    if (editor.folderArtistFlag.isSelected(0)) {
      v1[1] = v2[1] = folder;
    }
    if (editor.folderAlbumFlag.isSelected(0)) {
      v1[2] = v2[2] = folder;
    }
    // Shown before writing, so an error Alert returns to the list.
    getDisplay().setCurrent(this);
    try {
      // create false: the file is truncated and written anew with the bytes save built from it.
      writeFile(p, new Id3Tags(p, this).save(v1, v2, editor.selectedPath), false);
    }
    catch (Exception e) {
      showError(e);
    }
    refresh();
  }

  /**
   * Starts a search with the criteria in the static fields, in a thread of its own.
   */
  public void search() {
    getDisplay().setCurrent(this);
    // Reset before starting, so an earlier onPause does not stop the new search.
    stopSearch = false;
    searchThread = new Thread(this);
    searchThread.start();
  }

  public void run() {
    Vector found = new Vector();
    // Results start with "../" so there is a way back.
    found.addElement("../");
    if (searchInResults[0]) {
      for (int i = 0; i < items.size() && !stopSearch; i++) {
        String p = (String) items.elementAt(i);
        // Skips "../" and folders, which end in "/".
        if (!p.endsWith("/") && matches(p)) {
          found.addElement(p);
        }
      }
    }
    else {
      find(currentPath, found);
    }
    // Called from the search thread, also with partial rows when stopped.
    show(found, true);
  }

  private void find(String path, Vector found) {
    try {
      Enumeration e = list(path);
      // A folder that fails to list is skipped with its remaining entries. The recursion goes
      // depth first.
      while (e.hasMoreElements() && !stopSearch) {
        String p = path + e.nextElement();
        if (p.endsWith("/")) {
          find(p, found);
        }
        else if (isMp3(p) && matches(p)) {
          found.addElement(p);
        }
      }
    }
    catch (Exception e) {
    }
  }

  private boolean matches(String path) {
    // The name is checked first, so a file whose name fails is never read.
    if (!contains(label(path), "", searchFileName)) {
      return false;
    }
    Id3Tags tags = new Id3Tags(path, this);
    // load reads the v1 tag, and loadV2 resets the fields before filling them from v2, so the v1
    // values are copied first. Id3Tags reads the file once for both. Each criterion may match
    // either version, and all three must match.
    tags.load();
    String title = tags.title;
    String artist = tags.artist;
    String album = tags.album;
    tags.loadV2();
    return contains(title, tags.title, searchTitle) && contains(artist, tags.artist, searchArtist)
        && contains(album, tags.album, searchAlbum);
  }

  /**
   * Whether either value holds the criterion, letter case ignored; an empty one lets all through.
   */
  private static boolean contains(String v1, String v2, String criterion) {
    String c = BitmapFont.toUpperCase(criterion);
    // An empty criterion gives indexOf("") = 0, so it passes.
    return BitmapFont.toUpperCase(v1).indexOf(c) >= 0 || BitmapFont.toUpperCase(v2).indexOf(c) >= 0;
  }

  /**
   * Asks a search that is still running to stop.
   */
  public void onPause() {
    // Checked between entries, so the search ends after the entry in progress.
    stopSearch = true;
  }

  /**
   * Waits for the search to end.
   */
  public void onDestroy() {
    if (searchThread != null) {
      try {
        // Blocks until run has shown its rows. The tests use it to wait for a search.
        searchThread.join();
      }
      catch (InterruptedException e) {
      }
    }
  }

}
