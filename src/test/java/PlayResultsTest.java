import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Offline, a bundled song is chosen from the list and played to its results; the results are saved
 * and read back through SaveGame and EntryStore.
 */
public class PlayResultsTest {

    @Test
    public void aPlayedSongsResultsAreSavedAndReadBack() throws Exception {
        HeadlessGame.startToTheMainMenu();
        HeadlessGame.startTheFirstSong();
        LevelProgress song = LevelScreen.currentEntry;
        // a few notes are hit, then the song is ended as the developer key ends it
        Stage.autoPlay = true;
        // Wait until autoplay has hit three notes, so there are results to save.
        while (Stage.hitNotes < 3) {
            Thread.sleep(20);
        }
        // State 1 is the state Stage reaches when a song ends, so the results follow.
        Stage.state = 1;
        HeadlessGame.waitFor(110, 20000);
        // The flag is static, so it is turned off before any later play.
        Stage.autoPlay = false;
        int best = song.bestScores[0][0];
        assertEquals(Stage.score, best);
        assertEquals(Stage.grade, song.bestGrades[0][0]);
        assertEquals(1, SaveGame.playCounts[0][0]);

        // forgotten in memory, then read back from the record store
        song.reset();
        // Both in-memory copies are cleared, so the asserts below can only pass on what load reads
        // back.
        SaveGame.reset(false);
        SaveGame.load(false);
        assertEquals(best, song.bestScores[0][0]);
        assertEquals(Stage.grade, song.bestGrades[0][0]);
        assertEquals(1, song.playCount);
        assertEquals(1, SaveGame.totalPlays);
        assertEquals(1, SaveGame.playCounts[0][0]);
        // the achievement for a first song on the first column
        assertEquals(1, SaveGame.achievements & 1);
    }
}
