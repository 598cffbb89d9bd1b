import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A song is paused by the right soft key and by the host; "back" resumes it through the 3-2-1
 * countdown.
 */
public class PauseTest {

    static final int BACK = HeadlessGame.RIGHT_SOFT;

    @Test
    public void theSoftKeyAndTheHostPauseASongAndBackResumesIt() throws Exception {
        HeadlessGame.startToTheMainMenu();
        HeadlessGame.startTheFirstSong();

        HeadlessGame.press(BACK);
        HeadlessGame.waitFor(29, 5000);
        // Song time at the pause; it must stay fixed until the countdown ends.
        int songTime = Stage.elapsed;
        HeadlessGame.press(BACK);
        HeadlessGame.waitFor(111, 5000);
        // During the countdown (111) the clock still stands at the paused time.
        assertEquals(songTime, Stage.elapsed);
        HeadlessGame.waitFor(101, 5000);

        // A pause from the host also ends in the pause menu (29), so back resumes it.
        Display.midlet.pauseApp();
        Display.midlet.startApp();
        HeadlessGame.waitFor(29, 5000);
        HeadlessGame.press(BACK);
        HeadlessGame.waitFor(101, 6000);
        assertTrue(Stage.elapsed > songTime);
    }
}
