/*
 * MIDlet entry point and worker for background jobs. The constructor registers this midlet with
 * Display, creates the game canvas and makes it the screen to show. startApp shows that screen
 * again on every start or resume, while pauseApp and destroyApp pause play or stop sound. run()
 * does one job per call, chosen by the number in Display.currentTask: loading resources, building
 * menus, saving, or talking to the network. Each call counts itself in Display.taskDepth while it
 * runs, and its finally block clears that task's slot in Display.tasks even when the job throws.
 */
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Ghero5mm extends MIDlet implements Runnable {

    private static GameCanvas gameCanvas;

    private static Displayable currentDisplayable;


    public Ghero5mm() {
        // Display gets its static reference to this midlet before any other Display call in this
        // constructor.
        Display.midlet = this;
        gameCanvas = Display.createCanvas();
        currentDisplayable = gameCanvas;
        Display.setFullScreen(true);
    }

    public void destroyApp(boolean unconditional) {
        Display.canvas = null;
        SoundPlayer.stopAll();
    }

    public void pauseApp() {
        Display.setPaused(true);
    }

    public void startApp() {
        // Re-installs the saved screen only when the platform display is showing something else,
        // so a resume does not reset an already visible screen.
        Displayable scr = currentDisplayable;
        if (scr != null) {
            currentDisplayable = scr;
            if (Display.midletDisplay.getCurrent() != scr) {
                Display.midletDisplay.setCurrent(scr);
            }
        }
        // The game loop is resumed only when the game canvas is the screen being shown.
        if (currentDisplayable == gameCanvas) {
            Display.resume();
        }
    }

    public void run() {
        // taskDepth counts the jobs currently inside run(); the finally block decrements it on
        // every exit path, including exceptions.
        Display.taskDepth++;
        try {
            switch (Display.currentTask) {
                case 0:
                    {
                        GameFlow.loadResources();
                        break;
                    }
                // Case 2 deliberately falls through into case 3, so after the platform request for
                // the URL left by state 37 (Display.lastSelected) and a 100 ms pause the midlet always exits.
                case 2:
                    {
                        platformRequest(Display.lastSelected);
                        CharSearch.sleep(100L);
                    }
                    // fall through to exit
                case 3:
                    {
                        notifyDestroyed();
                        break;
                    }
                case 5:
                    {
                        LevelScreen.setup();
                        break;
                    }
                case 6:
                    {
                        // The entry list is dropped before reload so that no stale entries remain
                        // if the reload fails; in premium mode, while the intro plays, network job
                        // 82 is also queued.
                        EntryStore.entries = null;
                        if (Display.premium && GameFlow.introPlaying) {
                            GameFlow.networkJob = 82;
                        }
                        EntryStore.reload();
                        break;
                    }
                case 7:
                    {
                        // Saving happens only after the handshake with the server succeeds.
                        if (NetworkClient.handshake()) {
                            SaveGame.save();
                        }
                        break;
                    }
                case 8:
                    {
                        // Tries one reload when no entries are loaded; if the list is still null,
                        // no report is sent and NetworkClient.status keeps its previous value.
                        if (EntryStore.entries == null) {
                            EntryStore.reload();
                        }
                        if (EntryStore.entries == null) {
                            break;
                        }
                        if (NetworkClient.sendReport()) {
                            // Status 4 records a successful report and 0 a failed one.
                            NetworkClient.status = 4;
                        } else {
                            NetworkClient.status = 0;
                        }
                        break;
                    }
                case 9:
                    {
                        // Takes a snapshot of the 31 level flags into a fresh array before handing
                        // them to Persistence along with a count of 31.
                        boolean[] flags = new boolean[31];
                        for (int i = 0; i < 31; i++) {
                            flags[i] = LevelScreen.isFlagSet(i);
                        }
                        Persistence.loadResources(570360081, 33554736, flags, -1, 31);
                        break;
                    }
                case 10:
                    {
                        GameFlow.resetSaveData();
                        break;
                    }
                case 11:
                    {
                        // Builds the main menu and shared UI resources; the order of the
                        // addElement calls below is the order of the menu items.
                        Loader.load(Loader.readInts(622461298));
                        GameFlow.currentSprite = new SpriteImage(Loader.loadResource(33554971));
                        Loader.release(33554971);
                        SoundPlayer.preload(184549822);
                        SoundPlayer.preload(184549857);
                        SoundPlayer.preload(184549764);
                        SoundPlayer.preload(0);
                        SoundPlayer.preload(0);
                        SoundPlayer.preload(0);
                        Input.leftAltLabel = Loader.getString(570360375).toCharArray();
                        Input.rightAltLabel = Loader.getString(570360249).toCharArray();
                        Input.okLabel = Loader.getString(570360395).toCharArray();
                        Vector vector = new Vector(20);
                        // Feature flag 2 chooses the first two menu entries: a string plus a
                        // pending argument, or two fixed strings.
                        if (Display.features[2]) {
                            vector.addElement(Loader.getString(570360220));
                            vector.addElement(GameFlow.pendingArgs[3]);
                        } else {
                            vector.addElement(Loader.getString(570360331));
                            vector.addElement(Loader.getString(570360240));
                        }
                        if (Display.features[0]) {
                            // A custom title replaces the default string for this entry when one
                            // is set.
                            vector.addElement(Display.customTitle == null ? Loader.getString(570360301) : Display.customTitle);
                        }
                        vector.addElement(Loader.getString(570360319));
                        // Persistence, premium and extra-feature entries are added only when their
                        // Display flags are set, so the item count varies.
                        if (Display.persistEnabled) {
                            vector.addElement(Loader.getString(570360358));
                        }
                        if (Display.premium) {
                            vector.addElement(Loader.getString(570360238));
                        }
                        vector.addElement(Loader.getString(570360218));
                        vector.addElement(Loader.getString(570360185));
                        if (Display.extraFeatures) {
                            vector.addElement(Loader.getString(570360258));
                            vector.addElement(Loader.getString(570360259));
                        }
                        vector.addElement(Loader.getString(570360205));
                        GameFlow.mainMenuItems = ListUtil.toStringArray(vector);
                        GameFlow.buildOptionsMenu();
                        GameFlow.yesNoItems = new String[]{Loader.getString(570360248), Loader.getString(570360356)};
                        GameFlow.fontMedium = new BitmapFont(144117580422971848L);
                        GameFlow.fontSmall = new BitmapFont(144117185285980687L);
                        GameFlow.fontLarge = new BitmapFont(144117138041340412L);
                        // Map tables are loaded before the page layers 3 and 5 that follow.
                        MapData.loadTables();
                        MapData.loadPageLayer(3, 0);
                        MapData.loadPageLayer(5, 0);
                        Cursors.initialize();
                        break;
                    }
                case 12:
                    {
                        // Start-up job: initializes the loader and fonts, leaves full-screen mode
                        // and resizes the layout to the canvas, then loads the save with cache
                        // support checked and flushed, and resets initSubStep to 0.
                        Loader.init();
                        Loader.getString(570360359).toString();
                        GameFlow.startScrollIndicator();
                        GameFlow.fontMedium = new BitmapFont(-65536L);
                        Display.setFullScreen(false);
                        Display.setSize(Display.canvas.getWidth(), Display.canvas.getHeight());
                        Display.refreshLayout();
                        ResourceCache.checkSupport();
                        SaveGame.load(true);
                        ResourceCache.flush();
                        GameFlow.initSubStep = 0;
                        break;
                    }
            }
        } catch (Exception e) {
            // a failing task is dropped silently
        } finally {
            Display.taskDepth--;
            // Clearing the task slot lets the same job number be started again later.
            Display.tasks[Display.currentTask] = null;
        }
    }
}
