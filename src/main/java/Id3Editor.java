/*
 * Builds a form that shows the title, artist and album of an ID3 v1 tag and an ID3 v2 tag side by
 * side, plus three option checkboxes. The constructor loads both tag versions through one Id3Tags
 * object and shows the form. Commands copy fields between the two versions, clear them, pass the
 * whole form to the controller to save, or open a FileBrowser to pick an image. The browser
 * reports back through onFileChosen, which shows this form again and records the chosen path.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class Id3Editor extends Form implements CommandListener {

  private AppController controller;

  private Command cmdBack = new Command("Ortga", Command.BACK, 0);
  private Command cmdSave = new Command("Saqlash", Command.OK, 0);
  private Command cmdV1ToV2 = new Command("ID3 v.1→ID3 v.2", Command.OK, 1);
  private Command cmdV2ToV1 = new Command("ID3 v.2→ID3 v.1", Command.OK, 1);
  private Command cmdDelete = new Command("O'chirish", Command.OK, 1);
  private Command cmdAddPhoto = new Command("Musiqaga foto quyish", Command.OK, 1);

  /**
   * controller.saveTags receives this whole form, and these public fields hold its edited values.
   */
  public TextField v1Title;
  public TextField v1Artist;
  public TextField v1Album;
  public TextField v2Title;
  public TextField v2Artist;
  public TextField v2Album;
  public ChoiceGroup fileNameFlag;
  public ChoiceGroup folderArtistFlag;
  public ChoiceGroup folderAlbumFlag;

  /**
   * Holds the image path from the last browse; it is null until a file is picked and is set back
   * to null when the browser is left with Back.
   */
  public String selectedPath = null;

  public Id3Editor(AppController controller, String path) {
    super("Редактор ID3-тегов");
    this.controller = controller;
    addCommand(cmdBack);
    addCommand(cmdSave);
    addCommand(cmdV1ToV2);
    addCommand(cmdV2ToV1);
    addCommand(cmdDelete);
    addCommand(cmdAddPhoto);
    setCommandListener(this);
    Id3Tags tags = new Id3Tags(path, controller);
    // The three tag fields read after load go into the v1 fields, and loadV2 then refills the same
    // fields of the same object for the v2 fields, so those reads must stay between the two calls.
    tags.load();
    append("ID3 v.1");
    // A TextField throws IllegalArgumentException when its initial text is longer than its
    // 250-character maximum.
    v1Title = new TextField("Nomlanishi: ", tags.title, 250, TextField.ANY);
    append(v1Title);
    v1Artist = new TextField("Ijrochi: ", tags.artist, 250, TextField.ANY);
    append(v1Artist);
    v1Album = new TextField("Albom: ", tags.album, 250, TextField.ANY);
    append(v1Album);
    tags.loadV2();
    append("ID3 v.2");
    v2Title = new TextField("Nomlanishi: ", tags.title, 250, TextField.ANY);
    append(v2Title);
    v2Artist = new TextField("Ijrochi: ", tags.artist, 250, TextField.ANY);
    append(v2Artist);
    v2Album = new TextField("Albom: ", tags.album, 250, TextField.ANY);
    append(v2Album);
    fileNameFlag = new ChoiceGroup("", ChoiceGroup.MULTIPLE, new String[] {
      "Nomidan nomlash"
    }, null);
    append(fileNameFlag);
    // Each option is a single checkbox in a MULTIPLE group and starts unchecked.
    fileNameFlag.setSelectedFlags(new boolean[] {
      false
    });
    folderArtistFlag = new ChoiceGroup("", ChoiceGroup.MULTIPLE, new String[] {
      "Papkadan ijrochi"
    }, null);
    append(folderArtistFlag);
    folderArtistFlag.setSelectedFlags(new boolean[] {
      false
    });
    folderAlbumFlag = new ChoiceGroup("", ChoiceGroup.MULTIPLE, new String[] {
      "Papkadan albom"
    }, null);
    append(folderAlbumFlag);
    folderAlbumFlag.setSelectedFlags(new boolean[] {
      false
    });
    controller.getDisplay().setCurrent(this);
  }

  public final void commandAction(Command command, Displayable displayable) {
    if (command == cmdBack) {
      controller.getDisplay().setCurrent(controller);
    }
    else if (command == cmdV1ToV2) {
      v2Title.setString(v1Title.getString());
      v2Artist.setString(v1Artist.getString());
      v2Album.setString(v1Album.getString());
    }
    else if (command == cmdV2ToV1) {
      v1Title.setString(v2Title.getString());
      v1Artist.setString(v2Artist.getString());
      v1Album.setString(v2Album.getString());
    }
    else if (command == cmdDelete) {
      v1Title.setString("");
      v1Artist.setString("");
      v1Album.setString("");
      v2Title.setString("");
      v2Artist.setString("");
      v2Album.setString("");
    }
    else if (command == cmdSave) {
      controller.saveTags(this);
    }
    else if (command == cmdAddPhoto) {
      // The browser takes over the display in its constructor and returns control through
      // onFileChosen.
      new FileBrowser(controller.getDisplay(), this);
    }
  }

  /**
   * Called by FileBrowser with either a full path or null; in both cases the form is shown again.
   */
  public final void onFileChosen(String path) {
    controller.getDisplay().setCurrent(this);
    selectedPath = path;
  }

}
