import static org.junit.Assert.fail;

import org.microemu.app.Headless;

/**
 * Test harness: starts the MIDlet the way its host does, in MicroEmulator's headless mode, in this
 * JVM and on the system class loader, so a test reads the game's static state directly. The record
 * stores live in memory. Each test class runs in a JVM of its own (see the pom).
 */
final class HeadlessGame {

    /**
     * Negative codes for the canvas's game and soft keys. Positive codes are characters, as the
     * cheat key '1'.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts the game with the JAD's properties, plus "key: value" lines added to a copy of it. */
    static void start(String... extraProperties) throws Exception {
        // The JAD is copied to a temp file, so the checked-in file never changes. The copy goes
        // when the JVM exits.
        java.io.File jad = java.io.File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        // Extra lines go after the JAD's own. The JAD must end with a newline, or the first extra
        // line joins its last one.
        StringBuilder text = new StringBuilder(new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get("src/main/jad/game.jad")), "UTF-8"));
        for (String line : extraProperties) {
            text.append(line).append('\n');
        }
        java.nio.file.Files.write(jad.toPath(), text.toString().getBytes("UTF-8"));
        // On the system class loader the MIDlet's classes are the tests' classes, so their static
        // fields are shared.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(), "Ghero5mm"});
    }

    /** Starts the game and answers the language list and the sound prompt with their first items. */
    static void startToTheMainMenu(String... extraProperties) throws Exception {
        start(extraProperties);
        // Long timeouts, since the first start loads resources before the language list (4)
        // appears.
        waitFor(4, 20000);
        press(FIRE);
        waitFor(30, 20000);
        press(FIRE);
        waitFor(18, 30000);
    }

    /**
     * From the main menu, the first item each time: play, a name, "connect?" no, the first
     * difficulty, "connect?" no; then the first song, as startTheChosenSong.
     */
    static void startTheFirstSong() throws InterruptedException {
        int[] path = {48, 30, 46, 30, 47};
        for (int i = 0; i < path.length; i++) {
            press(FIRE);
            waitFor(path[i], 20000);
        }
        startTheChosenSong();
    }

    /** From the song list: the chosen song, its prompt, loading; then the song (101). */
    static void startTheChosenSong() throws InterruptedException {
        press(FIRE);
        waitFor(63, 20000);
        press(FIRE);
        waitFor(100, 20000);
        startTheLoadedSong();
        waitFor(101, 20000);
    }

    /** On the loading screen (100): waits until the song has loaded, then confirms it. */
    static void startTheLoadedSong() throws InterruptedException {
        // Loading has ended only when both hold: task slot 5 is empty and progress is at 100.
        while (Display.tasks[5] != null || LoadingScreen.progress < 100) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        press(FIRE);
    }

    /** Answers "yes" in the two-item dialog (state 30): the confirm item is the second. */
    static void yes() throws InterruptedException {
        waitFor(30, 20000);
        // The cursor starts on the first item, "no", so one DOWN reaches "yes".
        press(DOWN);
        press(FIRE);
    }

    /** From the results (110): through them, their popups and "no" to any next-song offer, to the list. */
    static void leaveTheResults() throws InterruptedException {
        // The number of popups and offers varies. It presses at most 60 times and stops as soon as
        // the list (47) shows.
        for (int i = 0; i < 60 && GameFlow.currentState != 47; i++) {
            press(FIRE);
        }
        waitFor(47, 20000);
    }

    /** Switches on the JSR-75 file system, as the start command's --impl option does, on a new root. */
    static java.io.File mountFileSystem() throws Exception {
        java.io.File fsRoot = java.nio.file.Files.createTempDirectory("fs").toFile();
        // Directory "c" becomes a root; the game's cache lands under it, as c/GH_DATA.
        new java.io.File(fsRoot, "c").mkdir();
        java.util.Map<String, String> config = new java.util.HashMap<>();
        config.put("fsRoot", fsRoot.getPath());
        new org.microemu.cldc.file.FileSystem().registerImplementation(config);
        // Reports FileConnection 1.0 to code that reads this system property.
        System.setProperty("microedition.io.file.FileConnection.version", "1.0");
        return fsRoot;
    }

    /** Waits until GameFlow is in the state, or fails after the timeout. */
    static void waitFor(int state, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (GameFlow.currentState != state) {
            // The timeout is checked only while the state differs, so a state reached late still
            // passes.
            if (System.currentTimeMillis() > end) {
                fail("state " + state + " not reached; now " + GameFlow.currentState);
            }
            Thread.sleep(20);
        }
        // lets the new screen open before a key is pressed
        Thread.sleep(1000);
    }

    /** Presses and releases a key on the game's canvas, a few frames apart. */
    static void press(int keyCode) throws InterruptedException {
        Display.canvas.keyPressed(keyCode);
        // Press and release are kept apart by 100 ms, and 150 ms follow, so the game sees the key
        // as held and then released.
        Thread.sleep(100);
        Display.canvas.keyReleased(keyCode);
        Thread.sleep(150);
    }
}
