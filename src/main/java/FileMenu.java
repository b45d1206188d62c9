/*
 * Shows a five-item action menu and forwards the user's choice to the AppController. The
 * constructor fills the list and makes it the current screen. commandAction hands the display back
 * to the controller and, on select, passes along the chosen index.
 */
import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class FileMenu extends List implements CommandListener {

  private AppController controller;

  private Image iconRename;
  private Image iconCut;
  private Image iconCopy;
  private Image iconPaste;
  private Image iconDelete;

  private Command cmdSelect = new Command("Выбрать", Command.OK, 0);
  private Command cmdBack = new Command("Ortga", Command.BACK, 0);

  public FileMenu(AppController controller) {
    super("Fayl", Choice.IMPLICIT);
    this.controller = controller;
    try {
      iconRename = Image.createImage("/rename.png");
      iconCut = Image.createImage("/cut.png");
      iconCopy = Image.createImage("/copy.png");
      iconPaste = Image.createImage("/paste.png");
      iconDelete = Image.createImage("/delete.png");
    }
    catch (IOException io) {
    }

    // The order of these appends fixes the index sent to onMenuItem: 0 is the item with the rename
    // icon, up to 4 for the item with the delete icon.
    append("Nomlash", iconRename);
    append("Joylashtirish", iconCut);
    append("Nusxalash", iconCopy);
    append("Вставить", iconPaste);
    append("Yo'qotish", iconDelete);
    setSelectCommand(cmdSelect);
    addCommand(cmdBack);
    setCommandListener(this);
    controller.getDisplay().setCurrent(this);
  }

  public final void commandAction(Command command, Displayable displayable) {
    // The controller is shown first, so any screen that onMenuItem makes current replaces it; on
    // Back this is the only step taken.
    controller.getDisplay().setCurrent(controller);
    if (command == cmdSelect) {
      controller.onMenuItem(getSelectedIndex());
    }
  }

}
