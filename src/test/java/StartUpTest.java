import static org.junit.Assert.*;

import org.junit.Test;

public class StartUpTest {

    @Test
    public void startReachesTheMainMenuAndTheKeysMoveItsCursor() throws Exception {
        HeadlessGame.startToTheMainMenu();
        int row = ListMenu.index;
        HeadlessGame.press(HeadlessGame.DOWN);
        assertEquals(row + 1, ListMenu.index);

        // the host pauses and resumes the MIDlet: the game goes on where it was
        Display.midlet.pauseApp();
        // pauseApp must mark the display paused.
        assertTrue(Display.paused);
        Display.midlet.startApp();
        // After startApp, the same menu (18) takes the next key from where its cursor was.
        HeadlessGame.press(HeadlessGame.DOWN);
        assertEquals(18, GameFlow.currentState);
        assertEquals(row + 2, ListMenu.index);
    }
}
