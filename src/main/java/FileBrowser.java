/*
 * Lets the user walk the device file system and pick an image file, then hands the chosen path
 * back to the Id3Editor. currentPath always begins and ends with a slash, and it drives refresh,
 * which rebuilds the list screen from either the file-system roots or a folder listing and shows
 * it. commandAction either changes currentPath and calls refresh again, or ends browsing by
 * calling editor.onFileChosen with a full path, or with null on Back.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class FileBrowser implements CommandListener {

  private Display display;
  private List list;
  private Id3Editor editor;
  private Image folderIcon;
  private Image artIcon;
  private String currentPath = "/";

  private Command cmdBack = new Command("Ortga", Command.BACK, 0);
  private Command cmdOpen = new Command("Kirish", Command.OK, 0);

  public FileBrowser(Display display, Id3Editor editor) {
    this.display = display;
    this.editor = editor;
    try {
      folderIcon = Image.createImage("/folder.png");
      artIcon = Image.createImage("/art.png");
    }
    catch (IOException io) {
    }
    refresh();
  }

  private void refresh() {
    list = null;
    // A new List is built on each refresh instead of being cleared, so the commands and the
    // listener are attached again every time.
    list = new List(currentPath, Choice.IMPLICIT);
    list.addCommand(cmdBack);
    list.setSelectCommand(cmdOpen);
    list.setCommandListener(this);
    Enumeration e = null;
    // At the root level the mounted roots are listed, and no parent entry is added.
    if (currentPath.equals("/")) {
      try {
        e = FileSystemRegistry.listRoots();
      }
      catch (Exception ex) {
      }
    }
    else {
      FileConnection fc = null;
      try {
        fc = (FileConnection) Connector.open(
            "file://" + currentPath,
            Connector.READ);
        // Lists all entries, hidden ones included; the enumeration is taken before the connection
        // is closed.
        e = fc.list("*", true);
        fc.close();
        // The parent entry is added only when opening and listing the folder succeed.
        list.append("../", folderIcon);
      }
      catch (Exception ex) {
        try {
          fc.close();
        }
        catch (Exception ex2) {
        }
      }
    }
    if (e != null) {
      while (e.hasMoreElements()) {
        String f = "" + e.nextElement();

        // Directory names end in a slash; it is stripped to find the last name part and then put
        // back for display, which is how commandAction tells folders from files.
        if (f.endsWith("/")) {
          f = f.substring(0, f.length() - 1);
          f = f.substring(f.lastIndexOf('/') + 1);
          list.append(f + "/", folderIcon);
        }
        else {
          f = f.substring(f.lastIndexOf('/') + 1);
          String lower = f.toLowerCase();
          // Only gif, png and jpg files are shown, and the extension is matched
          // case-insensitively.
          if (lower.endsWith(".gif") || lower.endsWith(".png") || lower.endsWith(".jpg")) {
            list.append(f, artIcon);
          }
        }
      }
    }
    display.setCurrent(list);
  }

  public final void commandAction(Command command, Displayable displayable) {
    if (command == cmdBack) {
      editor.onFileChosen(null);
    }
    else if (command == cmdOpen) {
      int i = list.getSelectedIndex();
      if (i == -1) return;
      // Upper-casing only serves the comparisons; the original string is used when paths are
      // built.
      String s = list.getString(i).toUpperCase();
      if (s.equals("../")) {
        // Going up from "/E:/Music/" drops the trailing slash and cuts after the last remaining
        // slash, giving "/E:/"; from "/E:/" the same steps give "/", which lists the roots.
        s = currentPath.substring(0, currentPath.length() - 1);
        int j = s.lastIndexOf('/') + 1;
        currentPath = s.substring(0, j);
        refresh();
      }
      else if (s.endsWith("/")) {
        currentPath += list.getString(i);
        refresh();
      }
      else {
        editor.onFileChosen(currentPath + list.getString(i));
      }
    }
  }

}
