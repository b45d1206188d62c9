/*
 * Writes tagged files under search/ once, then searches through the form: by artist over the
 * folder tree, by title within those results, and with empty criteria. It checks the rows found
 * and that "../" leads back to the folder.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class SearchTest {

  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
    Phone.file("search/a/one.mp3", TagsTest.song(3, new String[] { "Bir", "Ахмад Али", "" }));
    Phone.file("search/a/b/two.mp3", TagsTest.song(3, new String[] { "Ikki", "", "" },
        TagsTest.frame("TPE1", false, 1, "АХМАДЖОН", "UTF-16")));
    Phone.file("search/three.mp3", TagsTest.song(3, new String[] { "Ikki uch", "Other", "" }));
    // Its tags match, but as a .txt file it is never searched.
    Phone.file("search/four.txt", TagsTest.song(3, new String[] { "Ikki", "Ахмад", "" }));
  }

  /**
   * Types the criteria into the search form, runs the search and returns the rows found.
   */
  static HashSet search(String title, String artist, boolean inResults) throws Exception {
    Phone.main();
    Phone.command("Qidirish");
    SearchForm form = (SearchForm) Phone.waitFor(SearchForm.class);
    ((TextField) form.get(0)).setString(title);
    ((TextField) form.get(1)).setString("");
    ((TextField) form.get(2)).setString(artist);
    ((TextField) form.get(3)).setString("");
    ((ChoiceGroup) form.get(4)).setSelectedIndex(0, inResults);
    Phone.command("Qidirish");
    // Waits for the search thread, so the rows are final.
    Phone.main().onDestroy();
    return new HashSet(Phone.rows());
  }

  static HashSet rows(String... files) {
    HashSet rows = new HashSet(Arrays.asList("../"));
    for (String f : files) {
      rows.add("/c/search/" + f);
    }
    return rows;
  }

  @Test
  public void searchesByArtistInResultsAndForAll() throws Exception {
    Phone.go("/c/search/");
    assertEquals(rows("a/one.mp3", "a/b/two.mp3"), search("", "ахмад", false));
    // Only the previous rows are searched, so "Ikki uch" in three.mp3 is not found.
    assertEquals(rows("a/b/two.mp3"), search("ikki", "", true));
    assertEquals(rows("a/one.mp3", "a/b/two.mp3", "three.mp3"), search("", "", false));
    // The way back from results lists the folder searched from.
    Phone.open("../");
    assertTrue(Phone.rows().contains("/c/search/a/"));
  }
}
