/*
 * Drives one headless game through the main menu by key presses and checks the static fields and
 * saved records each job leaves behind. choose finds an item by its string's text and presses FIRE
 * without waiting, so each caller waits itself with waitFor or a sleep; backTo presses the right
 * soft key and waits for the given state. Each test but the last starts and ends on the main menu,
 * state 18, so the next one can begin there.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu's jobs in the shipped edition, each from the main menu and back to it, with the
 * keys. One game runs for the class; the tests run in name order and exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

    static final int DOWN = HeadlessGame.DOWN, UP = HeadlessGame.UP, LEFT = HeadlessGame.LEFT,
            RIGHT = HeadlessGame.RIGHT, FIRE = HeadlessGame.FIRE, BACK = HeadlessGame.RIGHT_SOFT;

    @BeforeClass
    public static void startToTheMainMenu() throws Exception {
        HeadlessGame.startToTheMainMenu();
    }

    static void press(int key) throws InterruptedException {
        HeadlessGame.press(key);
    }

    /** Moves the list's cursor down to the item that starts with the string and selects it. */
    static void choose(int stringId) throws InterruptedException {
        String item = Loader.getString(stringId);
        // Matching by prefix still finds an item whose text goes on past the string; after 20
        // presses the assertion below fails instead.
        for (int i = 0; i < 20 && !ListMenu.getSelectedItem().startsWith(item); i++) {
            press(DOWN);
        }
        assertTrue(ListMenu.getSelectedItem().startsWith(item));
        press(FIRE);
    }

    static void backTo(int state) throws InterruptedException {
        press(BACK);
        HeadlessGame.waitFor(state, 5000);
    }

    @Test
    public void a_editionItemsAreOnlyInTheirEditions() {
        // With no extra JAD properties the list holds the first two strings' items but not
        // 570360301, 570360258 or Test, which need edition properties.
        java.util.List<String> items = java.util.Arrays.asList(GameFlow.mainMenuItems);
        assertTrue(items.contains(Loader.getString(570360238)));
        assertTrue(items.contains(Loader.getString(570360358)));
        assertFalse(items.contains(Loader.getString(570360301)));
        assertFalse(items.contains(Loader.getString(570360258)));
        assertFalse(items.contains("Test"));
    }

    @Test
    public void b_settingsToggleSoundAndKeepItInRecordTwo() throws Exception {
        choose(570360218);
        HeadlessGame.waitFor(22, 5000);
        boolean was = SoundPlayer.soundEnabled;
        choose(570360225);
        Thread.sleep(1000);
        assertEquals(!was, SoundPlayer.soundEnabled);
        backTo(18);
        byte[] saved = RecordStorage.readRecord(0, 2);
        // Record 2 of store 0 keeps the sound flag in byte 0, 0 when the sound was on before the
        // toggle and so is off now, and the volume in byte 2.
        assertEquals(was ? 0 : 1, saved[0]);
        assertEquals(SoundPlayer.volume, saved[2]);
    }

    @Test
    public void c_resetProgressWipesTheSaveAfterTheConfirm() throws Exception {
        // A saved skin of 1 gives the wipe something to remove.
        LevelScreen.skin = 1;
        SaveGame.save();
        choose(570360218);
        HeadlessGame.waitFor(22, 5000);
        choose(570360364);
        HeadlessGame.waitFor(30, 5000);
        choose(570360356);
        HeadlessGame.waitFor(22, 10000);
        assertNull(RecordStorage.readRecord(0, 1));
        LevelScreen.skin = 1;
        // Skin is 1 in memory, so reading 0 after load shows the load replaced it with a default
        // once record 1 was gone.
        SaveGame.load(true);
        assertEquals(0, LevelScreen.skin);
        backTo(18);
    }

    @Test
    public void d_customiseRefusesLockedItemsAndSavesTheChoice() throws Exception {
        choose(570360319);
        HeadlessGame.waitFor(51, 5000);
        press(RIGHT);
        Thread.sleep(1000);
        press(FIRE);
        HeadlessGame.waitFor(52, 5000);
        press(RIGHT);
        Thread.sleep(1000);
        press(FIRE); // item 1 is locked by the default mask
        Thread.sleep(500);
        // Still state 52 half a second after FIRE means the locked item was refused.
        assertEquals(52, GameFlow.currentState);
        press(LEFT);
        Thread.sleep(1000);
        press(FIRE);
        HeadlessGame.waitFor(53, 5000);
        press(FIRE);
        HeadlessGame.waitFor(18, 5000);
        LevelScreen.skin = 0;
        // Loading over a skin of 0 and getting 1 shows the choice reached the save.
        SaveGame.load(true);
        assertEquals(1, LevelScreen.skin);
        assertEquals(0, GameFlow.stackDepth);
    }

    @Test
    public void e_achievementsLoadAllAndBrowse() throws Exception {
        choose(570360358);
        HeadlessGame.waitFor(49, 10000);
        assertEquals(31, Persistence.slotCount);
        press(RIGHT);
        Thread.sleep(1000);
        assertEquals(1, Persistence.selectedIndex);
        backTo(18);
        assertNull(Persistence.frames);
    }

    @Test
    public void f_helpFillsTheControlsAndAboutOpens() throws Exception {
        choose(570360185);
        HeadlessGame.waitFor(61, 5000);
        press(FIRE);
        HeadlessGame.waitFor(25, 5000);
        press(FIRE);
        HeadlessGame.waitFor(26, 5000);
        assertEquals(Loader.getString(570360194), Display.controlLabels[0]);
        assertEquals(Loader.getString(570360186), Display.controlLabels[10]);
        backTo(25);
        backTo(61);
        choose(570360237);
        HeadlessGame.waitFor(27, 5000);
        assertTrue(ScrollList.active);
        backTo(61);
        backTo(18);
    }

    @Test
    public void g_nameEntryEditsSixLetters() throws Exception {
        assertEquals(-1, SaveGame.playerId);
        choose(570360331);
        HeadlessGame.waitFor(48, 5000);
        String before = NameEntry.getName();
        press(DOWN);
        press(RIGHT);
        press(UP);
        press(FIRE);
        HeadlessGame.waitFor(30, 5000);
        assertEquals(6, SaveGame.playerName.length());
        // DOWN raised the first letter by one, RIGHT moved to the second, and UP lowered that one
        // by one.
        assertEquals((char) (before.charAt(0) + 1), SaveGame.playerName.charAt(0));
        assertEquals((char) (before.charAt(1) - 1), SaveGame.playerName.charAt(1));
        press(FIRE); // no connection now: the difficulty list
        HeadlessGame.waitFor(46, 5000);
        backTo(18);
    }

    @Test
    public void h_aWrappedLineIsAsWideAsItsOwnText() {
        BitmapFont font = GameFlow.fontMedium;
        // The width limit is that of AAA BB, so each word takes a line of its own, giving three
        // lines.
        char[][] lines = font.wrapText("AAA BBB CCC", font.stringWidth("AAA BB"));
        assertEquals(3, lines[1].length);
        for (int i = 0; i < 3; i++) {
            // wrapText returns four rows: the text's chars, then for each line its start offset,
            // length and width, so every stored width must equal the measured width of that slice.
            assertEquals(font.stringWidth(new String(lines[0], lines[1][i], lines[2][i])), lines[3][i]);
        }
    }

    @Test
    public void z_exitAsksFirstThenQuits() throws Exception {
        press(BACK);
        // BACK on the main menu opens the exit dialog first.
        HeadlessGame.waitFor(30, 5000);
        press(FIRE); // no
        HeadlessGame.waitFor(18, 5000);
        choose(570360205);
        HeadlessGame.waitFor(30, 5000);
        // The confirm item is picked by its text; state 39 follows with Display.closing set.
        choose(570360356);
        HeadlessGame.waitFor(39, 5000);
        assertTrue(Display.closing);
    }
}
