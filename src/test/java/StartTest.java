/*
 * Checks that search criteria set before exiting come back when TagTools is launched again. The
 * static fields are cleared in between, so only what the first run kept can restore them.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
  }

  @Test
  public void criteriaComeBackAtTheNextStart() throws Exception {
    AppController first = Phone.main();
    AppController.searchArtist = "Ахмад";
    AppController.searchInResults[0] = true;
    Phone.command("Chiqish");
    AppController.searchArtist = "";
    AppController.searchInResults[0] = false;
    Phone.launch();
    assertNotSame(first, Phone.main());
    assertEquals("Ахмад", AppController.searchArtist);
    assertTrue(AppController.searchInResults[0]);
    assertEquals("", AppController.searchTitle);
  }
}
