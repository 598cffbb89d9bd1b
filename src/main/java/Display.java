import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The game's own display and host glue (not javax.microedition.lcdui.Display): creates the canvas,
 * runs the frame loop, starts background tasks on the MIDlet's run(), and holds the screen metrics,
 * the device and edition switches and the app properties.
 */
public final class Display {

    // Platform objects and lifecycle
    public static Ghero5mm midlet;
    public static javax.microedition.lcdui.Display midletDisplay;
    public static GameCanvas canvas;
    public static boolean fullScreenNeeded;
    public static boolean paused;
    public static boolean closing;
    public static boolean inGame;

    // Screen size and layout
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int top;
    public static int bottomY;
    public static int halfScale;
    public static String orientation;
    public static boolean redraw;

    // Main loop and background tasks
    public static long currentTime;
    public static Thread[] tasks = new Thread[13];
    public static int currentTask;
    public static int taskDepth;

    // Sound and device
    public static boolean soundMuted;
    public static boolean soundSuspended;
    public static boolean soundDisabled;
    public static boolean volumeMenu;
    public static boolean prefetchMidi, realizeMidi, recreateMidi;
    public static boolean prefetchHq, realizeHq, recreateMpeg;
    public static boolean recreatePlayers;
    public static boolean cpetMidi, cpetHq;
    public static int fixedVolume;
    public static boolean vibrationDisabled;
    public static boolean settingsLocked;
    public static boolean volumeKeys;
    public static int deviceProfile;

    // Edition and menu flags
    public static boolean[] features = new boolean[3];
    public static boolean premium;
    public static boolean canBuy;
    public static String pendingMessage;
    public static boolean persistEnabled;
    public static boolean achievementsEnabled;
    public static boolean extraFeatures;
    public static boolean cheats;
    public static boolean compactMenu;
    public static boolean capDifficulty;
    public static int demoMode;
    public static String promptMode;
    public static String customTitle;
    public static String pendingName;
    public static String lastSelected;
    public static String appName;
    public static String versionName;
    public static String[] controlLabels = new String[11];
    public static int highlightIndex;

    // Network
    public static String serverUrl;
    public static int platformId;
    public static boolean legacyIds;

    // Properties
    public static Object attributes;

    // The frame loop's thread, and a resize waiting for the loop to relay out.
    private static Thread loopThread;
    private static boolean layoutPending;
    private static final Object frameLock = new Object();

    /**
     * Reads the JAD switches and the saved settings, then builds the canvas and takes its size.
     * Switches are "true" to turn on; a missing property leaves the default.
     */
    public static GameCanvas createCanvas() {
        midletDisplay = javax.microedition.lcdui.Display.getDisplay(midlet);
        // The MIDlet itself serves as the attributes object.
        attributes = midlet;
        premium = isOn("Edition-Online");
        features[2] = isOn("Edition-Demo");
        extraFeatures = isOn("Edition-Developer");
        cheats = isOn("Cheats");
        features[0] = isOn("More-Link");
        customTitle = getProperty("More-Title", null);
        pendingName = getProperty("More-URL", null);
        promptMode = getProperty("Link-Mode", null);
        canBuy = isOn("Can-Buy");
        pendingMessage = getProperty("Start-Message", null);
        persistEnabled = achievementsEnabled = isOn("Achievements");
        compactMenu = isOn("Compact-Menu");
        capDifficulty = isOn("Cap-Difficulty");
        // parseInt throws on a value that is not a decimal integer, so these properties must hold
        // plain numbers when present.
        demoMode = Integer.parseInt(getProperty("Demo-Mode", "0"));
        serverUrl = getProperty("Server-URL", null);
        platformId = Integer.parseInt(getProperty("Platform-Id", "0"));
        legacyIds = isOn("Legacy-Ids");
        versionName = getProperty("MIDlet-Version", "");
        soundDisabled = isOn("No-Sound");
        soundMuted = isOn("Sound-Muted");
        volumeMenu = isOn("Volume-Menu");
        settingsLocked = isOn("Settings-Locked");
        vibrationDisabled = isOn("No-Vibration");
        volumeKeys = isOn("Volume-Keys");
        fixedVolume = Integer.parseInt(getProperty("Fixed-Volume", "0"));
        deviceProfile = Integer.parseInt(getProperty("Audio-Profile", "0"));
        prefetchMidi = isOn("Prefetch-MIDI");
        realizeMidi = isOn("Realize-MIDI");
        recreateMidi = isOn("Recreate-MIDI");
        prefetchHq = isOn("Prefetch-HQ");
        realizeHq = isOn("Realize-HQ");
        recreateMpeg = isOn("Recreate-HQ");
        recreatePlayers = isOn("Recreate-Players");
        orientation = getProperty("Orientation", null);
        halfScale = Integer.parseInt(getProperty("Half-Scale", "0"));
        // Full screen unless the trimmed value is exactly "false"; a missing property means full
        // screen.
        fullScreenNeeded = !"false".equals(getProperty("Full-Screen", null));
        Input.leftSoftKey = Integer.parseInt(getProperty("Left-Soft-Key", "-6"));
        Input.rightSoftKey = Integer.parseInt(getProperty("Right-Soft-Key", "-7"));

        // Record 2 of the settings store: sound on, vibration on, volume, volume level of play.
        byte[] saved = RecordStorage.readRecord(0, 2);
        // A missing record, or one shorter than 4 bytes, leaves the defaults.
        if (saved != null && saved.length >= 4) {
            SoundPlayer.soundEnabled = saved[0] != 0;
            SoundPlayer.vibrationEnabled = saved[1] != 0;
            // Bytes come back signed, so only values from -128 to 127 survive the round trip
            // through saveSettings.
            SoundPlayer.volume = saved[2];
            LevelScreen.playVolume = saved[3];
        }

        canvas = new GameCanvas();
        setSize(canvas.getWidth(), canvas.getHeight());
        return canvas;
    }

