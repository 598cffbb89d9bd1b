import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The four server operations through NetworkClient, against the stand-in (stubs/StandInServer.java)
 * started as its own process on a free port.
 */
public class OnlineTest {

    static Process server;
    static String url;

    @BeforeClass
    public static void startStandIn() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/StandInServer.java", "" + port, "stubs/songs")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line = out.readLine();
        assertTrue("stand-in did not start: " + line, line != null && line.startsWith("stand-in server on"));
        url = "http://localhost:" + port + "/";
        Display.serverUrl = url;
    }

    @AfterClass
    public static void stopStandIn() {
        server.destroy();
    }

    static HttpServer oneReply;
    static byte[] request;

    /** Points the client at a server that keeps the request and sends reply, declaring length bytes. */
    private static void answerWith(int length, byte[] reply) throws Exception {
        oneReply = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        oneReply.createContext("/", x -> {
            request = x.getRequestBody().readAllBytes();
            // The declared length can be larger than reply, so the client sees a body cut short.
            x.sendResponseHeaders(200, length);
            x.getResponseBody().write(reply);
            x.close();
        });
        oneReply.start();
        Display.serverUrl = "http://localhost:" + oneReply.getAddress().getPort() + "/";
    }

    @After
    public void backToTheStandIn() {
        if (oneReply != null) {
            oneReply.stop(0);
        }
        Display.serverUrl = url;
    }

    private static int register(String name) {
        SaveGame.playerName = name;
        assertTrue(NetworkClient.handshake());
        // The new id is read from SaveGame, where handshake leaves it.
        assertEquals(4, NetworkClient.status);
        return SaveGame.playerId;
    }

    @Test
    public void registrationGivesEachNameItsOwnId() {
        int first = register("ANNA");
        int second = register("BEN");
        assertTrue(first > 0 && second > 0 && first != second);
    }

    @Test
    public void aBlankNameIsRefusedWithTheAckCode() {
        SaveGame.playerName = "      ";
        assertFalse(NetworkClient.handshake());
        // A refusal reports ackCode, kept apart from the 0 that a failed connection gives.
        assertEquals(NetworkClient.ackCode, NetworkClient.status);
    }

    @Test
    public void aReplyCutShortIsAFailure() throws Exception {
        answerWith(10, new byte[] {1, 3, 0, 0, 84, 0}); // the new id's 4 bytes never come
        SaveGame.playerName = "ANNA";
        assertFalse(NetworkClient.handshake());
        assertEquals(0, NetworkClient.status);
    }

    @Test
    public void withNoNameTheHandshakeSendsNone() throws Exception {
        answerWith(10, new byte[] {1, 3, 0, 0, 84, 0, 0, 0, 0, 5});
        SaveGame.playerName = null;
        assertTrue(NetworkClient.handshake());
        // The last four bytes, 0, 0, 0, 5, become player id 5.
        assertEquals(5, SaveGame.playerId);
        assertEquals(18 + 4, request.length); // u16 2; u8 2; u8 1
    }

    @Test
    public void theSongListHoldsSongsThatAreNotBundled() {
        LevelProgress[] list = NetworkClient.fetchSongList();
        assertEquals(4, NetworkClient.status);
        assertEquals(17, list.length);
        assertEquals(448, list[15].stageId);
        assertEquals("Song 16", list[15].names[0]);
        assertEquals(449, list[16].stageId);
    }

    @Test
    public void aDownloadBringsTheChartAndTheAudioInParts() throws Exception {
        LevelScreen.currentEntry = new LevelProgress();
        LevelScreen.currentEntry.stageId = 448;
        NetworkClient.initChunks();
        // downloadChunk takes the id from LevelScreen.currentEntry, fills chunks[0] with the chart
        // and chunks[1] with the audio, and returns false after each part until the last.
        NetworkClient.chunkIndex = 0;
        int requests = 1;
        while (!NetworkClient.downloadChunk()) {
            assertEquals(4, NetworkClient.status);
            requests++;
        }
        assertArrayEquals(Files.readAllBytes(new File("stubs/songs/448.chart").toPath()), NetworkClient.chunks[0]);
        assertArrayEquals(Files.readAllBytes(new File("stubs/songs/448.audio").toPath()), NetworkClient.chunks[1]);
        // The chart needs 4 parts (3 full parts of 2048 make 6144, then 1072 more) and the audio
        // 1, so 5 requests in all.
        assertEquals(4 + 1, requests); // 7216 chart bytes and 1050 audio bytes in parts of 2048
    }

    @Test
    public void scoresComeBackRankedWithThePlayersOwnRow() {
        LevelProgress song = new LevelProgress();
        song.stageId = 448;
        song.names[0] = "Song 16";
        song.reset();
        // A store holding only this song makes the report carry just its best score.
        EntryStore.entries = new LevelProgress[] {song};

        register("LOW");
        song.updateBest((byte) 0, (byte) 0, 300, (byte) 1);
        assertTrue(NetworkClient.sendReport());
        register("HIGH");
        song.updateBest((byte) 0, (byte) 0, 900, (byte) 1);
        assertTrue(NetworkClient.sendReport());

        assertEquals(2, ScoreTableLoader.entries.length);
        ItemData overall = ScoreTableLoader.entries[MenuScreen.currentIndex];
        assertEquals(10002, overall.id);
        assertEquals(1, overall.score);   // HIGH's rank
        assertEquals(900, overall.moves); // and score
        assertEquals("HIGH", overall.labels[0]);
        assertEquals("LOW", overall.labels[1]);
        assertEquals(300, overall.values[1]);
    }

    @Test
    public void withTheStandInStoppedEveryOperationEndsInTheErrorStatus() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Nothing listens on the freed port, so every connection is refused.
        Display.serverUrl = "http://localhost:" + port + "/";
        try {
            SaveGame.playerName = "ANNA";
            assertFalse(NetworkClient.handshake());
            assertEquals(0, NetworkClient.status);
            assertNull(NetworkClient.fetchSongList());
            assertEquals(0, NetworkClient.status);
            LevelScreen.currentEntry = new LevelProgress();
            LevelScreen.currentEntry.stageId = 448;
            NetworkClient.initChunks();
            assertFalse(NetworkClient.downloadChunk());
            assertEquals(0, NetworkClient.status);
            // Even with no songs in the store, sendReport fails with status 0.
            EntryStore.entries = new LevelProgress[0];
            assertFalse(NetworkClient.sendReport());
            assertEquals(0, NetworkClient.status);
        } finally {
            Display.serverUrl = url;
        }
    }
}
