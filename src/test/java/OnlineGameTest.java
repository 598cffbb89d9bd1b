import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The online edition against the stand-in: a new player registers, fetches the song list, downloads
 * and plays a song that is not bundled, sees their rank, and plays it again from the file cache
 * with the stand-in stopped.
 */
public class OnlineGameTest {

    static final int FIRE = HeadlessGame.FIRE, DOWN = HeadlessGame.DOWN, BACK = HeadlessGame.RIGHT_SOFT;

    @Test
    public void registerListDownloadPlayRankAndReplayFromTheCache() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process server = new ProcessBuilder(java, "stubs/StandInServer.java", "" + port, "stubs/songs")
                .redirectErrorStream(true).start();
        try {
            assertNotNull(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
            // Mounted before the game starts, so the game finds the file system and turns the
            // cache on.
            File fsRoot = HeadlessGame.mountFileSystem();

            HeadlessGame.startToTheMainMenu("Server-URL: http://localhost:" + port + "/");
            assertTrue(ResourceCache.cacheEnabled);

            // registration: the name entry, "connect?", a new player id
            HeadlessGame.press(FIRE);
            HeadlessGame.waitFor(48, 20000);
            HeadlessGame.press(FIRE);
            HeadlessGame.yes();
            HeadlessGame.waitFor(46, 20000);
            assertTrue(SaveGame.playerId > 0);

            // the song list, merged with the stand-in's
            HeadlessGame.press(FIRE);
            HeadlessGame.yes();
            HeadlessGame.waitFor(47, 20000);
            // Index 15 is 448, the first song not bundled, merged in after the bundled ones.
            assertEquals(448, EntryStore.entries[15].stageId);
            for (int i = 0; i < 15; i++) {
                HeadlessGame.press(DOWN);
            }
            assertEquals(15, ScrollListScreen.selectedIndex);
            // Mark 0 means not yet played. After the song the mark must be positive.
            assertEquals(0, ScrollListScreen.itemMarks[15]);

            // the download, played through
            HeadlessGame.press(FIRE);
            HeadlessGame.yes();
            HeadlessGame.waitFor(100, 20000);
            HeadlessGame.startTheLoadedSong();
            // The download is already cached on the file system before the song starts.
            assertTrue(new File(fsRoot, "c/GH_DATA/448.GHD").isFile());
            HeadlessGame.waitFor(101, 20000);
            // autoplay until some notes score, then the song ends as the developer edition's key ends it
            Stage.autoPlay = true;
            // Waiting for a nonzero score makes the saved best score positive.
            while (Stage.score == 0) {
                Thread.sleep(50);
            }
            Stage.state = 1;
            HeadlessGame.waitFor(110, 20000);
            Stage.autoPlay = false;
            assertTrue(EntryStore.findEntryById(448).totalBestScore() > 0);
            HeadlessGame.leaveTheResults();
            assertTrue(ScrollListScreen.itemMarks[15] > 0);

            // the leaderboards: the player's rank and score in the overall table
            HeadlessGame.press(BACK);
            HeadlessGame.waitFor(46, 20000);
            HeadlessGame.press(BACK);
            HeadlessGame.waitFor(18, 20000);
            // Item 4 is the leaderboards here.
            while (ListMenu.index != 4) {
                HeadlessGame.press(DOWN);
            }
            HeadlessGame.press(FIRE);
            HeadlessGame.yes();
            HeadlessGame.waitFor(20, 20000);
            ItemData overall = ScoreTableLoader.entries[MenuScreen.currentIndex];
            // The overall table holds the only player at rank 1, with the song's best total as the
            // score.
            assertEquals(10002, overall.id);
            assertEquals(1, overall.score);
            assertEquals(EntryStore.findEntryById(448).totalBestScore(), overall.moves);

            // with the stand-in stopped, the cached song still starts, with no "connect?" dialog
            server.destroy();
            server.waitFor();
            HeadlessGame.press(BACK);
            HeadlessGame.waitFor(18, 20000);
            while (ListMenu.index != 0) {
                HeadlessGame.press(HeadlessGame.UP);
            }
            HeadlessGame.press(FIRE);
            HeadlessGame.waitFor(46, 20000);
            HeadlessGame.press(FIRE);
            HeadlessGame.waitFor(47, 20000);
            while (ScrollListScreen.selectedIndex != 15) {
                HeadlessGame.press(ScrollListScreen.selectedIndex < 15 ? DOWN : HeadlessGame.UP);
            }
            HeadlessGame.press(FIRE);
            HeadlessGame.waitFor(100, 20000);
            // The load runs as task 5. When it has ended, the state must still be 100, with the
            // chart read from the cache.
            while (Display.tasks[5] != null) {
                Thread.sleep(50);
            }
            assertEquals(100, GameFlow.currentState);
            assertEquals(Files.readAllBytes(new File("stubs/songs/448.chart").toPath()).length,
                    NetworkClient.chunks[0].length);

            // its files deleted, and no longer in memory: its setup stops at the error screen
            new File(fsRoot, "c/GH_DATA/448.GHD").delete();
            // The in-memory chunks are cleared too, so setup has no source for the song left.
            NetworkClient.chunks = null;
            LevelScreen.setup();
            assertEquals(59, GameFlow.currentState);
            assertEquals(-1, LevelScreen.loadedEntryId);
        } finally {
            server.destroy();
        }
    }
}
