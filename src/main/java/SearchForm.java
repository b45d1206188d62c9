/*
 * Lets the user edit search criteria on a form whose fields are pre-filled from the shared static
 * search values on AppController, and shows the form as soon as it is built. The search command
 * writes the four text fields and the checkbox state back into those statics and then calls
 * app.search(). The back command returns the display to app and leaves the statics unchanged.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SearchForm extends Form implements CommandListener {
    private AppController app;
    private Command backCommand = new Command("Ortga", Command.BACK, 0);
    private Command searchCommand = new Command("Qidirish", Command.OK, 0);
    private TextField titleField;
    private TextField fileNameField;
    private TextField artistField;
    private TextField albumField;

    private ChoiceGroup searchInResultsGroup;

    public SearchForm(AppController _app) {
        super("Поиск");

        app = _app;

        addCommand(backCommand);
        addCommand(searchCommand);
        setCommandListener(this);

        // Each field holds at most 255 characters, and MIDP's TextField rejects initial text
        // longer than that limit.
        append(titleField = new TextField("Nomi: ", AppController.searchTitle, 255, TextField.ANY));
        append(fileNameField = new TextField("Nomlanishi: ", AppController.searchFileName, 255, TextField.ANY));
        append(artistField = new TextField("Ijrochi: ", AppController.searchArtist, 255, TextField.ANY));
        append(albumField = new TextField("Albom: ", AppController.searchAlbum, 255, TextField.ANY));

        append(searchInResultsGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE, new String[]{"Natijalardan izlash"}, null));
        // MIDP rejects a flags array shorter than the group's size, so
        // AppController.searchInResults must have at least one element.
        searchInResultsGroup.setSelectedFlags(AppController.searchInResults);

        // Building the form also shows it, so a caller only needs to create a new SearchForm.
        _app.getDisplay().setCurrent(this);
    }

    /**
     * Any command other than back or search falls through both checks and does nothing.
     */
    public final void commandAction(Command cmd, Displayable d) {
        if (cmd == backCommand) {
            app.getDisplay().setCurrent(app);
        } else {
            if (cmd == searchCommand) {
                AppController.searchTitle = titleField.getString();
                AppController.searchFileName = fileNameField.getString();
                AppController.searchArtist = artistField.getString();
                AppController.searchAlbum = albumField.getString();

                // The checkbox state is written into the existing shared array in place, so index
                // 0 receives the tick state and the array reference does not change.
                searchInResultsGroup.getSelectedFlags(AppController.searchInResults);

                app.search();
            }
        }
    }
}
