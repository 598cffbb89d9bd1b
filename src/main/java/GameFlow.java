/*
 * Runs the game's front end as a numbered state machine. States below 100 are menus, dialogs,
 * loading steps and splash screens handled here; states of 100 and above go to LevelScreen. Each
 * updateState call reads input, timers and background tasks, then picks a target state.
 * dispatchState builds that target's screen, keeps back navigation on a small packed stack and
 * makes the target current. paintState draws the current screen. All of these share static fields,
 * and a yes/no dialog is set up by writing pendingArgs[0], nextState and afterDialogState and then
 * dispatching state 30 (or 63).
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameFlow {

    public static int pendingTarget;
    public static int screenWidth;
    public static int fpsTenths;
    /**
     * Strings that states share. Slot 0 holds a dialog's "title|body" text. Slots 1 and 2 hold the
     * title and body that state 30 splits out of it. In the DemoLimits mode, slot 3 is compared
     * with the selected main-menu item.
     */
    public static final String[] pendingArgs;
    /**
     * Set when a language row is chosen in state 4, or at start-up from Loader.languageIndex.
     * State 25 compares it with "pt" and "ptbr" to pad its first row.
     */
    private static String languageCode;
    public static int stateCount;
    /**
     * The main-menu labels come from runInitStep step 5. State 18 in updateState finds the chosen
     * item by comparing its text with these same strings, so the labels and the comparisons must
     * stay in step.
     */
    public static String[] mainMenuItems;
    private static String[] optionsMenuItems;
    private static String[] settingsMenuItems;
    public static String[] yesNoItems;
    private static String[] debugMenuItems;
    private static String[] syncMenuItems;
    /**
     * Page text and title string ids. A row picked in state 25 sets them and state 26 reads them.
     * Both start at -1.
     */
    private static int pageTextId;
    private static int pageTitleId;
    /**
     * The main-menu row last selected. Entering state 18 highlights it again, so the menu reopens
     * on the same entry.
     */
    private static int menuSelection;
    /**
     * The network job that states 19 and 58/60 set (83 or 84) before starting their task. State 59
     * reads it to choose its message and then puts back the start value 255.
     */
    public static int networkJob;
    public static boolean introPlaying;
    public static boolean paused;
    public static int initSubStep;
    public static int currentState;
    /**
     * The state that the name-entry and network flow continues to once it succeeds: 46 or 19, with
     * -1 meaning none. pendingReturnState is where the error page 59 goes on select, and -1 there
     * means the main menu.
     */
    private static int returnState;
    public static int pendingReturnState;
    public static BitmapFont fontMedium;
    public static BitmapFont fontSmall;
    public static BitmapFont fontLarge;
    /**
     * True when the last dialog answer was the confirming row. States 7 and 8 read it as the
     * answer to the sound prompt.
     */
    private static boolean dialogConfirmed;
    /**
     * The dialog's targets: nextState on the confirming row, afterDialogState on the other row.
     * Leaving state 30 or 63 resets them to 0 and 1, so a dialog that does not set the decline
     * target goes back.
     */
    public static int nextState;
    public static int afterDialogState;
    public static String selectedName;
    /**
     * Back stack. Each entry packs a state in its low 16 bits and the list row above them. It has
     * ten slots, so an eleventh push without a pop throws ArrayIndexOutOfBoundsException.
     */
    private static int[] stateStack;
    public static int stackDepth;
    /**
     * Milliseconds carried between calls while credits count down during level state 101.
     */
    private static int accumulatedTime;
    /**
     * Splash-screen geometry. updateState resets drawX and drawY to the centred position on every
     * call, and state 9 then overrides them with its slide-and-bounce path.
     */
    private static int drawX;
    private static int drawY;
    private static int centerOffsetX;
    private static int centerOffsetY;
    /**
     * Elapsed milliseconds in states 9 and 13, and the frame index in state 10.
     */
    private static int animFrame;
    private static int centerX;
    private static int centerY;
    public static SpriteImage currentSprite;
    private static SpriteImage activeSprite;
    /**
     * Sprites that states 10 and 14 step through. spriteIndex is the next one that state 14 shows.
     */
    private static SpriteImage[] spriteSequence;
    private static int loadedSpriteCount;
    private static int loadProgress;
    private static int spriteIndex;
    /**
     * True when settings are opened from the main menu and false when opened from the pause menu.
     * It decides whether buildSettingsMenu adds the cache rows.
     */
    private static boolean showSettingsOption;
    /**
     * Becomes true when timer 2, started in state 13, runs out. Until then the select and back
     * click sounds stay silent.
     */
    public static boolean soundReady;
    /**
     * Set once dispatch case 4 has loaded the map tables, fonts and cursors. Init steps 8 to 10
     * check it so that this work is not repeated.
     */
    private static boolean assetsLoaded;
    private static boolean showExtraOption;
    private static boolean blinkToggle;
    /**
     * Drives the animated dots on the loading screen. They are started in init step 0 and stopped
     * when state 5 ends.
     */
    private static boolean scrollVisible;
    private static int dotCount;
    private static int dotTime;

    public GameFlow()
    {
    }

    /**
     * Switches to target in three phases. First it tidies up the state being left. Then it
     * rewrites special targets: 1 pops the stack, and 6, 64, 65, 14, 23, 35 and 62 redirect.
     * Finally it builds the new screen and sets the soft keys. It calls itself again while the
     * target is 1, then stores the result in currentState and restores a popped list row.
     */
    public static void dispatchState(int target)
    {
        // Cleared on every switch, so only a state that sets it again keeps the extra soft label;
        // state 18 does this in the DemoLimits mode.
        ListMenu.softRelease = null;
        int savedRow = -1;
        // Clean-up depends on the state being left, not on the one being entered.
        switch(currentState)
        {
        case 30:
        case 63:
            // Leaving a dialog clears its text and resets both targets. The next dialog then
            // starts clean and, if it sets no decline target, goes back.
            pendingArgs[0] = null;
            nextState = 0;
            afterDialogState = 1;
            break;

        case 49:
            // Going back out of state 49 unloads Persistence. Leaving it for any other state keeps
            // it loaded.
            if(Display.persistEnabled && target == 1)
                Persistence.unload();
            break;

        case 22:
            // Settings are saved only when state 22 is left with back (target 1).
            if(target == 1)
                Display.saveSettings();
            break;

        default:
            break;
        }
        int softKeys = 0;
        // Turns special targets into the state that is really entered, often a dialog (30) with
        // its two follow-on states filled in.
        switch(target)
        {
        case 1:
            // low 16 bits hold the state, the rest the menu selection
            int packed = stateStack[--stackDepth];
            target = packed & 0xffff;
            // Example: the entry 196655 gives target 47 and savedRow 3.
            savedRow = packed >>> 16;
            break;

        case 6:
            // With sound disabled, no sound prompt is shown: the flow goes to the splash (9),
            // first through a dialog when premium with canBuy is set or a pending message waits.
            if(Display.soundDisabled)
            {
                SoundPlayer.soundEnabled = false;
                if(Display.premium && Display.canBuy)
                {
                    // When a pending message also waits, confirming goes to 65 so that the message
                    // still shows before the splash.
                    nextState = 9;
                    if(Display.pendingMessage != null)
                        nextState = 65;
                    afterDialogState = 39;
                    // Built as "title|body" so that dispatch case 30 can split it into title and
                    // body.
                    pendingArgs[0] = (new StringBuffer()).append(Loader.getString(570360192)).append("|").append(Loader.getString(570360270)).toString();
                    target = 30;
                } else
                if(Display.pendingMessage != null)
                {
                    nextState = 9;
                    afterDialogState = 39;
                    pendingArgs[0] = Display.pendingMessage;
                    Display.pendingMessage = null;
                    target = 30;
                } else
                {
                    target = 9;
                }
            } else
            {
                // Sound prompt: confirming leads to 7 and declining to 8. Both then store the
                // answer through dialogConfirmed.
                nextState = 7;
                afterDialogState = 8;
                pendingArgs[0] = Loader.getString(570360212);
                target = 30;
            }
            break;

        case 64:
            nextState = 9;
            if(Display.pendingMessage != null)
                nextState = 65;
            afterDialogState = 39;
            pendingArgs[0] = (new StringBuffer()).append(Loader.getString(570360192)).append("|").append(Loader.getString(570360270)).toString();
            target = 30;
            break;

        // Shows Display.pendingMessage once and clears it, so a later pass through states 6 or 7/8
        // does not show it again.
        case 65:
            nextState = 9;
            afterDialogState = 39;
            pendingArgs[0] = Display.pendingMessage;
            Display.pendingMessage = null;
            target = 30;
            break;

        // Each dispatch of 14 shows the next sprite in spriteSequence. Once all have been shown it
        // drops the array and goes to 17, which leads on to the main menu.
        case 14:
            if(spriteIndex < spriteSequence.length)
            {
                activeSprite = spriteSequence[spriteIndex];
                spriteIndex++;
            } else
            {
                spriteSequence = null;
                spriteIndex = 0;
                activeSprite = null;
                target = 17;
            }
            break;

        // 23 is a pure "go back" alias.
        case 23:
            target = 1;
            break;

        case 62:
            // Empties the resource cache and checks cache support again before going back to the
            // settings screen.
            ResourceCache.clear();
            ResourceCache.cacheRoot = "";
            ResourceCache.checkSupport();
            target = 1;
            break;

        case 35:
            // In prompt mode "2" the name stays on state 35 as a scroll page. Select then goes to
            // 37, which records the name.
            if("2".equals(Display.promptMode))
            {
                selectedName = Display.pendingName;
                ScrollList.open(Loader.getString(570360379), Loader.getString(570360301), fontMedium, 0x11);
                softKeys = 1;
                break;
            }
            // The info page shows the same name in place of its %0s.
            selectedName = Display.pendingName;
            target = 36;
            break;
        }
        boolean flag = false;
        // In the DemoLimits mode, DemoLimits.handleState may replace the target. If the
        // replacement is anything but the dialog state 30, the screen set-up and soft keys below
        // are skipped and only currentState changes. A replacement of 30 is set up here as a
        // dialog.
        if(Display.features[2])
        {
            int l = DemoLimits.handleState(target);
            if(l != 0)
            {
                target = l;
                flag = l != 30;
            }
        }
        if(!flag)
            if(target >= 100)
            {
                // Entering a level drops the whole back stack. LevelScreen builds the screen, and
                // the soft keys and redraw flag here are left as they are.
                stackDepth = 0;
                LevelScreen.enterState(target);
            } else
            {
                switch(target)
                {
                case 21:
                    ScrollList.open(Loader.getString(0), null, fontMedium, 17);
                    break;

                case 4:
                    // The language list is the first screen that needs the map tables, fonts and
                    // cursors. They are loaded here once, and assetsLoaded stops init steps 8 to
                    // 10 from loading them again.
                    if(!assetsLoaded)
                    {
                        MapData.loadTables();
                        MapData.loadPageLayer(3, 0);
                        MapData.loadPageLayer(5, 0);
                        Cursors.initialize();
                        fontMedium = new BitmapFont(144117580422971848L);
                        fontSmall = new BitmapFont(144117185285980687L);
                        fontLarge = new BitmapFont(144117138041340412L);
                        assetsLoaded = true;
                    }
                    ListMenu.open(Loader.languageLabels, null);
                    softKeys = 1;
                    break;

                // Splash set-up. Two frames are derived from currentSprite and the sprite itself
                // is the third. Example on a 240-pixel-wide screen with a 100-pixel sprite:
                // centerOffsetX = 170 and centerX = 70, so state 9 slides the sprite from x = 240
                // to x = 70.
                case 9:
                    Cursors.resetState();
                    int spriteHeight = currentSprite.getHeight();
                    spriteSequence = new SpriteImage[3];
                    spriteSequence[0] = new SpriteImage(currentSprite, 70, spriteHeight);
                    spriteSequence[1] = new SpriteImage(currentSprite, 94, spriteHeight);
                    spriteSequence[2] = currentSprite;
                    animFrame = 0;
                    centerOffsetX = (Display.screenWidth + currentSprite.getWidth()) >> 1;
                    centerOffsetY = (Display.screenHeight - spriteHeight) / 2;
                    centerX = (Display.screenWidth - currentSprite.getWidth()) / 2;
                    centerY = centerOffsetY;
                    SoundPlayer.play(184549822);
                    break;

                case 10:
                    // animFrame is reused here as an index into the three splash frames, starting
                    // at the first.
                    animFrame = 0;
                    drawX = centerX;
                    drawY = centerY;
                    Timers.resetAll();
                    break;

                case 11:
                    // Shows the full sprite for 800 ms of timer 1, or until skip.
                    activeSprite = currentSprite;
                    Timers.start(1, 800);
                    break;

                case 12:
                    // The banner sits 10 pixels below the line under the sprite, but never lower
                    // than one line above the bottom. Example: screen height 320, line height 15,
                    // centerY 110, sprite height 100 gives min(305, 235) = 235.
                    int bannerY = Math.min(Display.screenHeight - fontMedium.getLineHeight(), centerY + currentSprite.getHeight() + fontMedium.getLineHeight() + 10);
                    Banner.show(Loader.getString(570360359), fontMedium, bannerY);
                    // Starts background task 0. updateState holds state 12 until that task slot is
                    // empty.
                    Display.startTask(0);
                    break;

                case 13:
                    // Timer 1 ends the stripe effect after 1000 ms. Timer 2 (8000 ms) sets
                    // soundReady, which enables click sounds. The splash sound is released only
                    // when sound is not disabled.
                    animFrame = 0;
                    Cursors.resetState();
                    Timers.start(1, 1000);
                    if(!Display.soundDisabled)
                    {
                        SoundPlayer.stopAll();
                        SoundPlayer.release(184549822);
                    }
                    SoundPlayer.play(184549857);
                    Timers.start(2, 8000);
                    break;

                case 29:
                    ListMenu.open(optionsMenuItems, Loader.getString(570360323));
                    // Pausing a level stacks the state to resume, so "back" returns to it: a song
                    // through the 3-2-1 countdown (111), the other level screens as they were.
                    if(currentState >= 100)
                        pushState(currentState == 101 ? 111 : currentState);
                    softKeys = 1;
                    break;

                case 46:
                    String items[];
                    // In compact mode the middle choice is left out. State 46 matches rows by
                    // label, so the other two still map to selectedRow 0 and 2.
                    if(Display.compactMenu)
                    {
                        items = (new String[] {
                            Loader.getString(570360065), Loader.getString(570360067)
                        });
                    } else
                    {
                        items = (new String[] {
                            Loader.getString(570360065), Loader.getString(570360066), Loader.getString(570360067)
                        });
                    }
                    ListMenu.open(items, Loader.getString(570360064));
                    softKeys = 3;
                    break;

                case 25:
                    Vector vector = new Vector();
                    // For the "pt" and "ptbr" languages the first help row is indented by four
                    // spaces.
                    if(languageCode.equals("pt") || languageCode.equals("ptbr"))
                        vector.addElement("    " + Loader.getString(570360265));
                    else
                        vector.addElement(Loader.getString(570360265));
                    vector.addElement(Loader.getString(570360145));
                    vector.addElement(Loader.getString(570360152));
                    vector.addElement(Loader.getString(570360211));
                    vector.addElement(Loader.getString(570360251));
                    vector.addElement(Loader.getString(570360339));
                    ListMenu.open(ListUtil.toStringArray(vector), Loader.getString(570360184));
                    softKeys = 1;
                    break;

                case 28:
                    // Clears the stack and resets Input.page. The next update stops all sound and
                    // enters level state 100.
                    stackDepth = 0;
                    Input.page = 0;
                    break;

                case 47:
                    // Song-list screen. The stack is rebuilt so that back goes to 46 and then 18.
                    // In the DemoLimits mode 46 is not stacked, so back goes straight to 18. With
                    // autoPlay every entry is enabled.
                    SoundPlayer.release(Stage.soundId);
                    Navigator.loadScreen(50331913);
                    ScrollListScreen.show(Loader.getString(570360367), fontMedium);
                    stackDepth = 0;
                    pushState(18);
                    if(!Display.features[2])
                        pushState(46);
                    softKeys = 3;
                    if(Stage.autoPlay)
                    {
                        for(int i = 0; i < EntryStore.entries.length; i++)
                            EntryStore.entries[i].enabled = true;

                    }
                    break;

                case 58:
                case 60:
                    // Shared by states 58 and 60: starts network job 84 as task 7 behind a loading
                    // screen, with all sound stopped.
                    Input.setSoftKeyLabels(0);
                    LevelScreen.fontHint = fontMedium;
                    LevelScreen.timer = 0;
                    Cursors.resetState();
                    LoadingScreen.start(Loader.getString(570360354), Loader.getString(570360209));
                    networkJob = 84;
                    SoundPlayer.stopAll();
                    Display.startTask(7);
                    break;

                case 59:
                    // Network result page. The message depends on the job's outcome: job 84
                    // acknowledged, then a ready cache, then the default. networkJob and
                    // NetworkClient.status are reset for the next attempt.
                    NetworkClient.closeConnection();
                    String message;
                    String heading;
                    if(networkJob == 84 && NetworkClient.status == NetworkClient.ackCode)
                    {
                        message = Loader.getString(570360309);
                        heading = Loader.getString(570360333);
                    } else
                    if(ResourceCache.ready)
                    {
                        message = Loader.getString(570360373);
                        heading = Loader.getString(570360400);
                    } else
                    {
                        message = Loader.getString(570360317);
                        heading = Loader.getString(570360333);
                    }
                    networkJob = 255;
                    NetworkClient.status = 1;
                    ScrollList.open(message, heading, fontMedium, 0x11);
                    stackDepth = 0;
                    softKeys = 1;
                    break;

                case 55:
                    // Starts task 6 to load the entries. Outside the DemoLimits mode, when
                    // EntryStore.saveBlocked is set, no task starts and progress is set to 100, so
                    // the update check does not wait on progress.
                    if(Display.features[2])
                    {
                        LevelScreen.selectedRow = 0;
                        Cursors.resetState();
                        LoadingScreen.start(Loader.getString(570360359), Loader.getString(570360199));
                        Display.startTask(6);
                    } else
                    {
                        Cursors.resetState();
                        if(Display.premium && introPlaying)
                            LoadingScreen.start(Loader.getString(570360354), Loader.getString(570360284));
                        else
                            LoadingScreen.start(Loader.getString(570360359), Loader.getString(570360199));
                        if(!EntryStore.saveBlocked)
                            Display.startTask(6);
                        else
                            LoadingScreen.progress = 100;
                    }
                    break;

                case 51:
                    // Two-choice picker; its choice becomes LevelScreen.skin in state 51.
                    int skinImageIds[] = {
                        33554774, 33554775
                    };
                    int skinLabelIds[] = {
                        570360148, 570360149
                    };
                    SelectionMenu.open(Loader.getString(570360147), skinImageIds, skinLabelIds);
                    SelectionMenu.alignment = 32;
                    softKeys = 3;
                    break;

                case 52:
                    Cursors.resetState();
                    // Choice i is available when bit i of SaveGame.unlockBits is set. Locked slots
                    // share one placeholder image and label and are disabled, so state 52 ignores
                    // select on them. Example: unlockBits 0b0101 unlocks choices 0 and 2.
                    int primaryImageIds[] = new int[4];
                    int primaryLabelIds[] = new int[4];
                    for(int i = 0; i < 4; i++)
                        if((SaveGame.unlockBits & 1 << i) != 0)
                        {
                            primaryImageIds[i] = i + 33554790;
                            primaryLabelIds[i] = i + 570360155;
                        } else
                        {
                            primaryImageIds[i] = 33554794;
                            primaryLabelIds[i] = 570360159;
                        }

                    SelectionMenu.open(Loader.getString(570360154), primaryImageIds, primaryLabelIds);
                    for(int i = 0; i < 4; i++)
                        if((SaveGame.unlockBits & 1 << i) == 0)
                            SelectionMenu.itemEnabled[i] = false;

                    softKeys = 3;
                    break;

                case 53:
                    Cursors.resetState();
                    // Same as state 52, but the unlock bits are 8 to 11: bit i + 8 unlocks choice
                    // i.
                    int secondaryImageIds[] = new int[4];
                    int secondaryLabelIds[] = new int[4];
                    for(int i = 0; i < 4; i++)
                        if((SaveGame.unlockBits & 1 << i + 8) != 0)
                        {
                            secondaryImageIds[i] = i + 33554795;
                            secondaryLabelIds[i] = i + 570360161;
                        } else
                        {
                            secondaryImageIds[i] = 33554799;
                            secondaryLabelIds[i] = 570360165;
                        }

                    SelectionMenu.open(Loader.getString(570360160), secondaryImageIds, secondaryLabelIds);
                    for(int i = 0; i < 4; i++)
                        if((SaveGame.unlockBits & 1 << i + 8) == 0)
                            SelectionMenu.itemEnabled[i] = false;

                    softKeys = 3;
                    break;

                case 18:
                    // Arriving from the persistence loader (50) unloads Persistence as well.
                    if(currentState == 50 && Display.persistEnabled)
                        Persistence.unload();
                    if(Display.features[2])
                        ListMenu.softRelease = Loader.getString(570360361);
                    // Back on the menu no quit is under way: a declined quit dialog must not
                    // turn the demo's buy item (state 32) into a plain quit.
                    DemoLimits.demoActive = false;
                    // Reopens on the row remembered in menuSelection. The stack is cleared, so
                    // back on the main menu asks to quit and does not pop.
                    ListMenu.open(mainMenuItems, null, null, 50331911);
                    ListMenu.select(menuSelection);
                    selectedName = null;
                    softKeys = 3;
                    stackDepth = 0;
                    break;

                case 19:
                    // Only premium starts network job 83 (task 8). Otherwise the state is entered
                    // with no screen set up.
                    if(Display.premium)
                    {
                        Input.setSoftKeyLabels(0);
                        LevelScreen.fontHint = fontMedium;
                        LevelScreen.timer = 0;
                        Cursors.resetState();
                        LoadingScreen.start(Loader.getString(570360354), Loader.getString(570360288));
                        networkJob = 83;
                        introPlaying = true;
                        SoundPlayer.stopAll();
                        Display.startTask(8);
                    }
                    break;

                case 54:
                    String volumeItems[] = new String[6];
                    volumeItems[0] = Loader.getString(570360295);
                    volumeItems[1] = Loader.getString(570360398);
                    volumeItems[2] = Loader.getString(570360066);
                    volumeItems[3] = Loader.getString(570360306);
                    volumeItems[4] = Loader.getString(570360388);
                    volumeItems[5] = Loader.getString(570360368);
                    ListMenu.open(volumeItems, Loader.getString(570360386));
                    // Rows run from 100% down to 20% in steps of 20, then off. Example: volume 60
                    // gives row 5 - 3 = 2. With sound off, row 5 is selected.
                    if(SoundPlayer.soundEnabled)
                        ListMenu.select(5 - SoundPlayer.volume / 20);
                    else
                        ListMenu.select(5);
                    softKeys = 3;
                    break;

                case 26:
                    String pageText = Loader.getString(pageTextId);
                    // Only the page with text id 570360363, row 0 of state 25, has its
                    // placeholders filled from Display.controlLabels.
                    if(pageTextId == 570360363)
                        pageText = ListUtil.format(pageText, Display.controlLabels);
                    ScrollList.open(pageText, Loader.getString(pageTitleId), fontMedium, 0x14);
                    break;

                case 24:
                    // Task 10 runs behind a loading screen. State 24 goes back once progress
                    // reaches 100 and the task slot is empty.
                    Display.startTask(10);
                    LoadingScreen.start(Loader.getString(570360364), Loader.getString(570360247));
                    break;

                case 20:
                    // When score entries have been loaded, the score screen starts at the current
                    // index and gets the count as its number of pages.
                    if(ScoreTableLoader.entries != null)
                    {
                        MenuScreen.pageCount = ScoreTableLoader.count;
                        MenuScreen.startIndex = MenuScreen.currentIndex;
                    }
                    MenuScreen.show(Loader.getString(570360238), fontMedium);
                    break;

                case 27:
                    String aboutText;
                    // With extraFeatures, key 512 in state 27 flips showExtraOption and
                    // redispatches 27, switching between the plain extra text and the formatted
                    // details with the build identifier.
                    if(showExtraOption && Display.extraFeatures)
                        aboutText = Loader.getString(570360253);
                    else
                    if(Display.extraFeatures)
                        aboutText = ListUtil.format(Loader.getString(570360393), new String[] {
                            "Guitar Hero 5 Mobile More Music", Display.versionName, Loader.getString(570360360), Loader.getString(570360257), Loader.getString(570360214), (Display.premium ? Loader.getString(570360228) : "") + (ResourceCache.cacheEnabled ? ListUtil.format(Loader.getString(570360325), new String[] {
                                "GH_DATA/"
                            }) : ""), "$Name: GHERO5MM_20100419-0732_J $"
                        });
                    else
                        aboutText = ListUtil.format(Loader.getString(570360393), new String[] {
                            "Guitar Hero 5 Mobile More Music", Display.versionName, Loader.getString(570360360), Loader.getString(570360257), Loader.getString(570360214), (Display.premium ? Loader.getString(570360228) : "") + (ResourceCache.cacheEnabled ? ListUtil.format(Loader.getString(570360325), new String[] {
                                "GH_DATA/"
                            }) : ""), ""
                        });
                    ScrollList.open(aboutText, Loader.getString(570360237), fontMedium, 0x14);
                    break;

                case 61:
                    ListMenu.open(new String[] {
                        Loader.getString(570360184), Loader.getString(570360237)
                    }, Loader.getString(570360185));
                    softKeys = 1;
                    break;

                case 48:
                    // Name entry takes the top eighth of the screen as its y and centerY values
                    // for its layout. The entered name is read when select is pressed in state 48.
                    NameEntry.open(Loader.getString(570360230), Loader.getString(570360191), 0, Display.screenHeight >> 3, Display.screenWidth, Display.centerY >> 1, Display.centerY, fontMedium);
                    softKeys = 1;
                    Navigator.loadScreen(50331912);
                    break;

                case 36:
                    // Turns each '|' in the info text into a line break and fills %0s with
                    // selectedName.
                    ScrollList.open(ListUtil.replace(ListUtil.replace(Loader.getString(570360407), "|", "\n"), "%0s", selectedName), Loader.getString(570360301), fontMedium, 0x11);
                    break;

                case 50:
                    // State 50 waits for task 9 and then opens the Persistence menu as state 49.
                    Display.startTask(9);
                    LoadingScreen.start(Loader.getString(570360359), Loader.getString(570360359));
                    break;

                case 49:
                    // With persistEnabled off, state 49 opens no menu.
                    if(Display.persistEnabled)
                        Persistence.openMenu(Loader.getString(570360358));
                    break;

                case 30:
                case 63:
                    // Splits the dialog text at its first '|'. Example: "A|B|C" gives title "A"
                    // and body "B|C". Without '|' the whole text is the title and there is no
                    // body. A null text gives a null title.
                    String dialogText = pendingArgs[0];
                    String dialogTitle = dialogText;
                    String dialogBody = null;
                    if(dialogText != null)
                    {
                        int barIndex;
                        if((barIndex = dialogText.indexOf('|')) != -1)
                        {
                            dialogTitle = dialogText.substring(0, barIndex);
                            dialogBody = dialogText.substring(barIndex + 1);
                        }
                    }
                    pendingArgs[1] = dialogTitle;
                    pendingArgs[2] = dialogBody;
                    ListMenu.open(yesNoItems, pendingArgs[1], pendingArgs[2], 50331912);
                    softKeys = 1;
                    break;

                case 56:
                    // Debug and sync menus are rebuilt on every entry so that their On/Off
                    // suffixes show the current flags.
                    buildDebugMenu();
                    ListMenu.open(debugMenuItems, Loader.getString(570360258));
                    softKeys = 4;
                    break;

                case 57:
                    buildSyncMenu();
                    ListMenu.open(syncMenuItems, Loader.getString(570360259));
                    softKeys = 4;
                    break;

                case 22:
                    // Built on entry, because its rows depend on the current sound state and
                    // showSettingsOption.
                    buildSettingsMenu();
                    ListMenu.open(settingsMenuItems, Loader.getString(570360218));
                    softKeys = 4;
                    break;

                case 37:
                case 39:
                    // Resets the cursors and drops the back stack; no screen is built here.
                    Cursors.resetState();
                    stackDepth = 0;
                    break;

                default:
                    break;
                }
                // Input flags: bit 0 is select and bit 1 is back. Back is offered only while
                // something is stacked. Menus that set softKeys to 3 or 4 keep their own bits as
                // well.
                if(stackDepth > 0)
                    softKeys |= 2;
                Input.setSoftKeyLabels(softKeys);
                Display.redraw = true;
            }
        // A target of 1 means "go back". States 23 and 62, and a popped entry whose own value is
        // 1, all set target to 1, and this call pops again. Any other target becomes the current
        // state.
        if(target == 1)
            dispatchState(target);
        else
            currentState = target;
        // Restores the list row saved with the popped entry, but only when a list menu is showing.
        if(ListMenu.enabled && savedRow != -1)
            ListMenu.select(savedRow);
    }

    /**
     * Per-tick logic. It reads input and Navigator icon presses, asks DemoLimits or LevelScreen
     * for a target, or handles back and select for the current menu state, plays click sounds and
     * runs the timed work of loading, splash and network states. A non-zero target is passed to
     * dispatchState at the end.
     */
    public static void updateState(int elapsed)
    {
        if(scrollVisible)
            advanceScrollDots(elapsed);
        if(Input.wasHeld(0x100000))
            blinkToggle = !blinkToggle;
        Cursors.update(elapsed);
        // Key 16 (or an InputState release) counts as both skip and select. A single press can
        // therefore skip a splash and pick a menu row.
        boolean skipPressed = Input.wasHeld(16) || InputState.released;
        boolean backPressed = Input.wasHeld(0x800000) || Input.wasHeld(0x200000);
        boolean selectPressed = Input.wasHeld(16) || Input.wasHeld(0x400000);
        // Timer 2 was started in state 13. When it runs out, the splash music stops and click
        // sounds are allowed.
        if(Timers.isRunning(2) && Timers.isDue(2, elapsed))
        {
            SoundPlayer.stopAll();
            soundReady = true;
        }
        if(!Display.soundMuted && soundReady)
        {
            if(backPressed && Input.rightIconIndex != -1)
            {
                SoundPlayer.stopAll();
                SoundPlayer.play(0);
            }
        }
        // In Navigator states 0 and 1, a select or back that hits an on-screen icon is saved in
        // Navigator.pendingSelect/pendingBack and hidden from this call. When Navigator reaches
        // state 4, the saved press is replayed as this call's input and Navigator goes to -1.
        if(Navigator.state == 1 || Navigator.state == 0)
        {
            boolean iconPressed = false;
            if(Input.leftIconIndex != -1 && selectPressed)
                iconPressed = true;
            if(Input.rightIconIndex != -1 && backPressed)
                iconPressed = true;
            if(iconPressed)
            {
                Navigator.pendingSelect = selectPressed;
                Navigator.pendingBack = backPressed;
                skipPressed = false;
                backPressed = false;
                selectPressed = false;
                Navigator.advance();
            }
        } else
        if(Navigator.state == 4)
        {
            skipPressed = false;
            selectPressed = Navigator.pendingSelect;
            backPressed = Navigator.pendingBack;
            Navigator.pendingSelect = false;
            Navigator.pendingBack = false;
            Navigator.state = -1;
            Cursors.resetState();
            Input.leftInset = -1000;
        }
        int target = 0;
        // Cheat keys are checked only on the pause menu with extraFeatures.
        if(currentState == 29 && Display.extraFeatures)
            LevelScreen.handleCheatKeys();
        drawX = centerX;
        drawY = centerY;
        int k = 0;
        // In the DemoLimits mode, a non-zero result of DemoLimits.tick takes priority over all
        // menu and level handling in this call.
        if(Display.features[2])
            k = DemoLimits.tick(elapsed);
        if(k != 0)
            target = k;
        else
        if(currentState >= 100)
        {
            // While LevelScreen is in state 101, one credit is taken per 500 ms. Example: two 300
            // ms calls add up to 600, so one credit goes and 100 ms carries over.
            if(Input.credits > 0 && LevelScreen.state == 101)
            {
                accumulatedTime += elapsed;
                if(accumulatedTime > 500)
                {
                    accumulatedTime -= 500;
                    Input.credits--;
                }
            }
            target = LevelScreen.nextState(elapsed);
        } else
        {
            // Back order: state 46 goes straight to the main menu with the stack cleared; any
            // stacked entry is popped; on an empty stack, the main menu asks to quit. The quit
            // dialog's decline uses afterDialogState, still 1 from the last dialog reset, and so
            // pops the main menu pushed here.
            if(backPressed)
                if(currentState == 46)
                {
                    target = 18;
                    stackDepth = 0;
                } else
                if(stackDepth > 0)
                    target = 1;
                else
                if(currentState == 18)
                {
                    pendingArgs[0] = Loader.getString(570360369);
                    if(Display.features[2])
                    {
                        DemoLimits.demoActive = true;
                        nextState = 32;
                    } else
                    {
                        nextState = 39;
                    }
                    target = 30;
                    pushState(currentState);
                } else
                if(Display.features[2] && backPressed && (currentState == 32 || currentState == 33))
                    target = 18;
            if(selectPressed && !backPressed)
            {
                // row and item are taken before either switch. The second switch still sees the
                // row that was chosen, even after the first switch rebuilt a menu.
                int row = ListMenu.getSelectedIndex();
                String item = ListMenu.getSelectedItem();
                switch(currentState)
                {
                case 18:
                    // Remembered so that state 18 reopens on this row.
                    menuSelection = ListMenu.index;
                    if(item.equals(Loader.getString(570360331)))
                    {
                        LevelScreen.lastMode = 0;
                        // A premium player with no id first goes to name entry (48) and then
                        // continues to 46.
                        if(Display.premium && SaveGame.playerId == -1)
                        {
                            target = 48;
                            returnState = 46;
                        } else
                        {
                            target = 46;
                        }
                    } else
                    if(item.equals(Loader.getString(570360240)))
                    {
                        LevelScreen.lastMode = 1;
                        if(Display.premium && SaveGame.playerId == -1)
                        {
                            target = 48;
                            returnState = 46;
                        } else
                        {
                            target = 46;
                        }
                    } else
                    if(item.equals(Loader.getString(570360220)))
                    {
                        LevelScreen.lastMode = 0;
                        target = 55;
                    } else
                    if(item.equals(Loader.getString(570360319)))
                        target = 51;
                    else
                    if(item.equals(Loader.getString(570360358)))
                        target = 50;
                    else
                    if(item.equals(Loader.getString(570360238)))
                    {
                        if(Display.features[2])
                        {
                            target = 34;
                        } else
                        if(Display.premium)
                            if(SaveGame.playerId == -1)
                            {
                                target = 48;
                                returnState = 19;
                            } else
                            {
                                introPlaying = false;
                                pendingArgs[0] = Loader.getString(570360315) + "|" + Loader.getString(570360357);
                                nextState = 19;
                                afterDialogState = 18;
                                target = 30;
                            }
                    } else
                    if(item.equals(Loader.getString(570360218)))
                    {
                        target = 22;
                        showSettingsOption = true;
                    } else
                    if(item.equals(Display.customTitle == null ? Loader.getString(570360301) : Display.customTitle))
                        target = 35;
                    else
                    if(Display.features[2] && item.equals(pendingArgs[3]))
                        target = 32;
                    else
                    if(item.equals(Loader.getString(570360185)))
                        target = 61;
                    else
                    if(item.equals(Loader.getString(570360258)))
                        target = 56;
                    else
                    if(item.equals(Loader.getString(570360259)))
                        target = 57;
                    else
                    if(item.equals("Test"))
                    {
                        target = 58;
                    } else
                    {
                        // Any item not matched above, such as the final label added in runInitStep
                        // step 5, raises the same quit confirmation as back.
                        pendingArgs[0] = Loader.getString(570360369);
                        if(Display.features[2])
                        {
                            DemoLimits.demoActive = true;
                            nextState = 32;
                        } else
                        {
                            nextState = 39;
                        }
                        target = 30;
                    }
                    break;

                case 29:
                    // First pause-menu item: back to the level. For premium it finds the stage's
                    // position in Palettes.indexList (the last match wins) to set isEntryLocked,
                    // and sets isInterrupted when the stage is in the resource cache.
                    if(item.equals(Loader.getString(570360231)))
                    {
                        SoundPlayer.release(Stage.soundId);
                        if(Display.premium)
                        {
                            paused = false;
                            LevelScreen.isEntryLocked = false;
                            LevelScreen.isInterrupted = false;
                            LevelScreen.entryIndex = -1;
                            int stageIndex = -1;
                            for(int i = 0; i < Palettes.indexList.length; i++)
                                if(Palettes.indexList[i] == LevelScreen.currentEntry.stageId)
                                    stageIndex = i;

                            if(stageIndex >= 0 && Palettes.resourceIdsA[stageIndex] != 0)
                                LevelScreen.isEntryLocked = true;
                            if(ResourceCache.cacheEnabled)
                                LevelScreen.isInterrupted = ResourceCache.indexOf(LevelScreen.currentEntry.stageId) >= 0;
                        }
                        target = 100;
                    } else
                    if(item.equals(Loader.getString(570360367)))
                    {
                        pendingArgs[0] = Loader.getString(570360369);
                        nextState = 47;
                        target = 30;
                    } else
                    if(item.equals(Loader.getString(570360386)))
                        target = 54;
                    else
                    if(item.startsWith(Loader.getString(570360218)))
                    {
                        target = 22;
                        showSettingsOption = false;
                    } else
                    if(item.startsWith(Loader.getString(570360225)))
                    {
                        toggleSoundOrVibration(false);
                        buildOptionsMenu();
                        target = 29;
                    } else
                    if(item.equals(Loader.getString(570360332)))
                    {
                        pendingArgs[0] = Loader.getString(570360292);
                        LevelScreen.resetSelection();
                        nextState = 18;
                        target = 30;
                    } else
                    if(item.equals(Loader.getString(570360184)))
                        target = 25;
                    else
                    if(item.equals(Loader.getString(570360258)))
                        target = 56;
                    // Clears every held key so that the press that closed the pause menu does not
                    // carry into the level.
                    Input.clearHeld(-1);
                    break;

                case 46:
                    // Matched by label, not by row, because compact mode leaves out the middle
                    // row.
                    if(item.equals(Loader.getString(570360065)))
                        LevelScreen.selectedRow = 0;
                    else
                    if(item.equals(Loader.getString(570360066)))
                        LevelScreen.selectedRow = 1;
                    else
                    if(item.equals(Loader.getString(570360067)))
                        LevelScreen.selectedRow = 2;
                    // For premium with saving allowed, a dialog comes before loading. Both answers
                    // lead to 55, and case 30 stores the answer in introPlaying.
                    if(Display.premium && !EntryStore.saveBlocked)
                    {
                        introPlaying = false;
                        pendingArgs[0] = Loader.getString(570360315) + "|" + Loader.getString(570360357);
                        nextState = 55;
                        afterDialogState = 55;
                        target = 30;
                    } else
                    {
                        introPlaying = true;
                        target = 55;
                    }
                    break;

                case 47:
                    // In the DemoLimits mode, picking a song at or past the limit goes to state
                    // 34. The song itself is started in the second switch below.
                    if(Display.features[2] && ScrollListScreen.selectedIndex >= DemoLimits.songLimit)
                        target = 34;
                    break;

                case 61:
                    if(item.equals(Loader.getString(570360184)))
                        target = 25;
                    else
                    if(item.equals(Loader.getString(570360237)))
                        target = 27;
                    break;

                case 56:
                    boolean optionToggled = false;
                    // Each debug row is matched by its label prefix, because buildDebugMenu adds
                    // an On/Off suffix. After a toggle the menu is rebuilt on the same row.
                    if(item.startsWith(Loader.getString(570360340)))
                    {
                        optionToggled = true;
                        Hud.showLanes = !Hud.showLanes;
                    } else
                    if(item.startsWith(Loader.getString(570360310)))
                    {
                        optionToggled = true;
                        Hud.showBottomBar = !Hud.showBottomBar;
                    } else
                    if(item.startsWith(Loader.getString(570360282)))
                    {
                        optionToggled = true;
                        Stage.debugToggle = !Stage.debugToggle;
                    } else
                    if(item.startsWith(Loader.getString(570360183)))
                    {
                        optionToggled = true;
                        Hud.showTopBar = !Hud.showTopBar;
                    } else
                    if(item.startsWith(Loader.getString(570360370)))
                    {
                        optionToggled = true;
                        Hud.showPlayfield = !Hud.showPlayfield;
                    } else
                    if(item.startsWith("Single key press: "))
                    {
                        optionToggled = true;
                        Stage.mergeChords = !Stage.mergeChords;
                    } else
                    if(item.startsWith(Loader.getString(570360396)))
                    {
                        optionToggled = true;
                        Stage.autoPlay = !Stage.autoPlay;
                    } else
                    if(item.startsWith(Loader.getString(570360307)))
                    {
                        optionToggled = true;
                        Stage.unlockAll = !Stage.unlockAll;
                        if(Stage.unlockAll)
                        {
                            // Sets bits 0 to 3 and 8 to 11, unlocking all four choices in states
                            // 52 and 53. Example: for i = 2 it ORs in 4 | 1024.
                            for(int i = 0; i < 4; i++)
                                SaveGame.unlockBits |= 1 << i | 1 << i + 8;

                        }
                    } else
                    if(item.startsWith(Loader.getString(570360188)))
                    {
                        optionToggled = true;
                        Stage.extraFlag = !Stage.extraFlag;
                    }
                    if(optionToggled)
                    {
                        buildDebugMenu();
                        ListMenu.open(debugMenuItems, Loader.getString(570360258));
                        ListMenu.select(row);
                    }
                    break;

                case 57:
                    boolean syncOptionToggled = false;
                    // Sync rows are matched by their fixed English prefixes from buildSyncMenu.
                    // Renaming a row there requires the same change here.
                    if(item.startsWith("State Sync"))
                    {
                        syncOptionToggled = true;
                        Stage.waitingSound = !Stage.waitingSound;
                    } else
                    if(item.startsWith("Time Sync"))
                    {
                        syncOptionToggled = true;
                        Stage.slowLoop = !Stage.slowLoop;
                    } else
                    if(item.startsWith("Realize MIDI"))
                    {
                        syncOptionToggled = true;
                        Display.realizeMidi = !Display.realizeMidi;
                    } else
                    if(item.startsWith("Realize HQ"))
                    {
                        syncOptionToggled = true;
                        Display.realizeHq = !Display.realizeHq;
                    } else
                    if(item.startsWith("Prefetch MIDI"))
                    {
                        syncOptionToggled = true;
                        Display.prefetchMidi = !Display.prefetchMidi;
                    } else
                    if(item.startsWith("Prefetch HQ"))
                    {
                        syncOptionToggled = true;
                        Display.prefetchHq = !Display.prefetchHq;
                    } else
                    if(item.startsWith("CPET MIDI"))
                    {
                        syncOptionToggled = true;
                        Display.cpetMidi = !Display.cpetMidi;
                    } else
                    if(item.startsWith("CPET HQ"))
                    {
                        syncOptionToggled = true;
                        Display.cpetHq = !Display.cpetHq;
                    } else
                    if(item.startsWith("Prepare MIDI"))
                    {
                        syncOptionToggled = true;
                        Stage.primeSequence = !Stage.primeSequence;
                    } else
                    if(item.startsWith("Prepare HQ"))
                    {
                        syncOptionToggled = true;
                        Stage.primeSample = !Stage.primeSample;
                    } else
                    if(item.startsWith("BPM Rounding:"))
                    {
                        syncOptionToggled = true;
                        Stage.roundTempo = !Stage.roundTempo;
                    } else
                    if(item.startsWith("BPM Rounding (half):"))
                    {
                        syncOptionToggled = true;
                        Stage.roundTo500 = !Stage.roundTo500;
                    } else
                    if(item.startsWith("MIDI Offset"))
                    {
                        syncOptionToggled = true;
                        // Cycles from -1000 to 1000 in steps of 100. Example: 900 becomes 1000 and
                        // is kept; 1000 becomes 1100, which wraps to -1000.
                        Stage.sequenceOffset += 100;
                        if(Stage.sequenceOffset > 1000)
                            Stage.sequenceOffset = -1000;
                    } else
                    if(item.startsWith("HQ Offset:"))
                    {
                        syncOptionToggled = true;
                        Stage.sampleOffset += 100;
                        if(Stage.sampleOffset > 1000)
                            Stage.sampleOffset = -1000;
                    } else
                    if(item.startsWith("MSQN Error:"))
                    {
                        syncOptionToggled = true;
                        // Cycles from 0 to 10000 in steps of 1000 and wraps to 0 after 10000.
                        Stage.tempoStep += 1000;
                        if(Stage.tempoStep > 10000)
                            Stage.tempoStep = 0;
                    }
                    if(syncOptionToggled)
                    {
                        buildSyncMenu();
                        ListMenu.open(syncMenuItems, Loader.getString(570360259));
                        ListMenu.select(row);
                    }
                    break;

                case 22:
                    // Cache-clear asks first and, when confirmed, goes to 62, which empties the
                    // cache and goes back.
                    if(item.equals(Loader.getString(570360318)))
                    {
                        pendingArgs[0] = Loader.getString(570360384);
                        nextState = 62;
                        target = 30;
                    }
                    if(item.equals(Loader.getString(570360364)))
                    {
                        pendingArgs[0] = ResourceCache.cacheEnabled ? Loader.getString(570360227) : Loader.getString(570360210);
                        nextState = 24;
                        target = 30;
                    } else
                    {
                        // Sound rows are handled only when sound is not disabled. The row is
                        // either the volume screen (54) or an on/off toggle, depending on how
                        // buildSettingsMenu labelled it. Vibration is handled unless settings are
                        // locked. The menu is then rebuilt on the same row.
                        if(!Display.soundDisabled)
                            if(item.startsWith(Loader.getString(570360386)))
                                target = 54;
                            else
                            if(item.startsWith(Loader.getString(570360225)))
                                toggleSoundOrVibration(false);
                        if(!Display.settingsLocked && item.startsWith(Loader.getString(570360405)))
                            toggleSoundOrVibration(true);
                        buildSettingsMenu();
                        ListMenu.items = settingsMenuItems;
                        ListMenu.open(settingsMenuItems, Loader.getString(570360218));
                        ListMenu.select(row);
                    }
                    break;

                case 25:
                    Display.getProperty("Glu-Key-Trans", null);
                    String controlTable;
                    // With no control-table property, or an empty one, eleven built-in labels are
                    // used, and entries 3 to 5 repeat 0 to 2. Otherwise the property is split into
                    // labels and copied in. An exception during the copy is swallowed and keeps
                    // what was copied before it.
                    if((controlTable = Display.getProperty("Glu-Control-Table", null)) == null || controlTable.equals(""))
                    {
                        Display.controlLabels[0] = Loader.getString(570360194);
                        Display.controlLabels[1] = Loader.getString(570360382);
                        Display.controlLabels[2] = Loader.getString(570360213);
                        Display.controlLabels[3] = Loader.getString(570360194);
                        Display.controlLabels[4] = Loader.getString(570360382);
                        Display.controlLabels[5] = Loader.getString(570360213);
                        Display.controlLabels[6] = Loader.getString(570360275);
                        Display.controlLabels[7] = Loader.getString(570360314);
                        Display.controlLabels[8] = Loader.getString(570360337);
                        Display.controlLabels[9] = Loader.getString(570360390);
                        Display.controlLabels[10] = Loader.getString(570360186);
                    } else
                    {
                        try
                        {
                            String labels[] = ListUtil.splitOn(controlTable, 126);
                            for(int i = 0; i < labels.length || i < Display.controlLabels.length; i++)
                                Display.controlLabels[i] = labels[i];

                        }
                        catch(Exception exception) { }
                    }
                    // row indexes the list built by dispatchState's case 25, and each row
                    // selects its own page text and title for state 26.
                    if(row == 0)
                    {
                        pageTitleId = 570360265;
                        pageTextId = 570360363;
                    } else
                    if(row == 1)
                    {
                        pageTitleId = 570360145;
                        pageTextId = 570360146;
                    } else
                    if(row == 2)
                    {
                        pageTitleId = 570360152;
                        pageTextId = 570360153;
                    } else
                    if(row == 3)
                    {
                        pageTitleId = 570360211;
                        pageTextId = 570360401;
                    } else
                    if(row == 4)
                    {
                        pageTitleId = 570360251;
                        pageTextId = 570360197;
                    } else
                    if(row == 5)
                    {
                        pageTitleId = 570360339;
                        pageTextId = 570360304;
                    }
                    target = 26;
                    break;

                case 51:
                    // Skin chosen; next comes the primary choice (52).
                    SelectionMenu.release();
                    LevelScreen.skin = SelectionMenu.selected;
                    target = 52;
                    break;

                case 52:
                    // Locked choices do nothing on select, so the player stays on state 52.
                    if(SelectionMenu.itemEnabled[SelectionMenu.selected])
                    {
                        SelectionMenu.release();
                        LevelScreen.primaryVariant = SelectionMenu.selected;
                        target = 53;
                    }
                    break;

                default:
                    break;
                }
                // Stacks the state being left, together with its row, whenever the first switch
                // picked a target. 29 is left out so that rebuilding the pause menu after a sound
                // toggle does not stack it again.
                if(target != 0 && target != 29)
                    pushState(currentState);
                // Runs after the push above. Targets set here (such as 30 → nextState, or 54 → 1)
                // are not stacked.
                switch(currentState)
                {
                case 4:
                    // The row of the language list indexes Loader.languageCodes directly.
                    Loader.setLanguage(Loader.languageCodes[row]);
                    languageCode = Loader.languageCodes[row];
                    target = 5;
                    break;

                case 30:
                    // The confirming row is yesNoItems[1]. It picks nextState; the other row picks
                    // afterDialogState.
                    target = item.equals(Loader.getString(570360356)) ? nextState : afterDialogState;
                    dialogConfirmed = item.equals(Loader.getString(570360356));
                    // In the DemoLimits mode, a confirmed dialog that leads to the main menu shows
                    // DemoLimits' limit message as state 33 instead.
                    if(target == 18 && dialogConfirmed && Display.features[2])
                    {
                        DemoLimits.currentMessage = DemoLimits.limitMessage;
                        target = 33;
                    }
                    if(!dialogConfirmed || nextState != 18)
                    {
                        // For the dialogs before loading (55) and the network job (19), the answer
                        // becomes introPlaying.
                        if(nextState == 55 || nextState == 19)
                            introPlaying = dialogConfirmed;
                    }
                    break;

                case 35:
                    if("2".equals(Display.promptMode))
                        target = 37;
                    break;

                case 47:
                    // The chosen entry must be enabled and, in the DemoLimits mode, below the song
                    // limit.
                    if((!Display.features[2] || ScrollListScreen.selectedIndex < DemoLimits.songLimit) && EntryStore.entries[ScrollListScreen.selectedIndex].enabled)
                    {
                        int l = ScrollListScreen.selectedIndex;
                        LevelScreen.selectedColumn = (byte)ScrollListScreen.focusColumn;
                        LevelScreen.currentEntry = EntryStore.entries[l];
                        if(Display.premium)
                        {
                            paused = false;
                            introPlaying = false;
                            NetworkClient.status = 2;
                            LevelScreen.isEntryLocked = false;
                            LevelScreen.isInterrupted = false;
                            LevelScreen.entryIndex = -1;
                            if(ScrollListScreen.itemExtras[l] > 0)
                                LevelScreen.isEntryLocked = true;
                            else
                                LevelScreen.isEntryLocked = false;
                            if(ResourceCache.cacheEnabled)
                                if(ScrollListScreen.itemMarks[l] > 0)
                                    LevelScreen.isInterrupted = true;
                                else
                                    LevelScreen.isInterrupted = false;
                            // True when the chosen stage is the one already loaded and
                            // NetworkClient still has its second chunk.
                            boolean flag10 = LevelScreen.currentEntry.stageId == LevelScreen.loadedEntryId && NetworkClient.chunks != null && NetworkClient.chunks[1] != null;
                            // On device profiles 0 and 2, a locked entry that is not cached, has
                            // extra value 1 and is not already loaded shows a state-63 dialog
                            // first. Both answers enter the level, and the answer sets paused.
                            if((Display.deviceProfile == 0 || Display.deviceProfile == 2) && LevelScreen.isEntryLocked && !LevelScreen.isInterrupted && ScrollListScreen.itemExtras[l] == 1 && !flag10)
                            {
                                pendingArgs[0] = (new StringBuffer()).append(Loader.getString(570360315)).append("|").append(Loader.getString(570360255)).toString();
                                nextState = 100;
                                afterDialogState = 100;
                                target = 63;
                                pushState(47);
                            } else
                            if(LevelScreen.isEntryLocked || LevelScreen.isInterrupted)
                            {
                                target = 100;
                            } else
                            {
                                pendingArgs[0] = Loader.getString(570360315) + "|" + Loader.getString(570360357);
                                nextState = 100;
                                afterDialogState = 47;
                                target = 30;
                                pushState(47);
                            }
                        } else
                        {
                            // Non-premium entries always start as locked and not interrupted.
                            LevelScreen.isEntryLocked = true;
                            LevelScreen.isInterrupted = false;
                            target = 100;
                        }
                    }
                    break;

                case 48:
                    // Premium registration runs the network job (60) after a confirmation. Decline
                    // returns to 46 or 18, following returnState.
                    SaveGame.playerName = NameEntry.getName();
                    if(Display.premium)
                    {
                        nextState = 60;
                        if(returnState == 46)
                            afterDialogState = 46;
                        else
                            afterDialogState = 18;
                        pendingArgs[0] = Loader.getString(570360315) + "|" + Loader.getString(570360357);
                        target = 30;
                    } else
                    {
                        target = 46;
                    }
                    break;

                case 53:
                    if(SelectionMenu.itemEnabled[SelectionMenu.selected])
                    {
                        SelectionMenu.release();
                        LevelScreen.secondaryVariant = SelectionMenu.selected;
                        SaveGame.save();
                        target = 18;
                        // Drops the three entries pushed on the way here (18, 51 and 52, one at
                        // each step of the first switch) before returning to the main menu.
                        stackDepth -= 3;
                    }
                    break;

                case 54:
                    // Volume rows are matched by label, in the order used by dispatch case 54.
                    if(item.equals(Loader.getString(570360295)))
                    {
                        SoundPlayer.volume = 100;
                        LevelScreen.playVolume = 100;
                    } else
                    if(item.equals(Loader.getString(570360398)))
                    {
                        SoundPlayer.volume = 80;
                        LevelScreen.playVolume = 80;
                    } else
                    if(item.equals(Loader.getString(570360066)))
                    {
                        SoundPlayer.volume = 60;
                        LevelScreen.playVolume = 60;
                    } else
                    if(item.equals(Loader.getString(570360306)))
                    {
                        SoundPlayer.volume = 40;
                        LevelScreen.playVolume = 40;
                    } else
                    if(item.equals(Loader.getString(570360388)))
                    {
                        SoundPlayer.volume = 20;
                        LevelScreen.playVolume = 20;
                    } else
                    // Ends the chain of levels: the sound-off test below runs after each choice.
                    if(item.equals(Loader.getString(570360368))) { }
                    if(item.equals(Loader.getString(570360368)))
                    {
                        SoundPlayer.stopAll();
                        SoundPlayer.soundEnabled = false;
                    } else
                    {
                        // Applies the chosen level. If sound was off, the toggle turns it on and
                        // plays a sample; otherwise the sample plays at once at the new volume.
                        SoundPlayer.setAllVolume(LevelScreen.playVolume);
                        if(!SoundPlayer.soundEnabled)
                            toggleSoundOrVibration(false);
                        else
                        {
                            SoundPlayer.stopAll();
                            SoundPlayer.play(184549764);
                        }
                    }
                    // Every row leads back to the previous screen.
                    target = 1;
                    break;

                case 59:
                    if(pendingReturnState == -1)
                        target = 18;
                    else
                        target = pendingReturnState;
                    break;

                case 63:
                    // The confirming row of a state-63 dialog also sets paused.
                    paused = item.equals(Loader.getString(570360356));
                    target = item.equals(Loader.getString(570360356)) ? nextState : afterDialogState;
                    break;

                default:
                    break;
                }
            }
            // Click sound on select or skip once soundReady is set. It is left out on loading,
            // splash and level-start states, and on the settings sound-toggle row, where the
            // toggle plays its own sound.
            if(!Display.soundMuted && soundReady && (selectPressed || skipPressed) && Input.leftIconIndex != -1 && currentState != 101 && currentState != 54 && currentState != 55 && currentState != 60 && currentState != 14 && currentState != 9 && currentState != 10 && currentState != 11 && currentState != 12 && currentState != 13 && (currentState != 22 || !ListMenu.getSelectedItem().startsWith(Loader.getString(570360225))))
            {
                SoundPlayer.stopAll();
                SoundPlayer.play(0);
            }
            switch(currentState)
            {
            // State 2 exists only to start the first-stage init at sub-step 0.
            case 2:
                currentState = 3;
                initSubStep = 0;
                break;

            case 3:
                // One sub-step per call, so the loading dots keep moving between steps.
                switch(initSubStep)
                {
                case 0:
                    Loader.init();
                    Loader.getString(570360359).toString();
                    // Starts the loading dots that paintState draws during states 2, 3 and 5.
                    startScrollIndicator();
                    break;

                case 1:
                    // A first font for the loading screen. Dispatch case 4 or runInitStep step 8
                    // replaces it before the main menu.
                    fontMedium = new BitmapFont(-65536L);
                    break;

                case 2:
                    Display.setFullScreen(false);
                    break;

                case 3:
                    Display.setSize(Display.canvas.getWidth(), Display.canvas.getHeight());
                    break;

                case 4:
                    Display.refreshLayout();
                    break;

                case 5:
                    ResourceCache.checkSupport();
                    break;

                case 6:
                    SaveGame.load(true);
                    break;

                case 7:
                    ResourceCache.flush();
                    initSubStep = -1;
                    // A language kept from an earlier start is the language code as well.
                    if(Loader.languageIndex != -1)
                        languageCode = Loader.languageCodes[Loader.languageIndex];
                    if(Loader.languageIndex == -1)
                        target = 4;
                    else
                        target = 5;
                    break;

                default:
                    break;
                }
                // Runs after every sub-step, including step 7, whose -1 makes state 5 start at step 0.
                initSubStep++;
                break;

            case 5:
                // runInitStep runs steps 0 to 10, one per call, and returns true after step 10.
                // Then the dots stop and state 6 starts the sound prompt.
                if(runInitStep(initSubStep++))
                {
                    initSubStep = 0;
                    stopScrollIndicator();
                    target = 6;
                }
                break;

            case 7:
            case 8:
                // Stores the answer to the sound prompt as soundEnabled. Turning sound on also
                // turns vibration off. The next stop is 64 or 65 when their conditions hold,
                // otherwise the splash (9).
                if(SoundPlayer.soundEnabled = dialogConfirmed)
                    SoundPlayer.vibrationEnabled = false;
                if(Display.premium && Display.canBuy)
                    target = 64;
                else
                if(Display.pendingMessage != null)
                    target = 65;
                else
                    target = 9;
                break;

            case 9:
                // Each call adds at most 200 ms, so a long stall moves the slide forward by 200 ms
                // at most. After 1500 ms the frame sequence (10) starts.
                animFrame += Math.min(elapsed, 200);
                if(skipPressed)
                {
                    target = 12;
                    break;
                }
                if(animFrame > 1500)
                {
                    target = 10;
                    break;
                }
                // The bounce uses a 500 ms period. bounceTime runs from -250 to 249, and
                // bounceTime² / 62500 runs from 1 down to 0 and back. drawY therefore goes from
                // centerOffsetY to 0 and back, three times over the 1500 ms of this state.
                int bounceTime = animFrame % 500 - 250;
                drawY = (centerOffsetY * (bounceTime * bounceTime)) / 62500;
                // Slides from the right edge to centerX over 1500 ms. Example with a 240-pixel
                // screen and a 100-pixel sprite: centerOffsetX = 170, so drawX is 240 at 0 ms, 155
                // at 750 ms and 70 at 1500 ms.
                drawX = (Display.screenWidth - centerOffsetX) + (centerOffsetX * (1500 - animFrame)) / 1500;
                activeSprite = spriteSequence[0];
                break;

            case 10:
                if(skipPressed)
                {
                    target = 12;
                    break;
                }
                // Each time timer 1 is due, the next of the splash frames shows. After the last
                // one, state 11 starts.
                if(Timers.isDue(1, elapsed))
                    animFrame++;
                if(animFrame < spriteSequence.length)
                    activeSprite = spriteSequence[animFrame];
                else
                    target = 11;
                break;

            case 11:
                if(skipPressed || Timers.isDue(1, elapsed))
                    target = 12;
                break;

            case 12:
                // Waits for background task 0, started on entering 12, to finish.
                if(Display.tasks[0] == null)
                    target = 13;
                break;

            case 13:
                // The stripe effect of paintState grows with animFrame until timer 1 (1000 ms) or
                // skip. currentSprite is then dropped.
                if(skipPressed || Timers.isDue(1, elapsed))
                {
                    currentSprite = null;
                    target = 14;
                } else
                {
                    animFrame += elapsed;
                }
                break;

            case 17:
                target = 18;
                break;

            case 14:
            case 15:
                // Each sprite shows for 3000 ms of timer 0, or until skip. Dispatching the same
                // state again then moves to the next sprite (see dispatch case 14).
                if(!Timers.isRunning(0))
                    Timers.start(0, 3000);
                else
                if(Timers.isDue(0, elapsed) || skipPressed)
                    target = currentState;
                break;

            case 19:
                // Premium only: once progress reaches 100 and task 8 has finished, a successful
                // job (status 4) with score entries opens the score screen. Anything else opens
                // the error page, which returns to the main menu.
                if(Display.premium && LoadingScreen.progress >= 100)
                    if(Display.tasks[8] == null)
                    {
                        if(NetworkClient.status == 4 && ScoreTableLoader.entries != null && ScoreTableLoader.entries.length > 0)
                        {
                            target = 20;
                        } else
                        {
                            target = 59;
                            pendingReturnState = 18;
                        }
                    } else
                    {
                        // The task is still running, so the loading screen is reset and the state
                        // keeps waiting.
                        LoadingScreen.reset();
                    }
                break;

            case 24:
                if(LoadingScreen.progress >= 100)
                    if(null == Display.tasks[10])
                        target = 1;
                    else
                        LoadingScreen.reset();
                break;

            case 50:
                if(LoadingScreen.progress >= 100)
                    if(null == Display.tasks[9])
                        target = 49;
                    else
                        LoadingScreen.reset();
                break;

            case 27:
                // Flips the extra text and rebuilds the page by entering 27 again.
                if(Input.wasHeld(512) && Display.extraFeatures)
                {
                    showExtraOption = !showExtraOption;
                    target = 27;
                }
                break;

            case 28:
                SoundPlayer.stopAll();
                target = 100;
                break;

            case 37:
                // Records the name and moves to state 39.
                Display.lastSelected = selectedName;
                target = 39;
                break;

            case 55:
                // Once the loading task ends with entries, the song list opens. Saving is then
                // blocked for non-premium players and, for premium, when the entries were
                // reloaded. Without entries, premium goes to the error page; otherwise the state
                // stays on 55.
                if(LoadingScreen.progress >= 100)
                    if(Display.tasks[6] == null)
                    {
                        if(EntryStore.entries != null)
                        {
                            target = 47;
                            if(Display.premium)
                            {
                                if(EntryStore.reloaded)
                                    EntryStore.saveBlocked = true;
                            } else
                            {
                                EntryStore.saveBlocked = true;
                            }
                        } else
                        if(Display.premium)
                        {
                            target = 59;
                        }
                    } else
                    {
                        LoadingScreen.reset();
                    }
                break;

            case 60:
                // Premium only. When task 7 finishes with status 4, the flow continues to
                // returnState. Any other status goes to the error page, which returns to 46 when
                // that was the target and otherwise to the main menu. Status 0 goes there before
                // loading completes.
                if(Display.premium)
                    if(LoadingScreen.progress >= 100)
                    {
                        if(Display.tasks[7] == null)
                        {
                            if(NetworkClient.status == 4)
                            {
                                target = returnState;
                                returnState = -1;
                            } else
                            {
                                target = 59;
                                if(returnState == 46)
                                    pendingReturnState = returnState;
                                else
                                    pendingReturnState = 18;
                                returnState = -1;
                            }
                        } else
                        {
                            LoadingScreen.reset();
                        }
                    } else
                    if(NetworkClient.status == 0)
                    {
                        target = 59;
                        if(returnState == 46)
                            pendingReturnState = returnState;
                        else
                            pendingReturnState = 18;
                        returnState = -1;
                    }
                break;

            case 58:
                // The test job returns to the main menu once task 7 is done.
                if(Display.tasks[7] == null)
                    target = 18;
                break;
            }
        }
        if(target != 0)
            dispatchState(target);
    }

    /**
     * Resets the dots to none and shows them; advanceScrollDots then moves them on each call.
     */
    static void startScrollIndicator()
    {
        dotCount = 0;
        dotTime = 0;
        scrollVisible = true;
    }

    private static void stopScrollIndicator()
    {
        scrollVisible = false;
    }

    /**
     * Example: calls of 120 ms and then 90 ms reach 210, so one dot is added and the timer
     * restarts at 0; the 10 ms over are dropped.
     */
    private static void advanceScrollDots(int elapsed)
    {
        dotTime += elapsed;
        // Adds one dot every 200 ms and cycles through 0 to 3 dots. paintState draws dotCount
        // dots.
        if(dotTime >= 200)
        {
            dotTime = 0;
            dotCount = (dotCount + 1) % 4;
        }
    }

    /**
     * Draws the current screen. Level states are delegated to LevelScreen; states with no case
     * here draw only the cursors, which are drawn last on every screen.
     */
    public static void paintState(Graphics graphics)
    {
        if(currentState >= 100)
            LevelScreen.paint(graphics);
        else
        switch(currentState)
        {
        case 2:
        case 3:
        case 5:
            ClipStack.resetClip(graphics);
            ClipStack.fillScreen(graphics, 0);
            graphics.setColor(0xffffff);
            if(scrollVisible)
            {
                StringBuffer loadingText = new StringBuffer();
                // The loading label appears only in state 5; states 2 and 3 show dots alone.
                if(currentState >= 4)
                    loadingText.append(Loader.getString(570360359));
                for(int i = 0; i < dotCount; i++)
                    loadingText.append('.');

                graphics.drawString(loadingText.toString(), Display.centerX, Display.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                if(Display.extraFeatures)
                    graphics.drawString(ResourceCache.statusMessage, Display.centerX, Display.screenHeight / 2 + 15, Graphics.TOP | Graphics.HCENTER);
            }
            break;

        case 9:
        case 10:
        case 11:
            // Splash states request a redraw on every paint to keep the animation moving.
            Display.redraw = true;
            if(activeSprite != null)
                activeSprite.draw(graphics, drawX, drawY);
            break;

        case 12:
            Display.redraw = true;
            currentSprite.draw(graphics, centerX, centerY);
            break;

        case 13:
            Display.redraw = true;
            graphics.setColor(0);
            currentSprite.draw(graphics, centerX, centerY);
            // Every tenth of the sprite's height gets a band of black lines that thickens with
            // time. Example with a 100-pixel sprite at animFrame 500: 100 × 500 × 4 / 1000 / 10 /
            // 3 + 1 = 7 lines. At 750 ms there are 11, which covers each 10-pixel band.
            int bandLines = ((currentSprite.getHeight() * animFrame << 2) / 1000 / 10) / 3 + 1;
            for(int k = 0; k < 10; k++)
            {
                int spriteWidth = currentSprite.getWidth();
                int bandY = drawY + (currentSprite.getHeight() * k) / 10;
                for(int line = 0; line < bandLines; line++)
                    graphics.drawLine(drawX, bandY + line, drawX + spriteWidth, bandY + line);

            }
            break;

        case 14:
        case 15:
            ClipStack.fillScreen(graphics, 0xffffff);
            // Draws the current sprite centred on a white background. In the DemoLimits mode a
            // label is drawn over it.
            activeSprite.draw(graphics, Display.screenWidth >> 1, Display.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER, 0);
            if(Display.features[2])
                fontMedium.drawStringAligned(graphics, Loader.getString(570360361), Display.centerX, Display.centerY, 3);
            break;
        }
        Cursors.render(graphics);
    }

    /**
     * Packs the state into the low 16 bits and the current list row above them; dispatch case 1
     * unpacks both. Example: state 47 at row 3 is stored as 47 | 3 << 16 = 196655.
     */
    public static void pushState(int state)
    {
        stateStack[stackDepth++] = state | ListMenu.getSelectedIndex() << 16;
    }

    /**
     * Sound and vibration exclude each other: toggling one turns the other off. Example: with
     * sound on, toggle(true) turns sound off, turns vibration on and vibrates. Toggling sound
     * plays a sample when it turns on and stops all sound when it turns off.
     */
    private static void toggleSoundOrVibration(boolean vibration)
    {
        boolean soundWasOn = SoundPlayer.soundEnabled;
        boolean vibrationWasOn = SoundPlayer.vibrationEnabled;
        SoundPlayer.soundEnabled = !vibration && !soundWasOn;
        SoundPlayer.vibrationEnabled = vibration && !vibrationWasOn;
        if(vibration && !vibrationWasOn)
            SoundPlayer.vibrate();
        else
        if(!vibration)
        {
            if(soundWasOn)
                SoundPlayer.stopAll();
            else
                SoundPlayer.play(184549764);
        }
    }

    /**
     * Runs one numbered bulk-loading step for state 5 and returns true only after the last step
     * (10). The steps run in number order, whatever order the cases are written in.
     */
    private static boolean runInitStep(int step)
    {
        boolean done = false;
        switch(step)
        {
        case 0:
            Loader.load(Loader.readInts(622461298));
            break;

        case 1:
            currentSprite = new SpriteImage(Loader.loadResource(33554971));
            Loader.release(33554971);
            break;

        case 2:
            SoundPlayer.preload(184549822);
            SoundPlayer.preload(184549857);
            SoundPlayer.preload(184549764);
            break;

        case 3:
            SoundPlayer.preload(0);
            SoundPlayer.preload(0);
            SoundPlayer.preload(0);
            break;

        case 4:
            Input.leftAltLabel = Loader.getString(570360375).toCharArray();
            Input.rightAltLabel = Loader.getString(570360249).toCharArray();
            Input.okLabel = Loader.getString(570360395).toCharArray();
            break;

        case 9:
            // Map tables, fonts (step 8) and cursors (step 10) are skipped when the language
            // screen (dispatch case 4) has already loaded them.
            if(!assetsLoaded)
            {
                MapData.loadTables();
                MapData.loadPageLayer(3, 0);
                MapData.loadPageLayer(5, 0);
            }
            break;

        case 8:
            if(!assetsLoaded)
            {
                fontMedium = new BitmapFont(144117580422971848L);
                fontSmall = new BitmapFont(144117185285980687L);
                fontLarge = new BitmapFont(144117138041340412L);
            }
            break;

        case 5:
            // Builds the main-menu labels that state 18 matches. Optional rows depend on
            // features[0], persistEnabled, premium and extraFeatures. The first two rows differ in
            // the DemoLimits mode.
            Vector vector = new Vector(20);
            if(Display.features[2])
            {
                vector.addElement(Loader.getString(570360281));
                vector.addElement(Loader.getString(570360220));
            } else
            {
                vector.addElement(Loader.getString(570360331));
                vector.addElement(Loader.getString(570360240));
            }
            if(Display.features[0])
                vector.addElement(Display.customTitle == null ? Loader.getString(570360301) : Display.customTitle);
            vector.addElement(Loader.getString(570360319));
            if(Display.persistEnabled)
                vector.addElement(Loader.getString(570360358));
            if(Display.premium)
                vector.addElement(Loader.getString(570360238));
            vector.addElement(Loader.getString(570360218));
            vector.addElement(Loader.getString(570360185));
            if(Display.extraFeatures)
            {
                vector.addElement(Loader.getString(570360258));
                vector.addElement(Loader.getString(570360259));
                // the item state 18 compares with "Test" (state 58)
                vector.addElement("Test");
            }
            vector.addElement(Loader.getString(570360205));
            mainMenuItems = ListUtil.toStringArray(vector);
            break;

        case 6:
            buildOptionsMenu();
            break;

        case 7:
            // The second entry counts as the confirming row in states 30 and 63.
            yesNoItems = (new String[] {
                Loader.getString(570360248), Loader.getString(570360356)
            });
            break;

        case 10:
            if(!assetsLoaded)
                Cursors.initialize();
            done = true;
            break;
        }
        return done;
    }

    /**
     * Loads the resource and sprite tables, DemoLimits data and the gameplay hints. loadProgress
     * is raised to 55, 77 and then 78 along the way. Each sprite listed goes into spriteSequence,
     * and loadedSpriteCount counts them as they load.
     */
    public static void loadResources()
    {
        CharSearch.sleep(20L);
        int resourceIds[] = Loader.readInts(622461299);
        int spriteIds[] = Loader.readInts(622461296);
        loadProgress = 55;
        DemoLimits.loadStrings();
        loadProgress += 22;
        DemoLimits.loadLimits();
        // One demo play is counted per start: the check on leaving the main menu reads this count.
        if(Display.features[2])
            DemoLimits.saveCounter();
        loadProgress++;
        loadedSpriteCount = 0;
        Loader.load(resourceIds);
        // Loader.loading is set only while the sprites load.
        Loader.loading = true;
        spriteSequence = new SpriteImage[spriteIds.length];
        for(int i = 0; i < spriteIds.length; i++)
        {
            spriteSequence[i] = new SpriteImage(Loader.loadResource(spriteIds[i]));
            loadedSpriteCount++;
        }

        Loader.loading = false;
        Loader.getString(570360348);
        Vector vector = new Vector();
        // Builds the hint list. Zero ids and three excluded ids are skipped, and indexes above 16
        // are used only for premium. Each of the first six hints is added three times, so it is
        // picked more often. Example: hints at k = 2 and k = 10 give four strings.
        for(int k = 0; k < Palettes.resourceIdsC.length; k++)
        {
            if(Palettes.resourceIdsC[k] == 0)
                continue;
            if(k > 16 && !Display.premium)
                continue;
            String hint = Loader.getString(Palettes.resourceIdsC[k]);
            if(570360235 == Palettes.resourceIdsC[k] || 570360378 == Palettes.resourceIdsC[k] || 570360302 == Palettes.resourceIdsC[k])
                continue;
            vector.addElement(hint);
            if(k < 6)
            {
                vector.addElement(hint);
                vector.addElement(hint);
            }
        }

        LevelScreen.hintCount = vector.size();
        LevelScreen.hints = new String[LevelScreen.hintCount];
        for(int l = 0; l < LevelScreen.hints.length; l++)
            LevelScreen.hints[l] = vector.elementAt(l).toString();

    }

    /**
     * The sound row is either the volume screen label or "label On/Off"; state 22 matches it by
     * prefix. The cache and clear rows appear only when opened from the main menu, and clear only
     * with premium and the cache enabled.
     */
    private static void buildSettingsMenu()
    {
        Vector vector = new Vector(4);
        if(!Display.soundDisabled)
            if(Display.volumeMenu)
                vector.addElement(Loader.getString(570360386));
            else
                vector.addElement(Loader.getString(570360225) + " " + (SoundPlayer.soundEnabled ? Loader.getString(570360239) : Loader.getString(570360368)));
        if(showSettingsOption)
        {
            vector.addElement(Loader.getString(570360364));
            if(ResourceCache.cacheEnabled && Display.premium)
                vector.addElement(Loader.getString(570360318));
        }
        settingsMenuItems = ListUtil.toStringArray(vector);
    }

    /**
     * Pause-menu rows. The debug row needs extraFeatures, and the song-list row is left out in the
     * DemoLimits mode. State 29 matches these labels.
     */
    public static void buildOptionsMenu()
    {
        Vector vector = new Vector(8);
        vector.addElement(Loader.getString(570360231));
        if(Display.extraFeatures)
            vector.addElement(Loader.getString(570360258));
        if(!Display.features[2])
            vector.addElement(Loader.getString(570360367));
        vector.addElement(Loader.getString(570360218));
        vector.addElement(Loader.getString(570360184));
        vector.addElement(Loader.getString(570360332));
        optionsMenuItems = ListUtil.toStringArray(vector);
    }

    /**
     * Each row is a label plus "On" or "Off". State 56 matches the label as a prefix, so the
     * suffix can change without breaking the match.
     */
    private static void buildDebugMenu()
    {
        Vector vector = new Vector(10);
        vector.addElement(Loader.getString(570360340) + (Hud.showLanes ? "On" : "Off"));
        vector.addElement(Loader.getString(570360183) + (Hud.showTopBar ? "On" : "Off"));
        vector.addElement(Loader.getString(570360310) + (Hud.showBottomBar ? "On" : "Off"));
        vector.addElement(Loader.getString(570360282) + (Stage.debugToggle ? "On" : "Off"));
        vector.addElement(Loader.getString(570360370) + (Hud.showPlayfield ? "On" : "Off"));
        vector.addElement("Single key press: " + (Stage.mergeChords ? "On" : "Off"));
        vector.addElement(Loader.getString(570360396) + (Stage.autoPlay ? "On" : "Off"));
        vector.addElement(Loader.getString(570360307) + (Stage.unlockAll ? "On" : "Off"));
        vector.addElement(Loader.getString(570360188) + (Stage.extraFlag ? "On" : "Off"));
        debugMenuItems = ListUtil.toStringArray(vector);
    }

    private static void buildSyncMenu()
    {
        Vector vector = new Vector(15);
        if("midp20".equals("midp20"))
        {
            vector.addElement("State Sync: " + (Stage.waitingSound ? "On" : "Off"));
            vector.addElement("Time Sync: " + (Stage.slowLoop ? "On" : "Off"));
            vector.addElement("Realize MIDI: " + (Display.realizeMidi ? "On" : "Off"));
            vector.addElement("Realize HQ: " + (Display.realizeHq ? "On" : "Off"));
            vector.addElement("Prefetch MIDI: " + (Display.prefetchMidi ? "On" : "Off"));
            vector.addElement("Prefetch HQ: " + (Display.prefetchHq ? "On" : "Off"));
        }
        // The numeric rows show their current value, which state 57 steps and wraps. The HQ, CPET
        // HQ and Prepare HQ rows appear only for premium.
        vector.addElement("MIDI Offset: " + Stage.sequenceOffset);
        if(Display.premium)
            vector.addElement("HQ Offset: " + Stage.sampleOffset);
        vector.addElement("CPET MIDI: " + (Display.cpetMidi ? "On" : "Off"));
        if(Display.premium)
            vector.addElement("CPET HQ: " + (Display.cpetHq ? "On" : "Off"));
        vector.addElement("Prepare MIDI: " + (Stage.primeSequence ? "On" : "Off"));
        if(Display.premium)
            vector.addElement("Prepare HQ: " + (Stage.primeSample ? "On" : "Off"));
        vector.addElement("BPM Rounding: " + (Stage.roundTempo ? "On" : "Off"));
        vector.addElement("BPM Rounding (half): " + (Stage.roundTo500 ? "On" : "Off"));
        vector.addElement("MSQN Error: " + Stage.tempoStep);
        syncMenuItems = ListUtil.toStringArray(vector);
    }

    /**
     * Deletes both record stores, resets and saves the default game data, and for premium also
     * saves an empty entry list.
     */
    public static void resetSaveData()
    {
        RecordStorage.deleteStore(1);
        RecordStorage.deleteStore(0);
        SaveGame.reset(true);
        SaveGame.save();
        if(Display.premium)
            EntryStore.saveEntries((LevelProgress[])null);
    }

    /**
     * Recomputes positions after a size change. Level states above 100 lay out the stage again.
     * The splash states 9 to 13 centre again with the same formulas as dispatch case 9, and state
     * 9 also puts its slide-and-bounce position back in place.
     */
    public static void updateLayout()
    {
        Cursors.refreshAll();
        if(currentState > 100)
            Stage.layout();

        if(currentState <= 13 && currentState >= 9)
        {
            centerOffsetX = (Display.screenWidth + currentSprite.getWidth()) >> 1;
            centerOffsetY = (Display.screenHeight - currentSprite.getHeight()) / 2;
            centerX = (Display.screenWidth - currentSprite.getWidth()) / 2;
            centerY = centerOffsetY;
            if(currentState == 9)
            {
                int bounceTime = animFrame % 500 - 250;
                drawY = (centerOffsetY * (bounceTime * bounceTime)) / 62500;
                drawX = (Display.screenWidth - centerOffsetX) + (centerOffsetX * (1500 - animFrame)) / 1500;
            } else
            {
                drawX = centerX;
                drawY = centerY;
            }
        }
    }

    /**
     * Start-up values: the machine begins in state 2 with an empty ten-slot stack.
     * afterDialogState is 1, so a dialog that sets no decline target goes back. networkJob is 255,
     * which state 59 also puts back. Settings opened first show the cache rows.
     */
    static 
    {
        languageCode = "";
        pendingTarget = 0;
        screenWidth = 0;
        fpsTenths = 0;
        pendingArgs = new String[7];
        stateCount = 6;
        pageTextId = -1;
        pageTitleId = -1;
        menuSelection = 0;
        networkJob = 255;
        introPlaying = false;
        paused = false;
        initSubStep = 0;
        currentState = 2;
        returnState = -1;
        pendingReturnState = -1;
        afterDialogState = 1;
        stateStack = new int[10];
        stackDepth = 0;
        showSettingsOption = true;
        assetsLoaded = false;
        showExtraOption = false;
        blinkToggle = false;
        scrollVisible = false;
    }
}
