import javax.microedition.lcdui.Graphics;

/**
 * The game's own display and host glue (not javax.microedition.lcdui.Display): creates the canvas,
 * runs the frame loop, starts background tasks on the MIDlet's run(), and holds the screen metrics,
 * the device and edition switches and the app properties.
 */
public final class Display {
    // SKELETON: members declared for the callers; bodies are being written.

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
    public static boolean connected;
    public static boolean simpleMenu;
    public static boolean prefetchMidi, realizeMidi, recreateMidi;
    public static boolean prefetchHq, realizeHq, recreateMpeg;
    public static boolean recreatePlayers;
    public static boolean cpetMidi, cpetHq;
    public static int fixedVolume;
    public static boolean vibrationDisabled;
    public static boolean settingsLocked;
    public static boolean hasAnalogKeys;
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

    public static GameCanvas createCanvas() { return null; }
    public static void setFullScreen(boolean full) { }
    public static void setPaused(boolean pause) { }
    public static void resume() { }
    public static void resumeGame() { }
    public static void runLoop() { }
    public static void paint(Graphics g) { }
    public static void resize(int w, int h) { }
    public static void setSize(int w, int h) { }
    public static void refreshLayout() { }
    public static void setPhase(int id) { }
    public static boolean isBusy() { return false; }
    public static String getProperty(String key, String defaultValue) { return defaultValue; }
    public static void onCacheReady() { }
    public static void clearHistory() { }
}