    /** Full screen is left only on a device whose JAD says it does not need it ("Full-Screen: false"). */
    public static void setFullScreen(boolean full) {
        canvas.setFullScreenMode(full || fullScreenNeeded);
    }

    /**
     * Pausing stops the frame updates and keeps sounds from starting. A level running when the
     * host pauses opens its pause menu (29) on return, as a pause key press does.
     */
    public static void setPaused(boolean pause) {
        paused = pause;
        soundSuspended = pause;
        // States from 100 up are a level.
        if (pause && GameFlow.currentState >= 100) {
            LevelScreen.isTransitioning = true;
        }
    }

    public static void resume() {
        setPaused(false);
        resumeGame();
    }

    /** Starts the frame loop when it is not running. */
    public static synchronized void resumeGame() {
        // Synchronized, and checks liveness, so two resumes cannot run two loops at once.
        if (loopThread == null || !loopThread.isAlive()) {
            loopThread = new Thread(canvas);
            loopThread.start();
        }
    }

    /**
     * The frame loop, on the canvas thread: input snapshots, one state update with the elapsed
     * milliseconds, then a repaint. State 39 is the quit: task 2 opens the URL that state 37 left,
     * task 3 just exits.
     */
    public static void runLoop() {
        long last = System.currentTimeMillis();
        while (canvas != null && !closing) {
            currentTime = System.currentTimeMillis();
            // last advances even while paused, so the first update after a pause gets one loop's
            // time, not the length of the pause.
            int elapsed = (int) (currentTime - last);
            last = currentTime;
            if (!paused) {
                // paint takes the same lock, so a frame is never drawn halfway through an update
                // or a relayout.
                synchronized (frameLock) {
                    if (layoutPending) {
                        layoutPending = false;
                        GameFlow.updateLayout();
                    }
                    InputState.update();
                    Input.update();
                    GameFlow.updateState(elapsed);
                    // inGame is only ever true with cheats on.
                    inGame = cheats && GameFlow.currentState >= 100;
                    if (GameFlow.currentState == 39) {
                        // closing ends this loop after the frame. The task opens the URL when one
                        // was chosen, else it just exits.
                        closing = true;
                        startTask(lastSelected != null ? 2 : 3);
                    }
                }
                // canvas is read once into c, so the test and both calls use the same object.
                GameCanvas c = canvas;
                if (c != null) {
                    c.repaint();
                    c.serviceRepaints();
                }
            }
            // Aims at 33 ms a frame, about 30 per second. At least 5 ms are slept so other threads
            // run. Example: a 40 ms frame gives -7, so 5 ms.
            long rest = 33 - (System.currentTimeMillis() - currentTime);
            CharSearch.sleep(rest > 5 ? rest : 5);
        }
    }

    public static void paint(Graphics g) {
        synchronized (frameLock) {
            GameFlow.paintState(g);
            Input.paintSoftKeys(g);
        }
    }

    /** The relayout runs on the loop thread, before the next update. */
    public static void resize(int w, int h) {
        setSize(w, h);
        // Up to state 3 only the sizes are taken; later states also relay out on the loop thread.
        if (GameFlow.currentState > 3) {
            layoutPending = true;
        }
    }

    public static void setSize(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        centerX = w >> 1;
        centerY = h >> 1;
        // The play area fills the screen; Stage draws the track up from its bottom edge.
        top = h;
        // Example: a height of 320 gives 320 - 80 = 240.
        bottomY = h - (h >> 2);
    }

    /** Loads the soft-key icons and commands, the soft keys swapped when the JAD asks for it. */
    public static void refreshLayout() {
        Input.setMirrored(isOn("Soft-Keys-Swapped"));
    }

    /** Starts background task id on the MIDlet's run(); tasks[id] is set until the task ends. */
    public static void startTask(int id) {
        currentTask = id;
        tasks[id] = new Thread(midlet);
        tasks[id].start();
    }

    public static boolean isBusy() {
        return taskDepth > 0;
    }

    /** A switch of the JAD: on when its property is "true". */
    private static boolean isOn(String key) {
        return "true".equals(getProperty(key, null));
    }

    public static String getProperty(String key, String defaultValue) {
        // Without a midlet every property reads as its default.
        String value = midlet != null ? midlet.getAppProperty(key) : null;
        return value != null ? value.trim() : defaultValue;
    }

    public static void onCacheReady() {
        ResourceCache.ready = true;
    }

    /** Saves the settings (record 2 of the settings store) when leaving the settings screen. */
    public static void saveSettings() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeBoolean(SoundPlayer.soundEnabled);
            out.writeBoolean(SoundPlayer.vibrationEnabled);
            out.writeByte(SoundPlayer.volume);
            out.writeByte(LevelScreen.playVolume);
            // close flushes the data stream into bytes. Writing to memory does not fail, so
            // nothing is lost by ignoring exceptions.
            out.close();
        } catch (Exception ignored) {
        }
        // Record 1 (the language) must exist first, or the settings would be added as record 1.
        if (RecordStorage.hasRecords(0)) {
            RecordStorage.writeRecord(0, 2, bytes.toByteArray());
        }
    }
}
