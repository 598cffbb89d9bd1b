import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Two songs of different tiers in one session: the first fails, the second starts with its HUD,
 * and quitting it leads back to the list and the menu.
 */
public class SecondSongTest {

    static final int FIRE = HeadlessGame.FIRE, DOWN = HeadlessGame.DOWN, BACK = HeadlessGame.RIGHT_SOFT;

    @Test
    public void aSongOfAnotherTierPlaysAfterAFailedOne() throws Exception {
        HeadlessGame.startToTheMainMenu();
        HeadlessGame.startTheFirstSong();
        assertEquals(142, LevelScreen.currentEntry.stageId);
        // the song fails as an empty gauge fails it
        Stage.state = 2;
        // 102 is the failed-song state; fire leaves it for the list (47).
        HeadlessGame.waitFor(102, 20000);
        HeadlessGame.press(FIRE);
        HeadlessGame.waitFor(47, 20000);
        // a screen too short for any row of the list: the game goes on
        Display.resize(240, 120);
        Thread.sleep(500);
        // The clock must move across half a second, so frames go on with no room for a row.
        long frame = Display.currentTime;
        Thread.sleep(500);
        assertNotEquals(frame, Display.currentTime);
        Display.resize(240, 320);

        // Needs a row 7 in the list: the song of the other tier.
        while (ScrollListScreen.selectedIndex != 7) {
            HeadlessGame.press(DOWN);
        }
        HeadlessGame.startTheChosenSong();
        assertEquals(243, LevelScreen.currentEntry.stageId);
        // The new song's HUD is loaded: its first cell has an image.
        assertNotNull(MapData.getCellObject(0, false).image);

        HeadlessGame.press(BACK);
        HeadlessGame.waitFor(29, 5000);
        // the pause menu's second item quits to the list, after "yes"
        HeadlessGame.press(DOWN);
        HeadlessGame.press(FIRE);
        HeadlessGame.yes();
        HeadlessGame.waitFor(47, 20000);
        // Back goes from the list (47) to 46, then to the main menu (18).
        HeadlessGame.press(BACK);
        HeadlessGame.waitFor(46, 20000);
        HeadlessGame.press(BACK);
        HeadlessGame.waitFor(18, 20000);
    }
}
