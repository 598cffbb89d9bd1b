import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Animates a sprite through the frames of a page set up here (cell sizes given without decoding
 * images) and checks the bounds it measures.
 */
public class ConstantsTest {

    private static void assertBounds(int left, int top, int width, int height) {
        assertEquals(left, Constants.bounds[0]);
        assertEquals(top, Constants.bounds[1]);
        assertEquals(width, Constants.bounds[4]);
        assertEquals(height, Constants.bounds[5]);
    }

    @Test
    public void animatesThroughFramesAndMeasuresThem() {
        MapData.loadTables();
        // The width goes in the low 12 bits and the height above them, as the expected sizes show:
        // 16 by 8 and 4 by 4.
        MapData.getCellObject(0, true).packedSize = 16 | 8 << 12;
        MapData.getCellObject(1, true).packedSize = 4 | 4 << 12;
        int page = 17;
        // frame 0: cell 0 at (-8, -4); frame 1: the same plus cell 1 at (10, 6)
        MapData.pageCellIds[page] = new short[][] {{0}, {0, 1}};
        // -4 is masked to 16 bits so its sign does not reach the x half. The value reads back as
        // -8, -4.
        int cell0 = -8 << 16 | -4 & 0xFFFF;
        MapData.pageCellValues[page] = new int[][] {{cell0}, {cell0, 10 << 16 | 6}};
        // animation 0: frame 0 for 100 ms, then frame 1 for 50 ms
        MapData.itemCellIds[page] = new short[][] {{0, 1}};
        MapData.itemCellValues[page] = new int[][] {{100, 50}};

        Constants sprite = new Constants(page, 0);
        sprite.play(0, false);
        sprite.setPosition(50, 60);
        assertEquals(2, sprite.size());
        sprite.updateBounds();
        // Frame 0 at 50, 60: left 50 - 8 = 42, top 60 - 4 = 56.
        assertBounds(42, 56, 16, 8);

        assertFalse(sprite.update(120));
        sprite.updateBounds();
        // 120 ms is 20 into frame 1. Right is 50 + 10 + 4 = 64, bottom is 60 + 6 + 4 = 70, so the
        // box is 22 by 14.
        assertBounds(42, 56, 22, 14);
        assertEquals(64, Constants.bounds[2]);
        assertEquals(70, Constants.bounds[3]);

        // the end is reported and the last frame kept
        assertTrue(sprite.update(40));
        // 120 + 40 passes the 150 ms end. The non-looping sprite is held at 150, which is still
        // frame 1.
        sprite.updateBounds();
        assertEquals(22, Constants.bounds[4]);

        // a looping animation starts over: 170 ms is 20 ms into frame 0
        sprite.play(0, true);
        assertTrue(sprite.update(170));
        sprite.updateBounds();
        assertBounds(42, 56, 16, 8);

        sprite.setFrameIndex(1);
        sprite.stop();
        // A stopped sprite does not advance and reports no end, so frame 1 stays.
        assertFalse(sprite.update(1000));
        sprite.updateBounds();
        assertEquals(22, Constants.bounds[4]);
    }
}
