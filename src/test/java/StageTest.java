import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Plays small charts through Stage with lane keys held through Input, as a song runs in state 101.
 */
public class StageTest {

    // 2000 ms a measure, 24 rows a measure: one row every 83.3 ms.
    private static final int MEASURE_MS = 2000;

    /**
     * Writes the low `bytes` bytes, lowest first: 96 in 2 bytes gives 0x60, 0x00.
     */
    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; ++i) {
            out.write(value >> (8 * i) & 0xFF);
        }
    }

    /**
     * Writes all 4 bytes, highest first; only the size table uses this order.
     */
    private static void be(ByteArrayOutputStream out, int value) {
        for (int i = 3; i >= 0; --i) {
            out.write(value >> (8 * i) & 0xFF);
        }
    }

    /** A chart of 3 x 3 sections whose section 1 (part 0, difficulty 0) holds the notes {tick, lane, length}. */
    private static byte[] chart(int measures, int[][] notes) {
        ByteArrayOutputStream timing = new ByteArrayOutputStream();
        // 96 ticks a measure and 24 rows, so a row is 4 ticks: tick 96 is row 24, at 2000 ms.
        le(timing, 96, 2);
        le(timing, measures, 2);
        le(timing, 1, 2);
        // 2,000,000 microseconds a measure; 3 bytes hold up to 16,777,215.
        le(timing, MEASURE_MS * 1000, 3);
        for (int i = 0; i < measures; ++i) {
            le(timing, 0, 2);
        }
        ByteArrayOutputStream section = new ByteArrayOutputStream();
        for (int i = 0; i < notes.length; ++i) {
            le(section, notes[i][0], 3);
            section.write(notes[i][1]);
            le(section, notes[i][2], 2);
        }
        // 0xFFFFFF after the last note ends the section.
        le(section, 0xFFFFFF, 3);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(3);
        out.write(3);
        // Ten sizes: the timing block, then the nine sections, of which only section 1 holds
        // notes.
        for (int i = 0; i < 10; ++i) {
            be(out, i == 0 ? timing.size() : i == 1 ? section.size() : 0);
        }
        out.write(timing.toByteArray(), 0, timing.size());
        out.write(section.toByteArray(), 0, section.size());
        return out.toByteArray();
    }

    private static int time;

    /** Advances the song to the given time in 10 ms frames and returns the last non-zero result. */
    private static int runTo(int until) {
        int result = 0;
        while (time < until && result == 0) {
            // A non-zero result ends the loop: 110 when the song ends, 102 when it fails.
            result = Stage.advance(10);
            Hud.tick(10);
            // lastKeys is cleared after each frame, so a key put there acts for one frame only.
            Input.lastKeys = 0;
            time += 10;
        }
        return result;
    }

    /** Draws one frame as state 101 does. */
    private static void paint() {
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        Stage.paint(g);
        Hud.render(g, true);
    }

    /** Holds a lane key for two frames at the given row, then releases it. */
    private static int pressAt(int row, int key) {
        // Row 24 is 24 × 2000 / 24 = 2000 ms; a result before the press is returned at once.
        int result = runTo(row * MEASURE_MS / 24);
        if (result != 0) {
            return result;
        }
        Input.heldKeys = key;
        result = runTo(time + 20);
        Input.heldKeys = 0;
        return result != 0 ? result : runTo(time + 20);
    }

    /** Installs MicroEmulator's default device without a window, so fonts and images load. */
    private static void installDevice() throws Exception {
        // The device is kept statically, so it is installed once per JVM.
        if (DeviceFactory.getDevice() != null) {
            return;
        }
        // Must be set before AWT starts, or it has no effect.
        System.setProperty("java.awt.headless", "true");
        final J2SEFontManager fonts = new J2SEFontManager();
        final J2SEInputMethod input = new J2SEInputMethod();
        // The context and the display need each other, so the display goes into this array after
        // the context exists.
        final DeviceDisplay[] display = new DeviceDisplay[1];
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display[0]; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return StageTest.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        display[0] = new J2SEDeviceDisplay(context);
        DeviceFactory.setDevice(DeviceImpl.create(context, StageTest.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    }

    private static void start(byte[] data) throws Exception {
        installDevice();
        Display.setSize(240, 320);
        Display.premium = true;
        SoundPlayer.soundEnabled = false;
        SoundPlayer.vibrationEnabled = false;
        GameFlow.fontSmall = new BitmapFont(-65536L);
        LevelScreen.fontHint = GameFlow.fontSmall;
        Input.setMirrored(false);
        MapData.loadTables();
        LevelScreen.isEntryLocked = false;
        LevelScreen.entryIndex = -1;
        LevelScreen.selectedColumn = 0;
        LevelScreen.selectedRow = 0;
        LevelScreen.lastMode = 0;
        LevelScreen.currentEntry = new LevelProgress();
        LevelScreen.currentEntry.stageId = 142;
        // Chunk 0 holds the chart and chunk 1 the audio, here one byte.
        NetworkClient.chunks = new byte[][] {data, new byte[1]};
        Input.heldKeys = 0;
        Input.lastKeys = 0;
        Stage.prepare();
        Hud.init();
        Stage.layout();
        time = 0;
    }

    @Before
    public void reset() {
        Stage.autoPlay = false;
        Stage.noMiss = false;
        Stage.lockMultiplier = false;
    }

    @Test
    public void keysScoreComboStarPowerAndStars() throws Exception {
        // Four lane-0 notes one measure apart; notes 2 and 3 form a star power phrase (lane 7).
        start(chart(6, new int[][] {
            {96, 0, 0}, {192, 7, 120}, {192, 0, 0}, {288, 0, 0}, {384, 0, 0}}));
        // Lane 7 runs from tick 192 for 120 ticks, to 312: it covers the notes at 192 and 288, not
        // 384.
        assertEquals(0, pressAt(24, 64));
        assertEquals(50, Stage.score);
        assertEquals(1, Stage.combo);
        assertEquals(0, pressAt(48, 65536));
        assertEquals(0, pressAt(72, 64));
        // Completing the phrase gives 50 energy, enough to start star power.
        assertEquals(50, Stage.energy);
        assertEquals(150, Stage.score);
        // 512 in lastKeys for one frame starts star power with the 50 energy.
        Input.lastKeys = 512;
        assertEquals(0, runTo(time + 10));
        assertTrue(Stage.feverActive);
        paint();
        // Star power doubles the 50 x multiplier of the fourth hit.
        assertEquals(0, pressAt(96, 64));
        assertEquals(250, Stage.score);
        assertEquals(4, Stage.combo);
        assertEquals(4, Stage.maxCombo);
        // The song ends four measures before the end of its padded grid.
        assertEquals(110, runTo(20 * MEASURE_MS));
        assertEquals(1, Stage.state);
        // 4 of 4 note rows hit gives accuracy 100; baseScore is the 4 notes at 50 each.
        assertEquals(4, Stage.hitRows);
        assertEquals(0, Stage.missedRows);
        assertEquals(100, Stage.accuracy);
        // baseScore is 200: 250 is above 100% of it and not above 200%, so 3 stars.
        assertEquals(200, Stage.baseScore);
        assertEquals(3, Stage.grade);
    }

    @Test
    public void hitWindowIs18RowsLateAnd12Early() throws Exception {
        // Lane-0 notes on rows 24, 72 and 120.
        start(chart(7, new int[][] {{96, 0, 0}, {288, 0, 0}, {480, 0, 0}}));
        // Row 12 is 1000 ms, 12 rows before the note at 2000 ms: the earliest hit.
        assertEquals(0, pressAt(24 - 12, 64));
        assertEquals(1, Stage.hitNotes);
        // Row 90 is 7500 ms, 18 rows after the note at 6000 ms: the latest hit.
        assertEquals(0, pressAt(72 + 18, 64));
        assertEquals(2, Stage.hitNotes);
        assertEquals(100, Stage.score);
        // 13 rows early finds no note: a wrong press that breaks the combo.
        assertEquals(0, pressAt(120 - 13, 64));
        assertEquals(2, Stage.hitNotes);
        assertEquals(1, Stage.wrongPresses);
        assertEquals(0, Stage.combo);
        assertEquals(110, runTo(20 * MEASURE_MS));
        assertEquals(1, Stage.missedNotes);
        // Two of three notes: 2 × 100 / 3 = 66, rounded down.
        assertEquals(66, Stage.accuracy);
    }

    @Test
    public void aMissStopsTheExtraBarAndA25ComboPlaysIt() throws Exception {
        // a missed note, then 25 notes played by autoplay
        int[][] notes = new int[26][];
        for (int i = 0; i < 26; ++i) {
            // One note every 48 ticks (12 rows, 1000 ms) from 2000 ms.
            notes[i] = new int[] {96 + 48 * i, 0, 0};
        }
        start(chart(18, notes));
        // extraBar is private in Hud and read by reflection, so renaming it breaks this test only
        // when it runs.
        java.lang.reflect.Field field = Hud.class.getDeclaredField("extraBar");
        field.setAccessible(true);
        Constants extraBar = (Constants) field.get(null);
        // At 4000 ms the note at 2000 ms is past its 18-row (1500 ms) window; the one at 3000 ms
        // is not.
        assertEquals(0, runTo(48 * MEASURE_MS / 24));
        assertEquals(1, Stage.missedNotes);
        assertFalse(extraBar.isPlaying());
        Stage.autoPlay = true;
        while (Stage.combo < 25) {
            // No step may end the song, so the loop fails rather than spins if the combo stops
            // short of 25.
            assertEquals(0, runTo(time + 10));
        }
        assertTrue(extraBar.isPlaying());
    }

    @Test
    public void missesEmptyTheRockGaugeAndFail() throws Exception {
        // Sixteen notes that are never played: the gauge starts at 50 and loses 4 a miss.
        int[][] notes = new int[16][];
        for (int i = 0; i < 16; ++i) {
            // One note every 24 ticks (500 ms), 16 in all.
            notes[i] = new int[] {96 + 24 * i, 1, 0};
        }
        start(chart(8, notes));
        // runTo stops at the fail result, so the last two notes are never counted.
        int result = runTo(20 * MEASURE_MS);
        assertEquals(102, result);
        assertEquals(2, Stage.state);
        // 13 misses bring the gauge from 50 to 0; the 14th, at 0, fails the song.
        assertEquals(14, Stage.missedNotes);
        assertEquals(0, Stage.combo);
        assertEquals(0, Stage.score);
    }
}
