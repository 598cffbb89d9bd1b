import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/**
 * The downloaded-song cache on MicroEmulator's JSR-75 file system: the song limit
 * (ResourceCache.maxSongs, from the JAD) removes the oldest song, and clearing the cache (settings,
 * state 62) empties it.
 */
public class SongCacheTest {

    @Test
    public void theOldestSongMakesRoomAndClearingEmptiesTheCache() throws Exception {
        File fsRoot = HeadlessGame.mountFileSystem();
        Display.attributes = new Object(); // the started MIDlet, whose JAD leaves the cache on
        ResourceCache.checkSupport();
        assertTrue(ResourceCache.cacheEnabled);
        // With room for one song, the second put must remove 448.
        ResourceCache.maxSongs = 1;

        ResourceCache.put(448, new byte[] {1, 2, 3}, new byte[] {4, -128});
        ResourceCache.put(449, new byte[] {5, 6}, new byte[] {7});
        assertFalse(ResourceCache.contains(448));
        assertTrue(ResourceCache.contains(449));
        // put also leaves the song in NetworkClient.chunks: the chart at 0, the audio at 1.
        assertArrayEquals(new byte[] {5, 6}, NetworkClient.chunks[0]);
        assertArrayEquals(new byte[] {7}, NetworkClient.chunks[1]);
        assertEquals(1, ResourceCache.cacheCount);

        ResourceCache.clear();
        // The folder leaves the disk only once the cleared cache is flushed.
        ResourceCache.flush();
        assertFalse(ResourceCache.contains(449));
        assertFalse(new File(fsRoot, "c/GH_DATA").exists());
    }
}
