import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The developer edition's forced ends of a song: the cheat key fails it and a tap in the top-right
 * corner completes it, each the way a song fails or ends by itself; outside a song the key does
 * nothing.
 */
public class DeveloperCheatsTest {

    static final int FIRE = HeadlessGame.FIRE, CHEAT_KEY = '1';

    @Test
    public void theCheatKeyFailsASongAndTheCornerTapCompletesIt() throws Exception {
        HeadlessGame.startToTheMainMenu("Edition-Developer: true", "Cheats: true");
        HeadlessGame.startTheFirstSong();
        HeadlessGame.press(CHEAT_KEY);
        // 102 is where the cheat key takes the song; FIRE from there must lead back to the song
        // list (47).
        HeadlessGame.waitFor(102, 5000);
        HeadlessGame.press(FIRE);
        HeadlessGame.waitFor(47, 5000);

        // Outside a song the cheat key must leave both the flow state and LevelScreen's state as
        // they were.
        int levelState = LevelScreen.state;
        HeadlessGame.press(CHEAT_KEY);
        Thread.sleep(500);
        assertEquals(47, GameFlow.currentState);
        assertEquals(levelState, LevelScreen.state);

        HeadlessGame.startTheChosenSong();
        // A tap on the top-right pixel completes the song, so it reaches the results (110).
        Display.canvas.pointerPressed(Display.screenWidth - 1, 0);
        HeadlessGame.waitFor(110, 5000);
        HeadlessGame.leaveTheResults();
    }
}
