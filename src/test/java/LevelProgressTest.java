/*
 * Checks the LevelProgress stream format by writing an entry and reading it into a fresh one, and
 * its best-score bookkeeping by calling updateBest directly, with no game running.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class LevelProgressTest {

    private static LevelProgress roundTrip(LevelProgress entry) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        entry.writeTo(new DataOutputStream(bytes));
        LevelProgress read = new LevelProgress();
        // readFrom returns a success flag, so a false return fails the test here before any field
        // is compared.
        assertTrue(read.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
        return read;
    }

    @Test
    public void recordWrittenIsReadBack() throws Exception {
        LevelProgress entry = new LevelProgress();
        entry.stageId = 0x1234;
        entry.isLocked = true;
        entry.sortKey = 7;
        entry.names = new String[]{"a", "b", "c", "d"};
        LevelProgress read = roundTrip(entry);
        assertEquals(0x1234, read.stageId);
        assertTrue(read.isLocked);
        assertEquals(7, read.sortKey);
        assertEquals("d", read.names[3]);
        assertTrue(read.hasName);
    }

    @Test
    public void emptyNameMarkerReadsAsNoName() throws Exception {
        // A fresh entry, written with its default names, reads back with no fourth name and
        // hasName false, while its first name comes back as n.
        LevelProgress read = roundTrip(new LevelProgress());
        assertNull(read.names[3]);
        assertFalse(read.hasName);
        assertEquals("n", read.names[0]);
    }

    @Test
    public void bestScoreKeepsHighestAndCountsPlays() {
        LevelProgress entry = new LevelProgress();
        entry.isLocked = true;
        entry.reset();
        assertFalse(entry.enabled);
        assertTrue(entry.updateBest((byte) 1, (byte) 2, 500, (byte) 3));
        // 400 is below the kept 500, so updateBest returns false and keeps grade 3 rather than 1,
        // yet the play still counts: two calls give a playCount of 2.
        assertFalse(entry.updateBest((byte) 1, (byte) 2, 400, (byte) 1));
        assertEquals(500, entry.bestScores[1][2]);
        assertEquals(3, entry.bestGrades[1][2]);
        assertEquals(2, entry.playCount);
        assertEquals(500, entry.totalBestScore());
    }
}
