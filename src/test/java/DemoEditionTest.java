import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The demo edition switched on, its limits set by the tests' own calls (the JAD keeps none):
 * the play count kept in record store 4, the song limit, the time per song and the total time.
 * One game runs for the class; the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoEditionTest {

    static final int FIRE = HeadlessGame.FIRE, DOWN = HeadlessGame.DOWN, UP = HeadlessGame.UP,
            BACK = HeadlessGame.RIGHT_SOFT;

    @BeforeClass
    public static void startToTheMainMenu() throws Exception {
        HeadlessGame.startToTheMainMenu("Edition-Demo: true", "Link-Mode: 2");
    }

    static void setLimit(String name, int value) throws Exception {
        // The limits are set by reflection, so the names must match DemoLimits' fields; a static
        // field takes null as its object.
        java.lang.reflect.Field field = DemoLimits.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(null, value);
    }

    static void choose(String item) throws InterruptedException {
        // At most 20 steps. An item that is not in the menu ends with fire on whatever is
        // selected.
        for (int i = 0; i < 20 && !item.equals(ListMenu.getSelectedItem()); i++) {
            HeadlessGame.press(DOWN);
        }
        HeadlessGame.press(FIRE);
    }

    /** From the main menu: play, the info page, the song list, its first song, started. */
    static void playTheFirstSong() throws Exception {
        // Items are found by their text in the loaded strings, not by their position.
        choose(Loader.getString(570360220));
        HeadlessGame.waitFor(31, 5000);
        HeadlessGame.press(FIRE);
        HeadlessGame.waitFor(47, 20000);
        while (ScrollListScreen.selectedIndex > 0) {
            HeadlessGame.press(UP);
        }
        HeadlessGame.press(FIRE);
        // the shipped JAD is the online edition: its one-time prompt comes first
        long end = System.currentTimeMillis() + 20000;
        // Either the prompt or the level may come first, so both are awaited.
        while (GameFlow.currentState != 63 && GameFlow.currentState != 100 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        if (GameFlow.currentState == 63) {
            HeadlessGame.waitFor(63, 1000);
            HeadlessGame.press(FIRE);
        }
        HeadlessGame.waitFor(100, 20000);
        HeadlessGame.startTheLoadedSong();
    }

    /** The limit dialog (33) shows the limit's message; it leads to the upsell, and "no" to the menu. */
    static void leaveTheLimitDialog() throws InterruptedException {
        assertEquals(DemoLimits.limitMessage, DemoLimits.currentMessage);
        HeadlessGame.press(FIRE);
        HeadlessGame.waitFor(30, 5000);
        HeadlessGame.press(FIRE);
        HeadlessGame.waitFor(18, 5000);
    }

    @Test
    public void a_thePlaysRunOutOverStartsAndStayOut() throws Exception {
        setLimit("playLimit", 2);
        // each start counts one play, as GameFlow.loadResources does after loadLimits
        DemoLimits.saveCounter();
        DemoLimits.saveCounter();
        // Two starts against a limit of 2 leave the counter at 0.
        assertEquals(0, RecordStorage.readRecord(4, 1)[0]);
        // more starts leave it at 0 (one byte: it must not wrap round to 127)
        for (int i = 0; i < 130; i++) {
            DemoLimits.saveCounter();
        }
        assertEquals(0, RecordStorage.readRecord(4, 1)[0]);
        choose(Loader.getString(570360220));
        HeadlessGame.waitFor(33, 5000);
        // the limit dialog leads to the upsell, and "no" back to the menu
        HeadlessGame.press(FIRE);
        HeadlessGame.waitFor(30, 5000);
        assertEquals(37, GameFlow.nextState);
        HeadlessGame.press(FIRE);
        HeadlessGame.waitFor(18, 5000);
        // Set back so the later tests, which share one game, can still start songs.
        setLimit("playLimit", 0);
    }

    @Test
    public void b_onlyTheFirstSongsArePlayableAndEachStopsAtItsTime() throws Exception {
        DemoLimits.songLimit = 1;
        DemoLimits.songTimeLimit = 1500;
        choose(Loader.getString(570360220));
        HeadlessGame.waitFor(31, 5000);
        HeadlessGame.press(FIRE);
        HeadlessGame.waitFor(47, 20000);
        while (ScrollListScreen.selectedIndex < 1) {
            HeadlessGame.press(DOWN);
        }
        HeadlessGame.press(FIRE);
        // The second song is past the song limit, so choosing it opens state 34, not the level.
        HeadlessGame.waitFor(34, 5000);
        HeadlessGame.press(BACK);
        HeadlessGame.waitFor(47, 5000);
        HeadlessGame.press(BACK);
        HeadlessGame.waitFor(18, 5000);

        playTheFirstSong();
        HeadlessGame.waitFor(101, 20000);
        HeadlessGame.waitFor(33, 10000);
        // At least the 1500 ms song time must have run before the dialog.
        assertTrue(DemoLimits.songCount >= 1500);
        leaveTheLimitDialog();
    }

    @Test
    public void c_theTotalTimeEndsTheSession() throws Exception {
        // The song time is raised so that only the total time can end this session.
        DemoLimits.songTimeLimit = 600000;
        setLimit("timeLimit", 2000);
        playTheFirstSong();
        // the count-in states count too
        HeadlessGame.waitFor(33, 10000);
        leaveTheLimitDialog();
    }

    @Test
    public void d_aDeclinedQuitLeavesTheBuyItemLeadingToTheUpsell() throws Exception {
        // Back on the main menu asks to quit; fire declines and returns to the menu.
        HeadlessGame.press(BACK);
        HeadlessGame.waitFor(30, 5000);
        assertEquals(32, GameFlow.nextState);
        HeadlessGame.press(FIRE);
        HeadlessGame.waitFor(18, 5000);
        choose(GameFlow.pendingArgs[3]);
        HeadlessGame.waitFor(30, 5000);
        assertEquals(37, GameFlow.nextState);
        // A declined quit must not close the game.
        assertFalse(Display.closing);
    }
}
