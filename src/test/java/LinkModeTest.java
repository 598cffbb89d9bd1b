/*
 * Starts the game with the more link in link mode 2, selects the item by its text, confirms it,
 * and expects the URL in Display.lastSelected and the game closing.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LinkModeTest {

    @Test
    public void moreLinkInLinkModeTwoOpensTheUrlAndQuits() throws Exception {
        String url = "http://example.invalid/more";
        HeadlessGame.startToTheMainMenu("More-Link: true", "Link-Mode: 2", "More-URL: " + url);
        String item = Loader.getString(570360301);
        // Stops after 20 presses even if the item never comes up.
        for (int i = 0; i < 20 && !item.equals(ListMenu.getSelectedItem()); i++) {
            HeadlessGame.press(HeadlessGame.DOWN);
        }
        HeadlessGame.press(HeadlessGame.FIRE);
        HeadlessGame.waitFor(35, 5000);
        HeadlessGame.press(HeadlessGame.FIRE);
        HeadlessGame.waitFor(39, 5000);
        assertEquals(url, Display.lastSelected);
        assertTrue(Display.closing);
    }
}
