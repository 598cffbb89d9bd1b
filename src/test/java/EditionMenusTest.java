import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu items that only some editions show: the "more" link as an info page, the
 * developer menus and the volume list, in a JAD copy that switches them on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EditionMenusTest {

    /**
     * The More-URL value, which the info page must show as the selected name.
     */
    static final String URL = "http://example.invalid/more";

    /** The server for the developer menu's Test: it holds the handshake until the test lets go. */
    static java.net.ServerSocket server;

    @BeforeClass
    public static void startToTheMainMenu() throws Exception {
        // Port 0 takes a free port. The developer menu's Test connects here, and the flow waits
        // until the test closes that connection.
        server = new java.net.ServerSocket(0);
        // accept gives up after 20 seconds instead of hanging the run.
        server.setSoTimeout(20000);
        // One game serves all three tests in name order, so each test starts and ends on the main
        // menu (18).
        HeadlessGame.startToTheMainMenu("More-Link: true", "More-URL: " + URL, "Edition-Developer: true", "Volume-Menu: true",
                "Server-URL: http://localhost:" + server.getLocalPort() + "/");
    }

    /** Moves the list's cursor down to the item that starts with the text and selects it. */
    static void choose(String item) throws InterruptedException {
        // At most 20 presses, so a missing item fails the assert instead of looping forever.
        for (int i = 0; i < 20 && !ListMenu.getSelectedItem().startsWith(item); i++) {
            HeadlessGame.press(HeadlessGame.DOWN);
        }
        assertTrue(ListMenu.getSelectedItem().startsWith(item));
        HeadlessGame.press(HeadlessGame.FIRE);
        // A fixed wait, because some choices change a flag and not the state.
        Thread.sleep(1000);
    }

    static void backTo(int state) throws InterruptedException {
        HeadlessGame.press(HeadlessGame.RIGHT_SOFT);
        HeadlessGame.waitFor(state, 5000);
    }

    @Test
    public void a_moreLinkShowsTheInfoPageWithTheName() throws Exception {
        choose(Loader.getString(570360301));
        HeadlessGame.waitFor(36, 5000);
        assertEquals(URL, GameFlow.selectedName);
        backTo(18);
    }

    @Test
    public void b_developerMenusSwitchTheStageAndTestWaitsForRegistration() throws Exception {
        boolean autoPlay = Stage.autoPlay;
        choose(Loader.getString(570360258));
        HeadlessGame.waitFor(56, 5000);
        choose(Loader.getString(570360396));
        assertEquals(!autoPlay, Stage.autoPlay);
        backTo(18);
        boolean waiting = Stage.waitingSound;
        choose(Loader.getString(570360259));
        HeadlessGame.waitFor(57, 5000);
        choose("State Sync");
        assertEquals(!waiting, Stage.waitingSound);
        backTo(18);
        choose("Test");
        assertEquals(7, Display.currentTask);
        // While the handshake is held open the flow must stay in state 58. Closing it lets the
        // game return to the main menu.
        java.net.Socket handshake = server.accept();
        Thread.sleep(500);
        assertEquals(58, GameFlow.currentState);
        handshake.close();
        server.close();
        HeadlessGame.waitFor(18, 5000);
    }

    @Test
    public void c_volumeListSetsAndKeepsTheVolumeAndTurnsTheSoundOn() throws Exception {
        choose(Loader.getString(570360218));
        HeadlessGame.waitFor(22, 5000);
        choose(Loader.getString(570360386));
        HeadlessGame.waitFor(54, 5000);
        choose(Loader.getString(570360368));
        HeadlessGame.waitFor(22, 5000);
        // This volume choice switches the sound off. The next one sets 80 and switches the sound
        // back on.
        assertFalse(SoundPlayer.soundEnabled);
        choose(Loader.getString(570360386));
        HeadlessGame.waitFor(54, 5000);
        choose(Loader.getString(570360398));
        HeadlessGame.waitFor(22, 5000);
        assertEquals(80, SoundPlayer.volume);
        assertTrue(SoundPlayer.soundEnabled);
        backTo(18);
        // Once the menu is left, byte 2 of record 2 in store 0 holds the volume.
        assertEquals(80, RecordStorage.readRecord(0, 2)[2]);
    }
}
