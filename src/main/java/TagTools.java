/*
 * MIDlet that restores saved search criteria into AppController's statics, creates the main screen
 * and shows it, and writes the criteria back when destroyed. Settings travel as a five-element
 * string array in the order title, file name, artist, album and a "1"/"0" flag, and load and save
 * use the same indexes. After a pause, startApp returns to the screen that was current when
 * paused.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class TagTools extends MIDlet {

    public static String version = "";

    private Display display;

    private Displayable pausedScreen;
    private AppController mainScreen;

    public TagTools() {

        // getAppProperty returns null when the descriptor does not define this key.
        version = getAppProperty("MIDlet-Version");

        display = Display.getDisplay(this);
        SettingsStore settings = new SettingsStore("setting");
        // Any failure is swallowed, and fields assigned before it keep their loaded values. For
        // example, a three-element array sets title, file name and artist, then throws before
        // album is set.
        try {
            String[] s = settings.load();
            AppController.searchTitle = s[0];
            AppController.searchFileName = s[1];
            AppController.searchArtist = s[2];
            AppController.searchAlbum = s[3];

            // Only the exact string "1" ticks the option, and any other value clears it.
            AppController.searchInResults[0] = s[4].equals("1");
        }
        catch (Exception e) {
            // ignore
        }

        // The main screen is created after loading, so the statics already hold the restored
        // values when it exists.
        mainScreen = new AppController(this);
    }

    public void startApp() {
        // pausedScreen is null on the first start and again after destroyApp.
        if (pausedScreen == null) {
            display.setCurrent(mainScreen);
        }
        else {
            display.setCurrent(pausedScreen);
        }
    }

    public void pauseApp() {
        pausedScreen = display.getCurrent();
    }

    public void destroyApp(boolean unconditional) {
        SettingsStore settings = new SettingsStore("setting");
        // The order of these elements must match the indexes read in the constructor.
        settings.save(new String[] {
                AppController.searchTitle,
                AppController.searchFileName,
                AppController.searchArtist,
                AppController.searchAlbum,
                AppController.searchInResults[0] ? "1" : "0"
        });
        mainScreen.onPause();
        mainScreen.onDestroy();
        pausedScreen = null;
        display.setCurrent(null);
    }

    /**
     * Приостанавливает MIDlet, если он запущен на устройстве Sony Ericsson.
     */
    public final void pauseIfSonyEricsson(){
        String platformName = System.getProperty("microedition.platform").toUpperCase();
        // The platform name is upper-cased first, so the substring check ignores case.
        if (platformName.indexOf("SONYERICSSON") != -1) {
            // 1 - Приостанавливаем работу MIDlet'а
            pauseApp();

            // 2 - Уведомляем систему о паузе
            notifyPaused();

            // 3 - Очищаем дисплей
            display.setCurrent(null);
        }
    }

    /**
     * Завершает работу MIDlet.
     */
    public final void quitApp() {
        // Вызываем деструктор приложения
        destroyApp(false);

        // Уведомляем систему об уничтожении MIDlet'а
        notifyDestroyed();
    }

    /**
     * Возвращает ссылку на экземпляр мобильного дисплея
     *
     * @return дисплей
     */
    public final Display getDisplay() {
        return display;
    }
}
