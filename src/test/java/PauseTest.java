import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A song is paused by the right soft key and by the host; "back" resumes it through the 3-2-1
 * countdown.
 */
public class PauseTest {

    static final int FIRE = HeadlessGame.FIRE, BACK = HeadlessGame.RIGHT_SOFT;

    @Test
    public void theSoftKeyAndTheHostPauseASongAndBackResumesIt() throws Exception {
        HeadlessGame.start();
        HeadlessGame.waitFor(4, 20000);
        HeadlessGame.press(FIRE);
        HeadlessGame.waitFor(30, 20000);
        HeadlessGame.press(FIRE);
        HeadlessGame.waitFor(18, 30000);
        // play, a name, "connect?" no, the first difficulty, "connect?" no, the first song
        int[] path = {48, 30, 46, 30, 47, 63, 100};
        for (int i = 0; i < path.length; i++) {
            HeadlessGame.press(FIRE);
            HeadlessGame.waitFor(path[i], 20000);
        }
        while (Display.tasks[5] != null || LoadingScreen.progress < 100) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        HeadlessGame.press(FIRE);
        HeadlessGame.waitFor(101, 20000);

        HeadlessGame.press(BACK);
        HeadlessGame.waitFor(29, 5000);
        int songTime = Stage.elapsed;
        HeadlessGame.press(BACK);
        HeadlessGame.waitFor(111, 5000);
        assertEquals(songTime, Stage.elapsed);
        HeadlessGame.waitFor(101, 5000);

        Display.midlet.pauseApp();
        Display.midlet.startApp();
        HeadlessGame.waitFor(29, 5000);
        HeadlessGame.press(BACK);
        HeadlessGame.waitFor(101, 6000);
        assertTrue(Stage.elapsed > songTime);
    }
}
