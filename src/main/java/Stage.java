/*
 * Runs one round of a three- or four-lane rhythm game, with all of its state held in static
 * fields. prepare resets the counters and loads the sound, the sprite pages and the chart for the
 * selected entry. layout then builds the screen geometry and the 96-slot perspective tables.
 * advance takes the time passed since its last call and turns songTime into a current row plus a
 * 16.16 fraction, rowPhase. It then runs the miss check and sustain scoring and sends presses
 * through updateInput, updateKey and tryHit, while paint draws the same note grid in perspective
 * around the receptors. Once state leaves 0, advance grades the round and returns a nonzero result
 * for the caller.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Stage
{
    /**
     * Hold the last tempo read and its rounded rate from the tempo rounding in loadChart.
     */
    private static int sourceTempo = -1;
    private static int bpm = -1;
    /**
     * Character animation state read by advance. The values 1, 2 and 4 are requests that advance
     * turns into a new animation, after which it moves to the settled states 0, 3 and 5. Fever
     * start sets 4 and fever end sets 1.
     */
    public static byte characterState = 0;
    /**
     * Page and layer of the character sprite currently loaded, -1 before the first prepare.
     * prepare unloads them only when the next round needs a different pair, and layout builds a
     * probe sprite from them.
     */
    private static int characterPage = -1;
    private static int characterLayer = -1;
    /**
     * Tier whose backdrop and decor pages are loaded, -1 before the first round. prepare compares
     * it with the new tier to decide whether to unload the old pages.
     */
    private static int lastTheme = -1;
    /**
     * autoPlay hits notes as they reach the current row. skipMissCheck turns off miss detection
     * and sustain scoring in advance. noMiss ignores wrong presses. lockMultiplier pins the
     * multiplier at 4. mergeChords makes the notes of a row one press.
     */
    public static boolean autoPlay = false;
    public static boolean skipMissCheck = false;
    public static boolean noMiss = false;
    public static boolean lockMultiplier = false;
    public static boolean debugToggle = false;
    public static boolean mergeChords = false;
    public static boolean unlockAll = false;
    public static boolean extraFlag = false;
    public static boolean allowQuit = false;
    /**
     * Grade thresholds, set in prepare as 75%, 100%, 200% and 280% of baseScore. The grading in
     * advance compares the score against the same ratios.
     */
    public static int goodScore;
    public static int greatScore;
    public static int excellentScore;
    public static int perfectScore;
    // 0 playing, 1 song complete, 2 failed: the result type the result screens read.
    public static byte state = -1;
    /**
     * 1.0 in the 16.16 fixed-point format used by rowPhase and the perspective tables.
     */
    private static int fixedOne = 65536;
    public static int elapsed;
    /**
     * Sprite layer per colour set for notes and stars, and per lane for receptors and flashes.
     * Index 3 is the fever set for notes and the star lane for receptors.
     */
    private static int[] noteLayers = {2, 1, 0, 3};
    private static int[] receptorLayers = {2, 1, 0, 2};
    public static int score;
    /**
     * Fractional sustain points carried between frames. Each sustain cell is worth one 48th of a
     * note's points, and the remainder of that division by 48 is kept here.
     */
    private static int scoreRemainder;
    /**
     * Runs from 1 to 4 and grows by one for every 10 combo while below 4. multiplierProgress holds
     * the combo modulo 10.
     */
    public static int multiplier;
    public static int multiplierProgress;
    /**
     * Both are bumped once for each row advance moves forward; travel adds the multiplier in force
     * for that row.
     */
    private static int travel;
    private static int steps;
    public static int combo;
    public static int maxCombo;
    /**
     * hitNotes counts notes and hitRows counts rows. A chord adds to hitNotes once per lane, but
     * to hitRows and combo only once, on the press that completes the row. missedRows likewise
     * counts a row once, however many heads it misses.
     */
    public static int hitNotes;
    public static int missedNotes;
    public static int hitRows;
    public static int missedRows;
    public static int wrongPresses;
    public static int rowCount;
    public static int accuracy;
    /**
     * Chart value summed while loading: 50 per note, plus 25 per resolution-length of sustain.
     * Grades and thresholds compare the score against it.
     */
    public static int baseScore;
    public static byte grade;
    public static int displayScore;
    public static int startScore;
    public static int[] targetScores = new int[1];
    /**
     * One slot per lane for the hold being played, holding its start row and cell count, with
     * start -1 when there is none. isLaneActive, the hold-flash logic and releaseHold read it.
     */
    private static Span[] holdRanges;
    /**
     * phrasesHit counts completed phrases; phrasesSeen counts completed and broken ones.
     */
    private static int phrasesHit;
    private static int phrasesSeen;
    /**
     * Energy from 0 to 100. Each completed phrase adds 50, and fever needs at least 50. During
     * fever it is recomputed every frame from feverTime.
     */
    public static int energy;
    public static boolean feverActive;
    public static int feverCount;
    /**
     * Fever time left, in rows. Full energy gives 768 rows, so energy 50 gives 384 rows, which is
     * 16 measures of 24 rows.
     */
    private static int feverTime;
    /**
     * Phrase spans from lane-7 chart records, in chart ticks. They are stored in a 16-slot array,
     * with spanCount of them in use.
     */
    private static int spanCount;
    private static Span[] spans;
    /**
     * Star notes hit in the current phrase; it resets when a phrase completes or breaks.
     */
    public static int phraseStreak;
    // Row cells per lane, stored as bit flags.
    private static int[][] notes;
    /**
     * tempos holds the 24-bit tempo entries, measureTempo picks one entry for each measure, and
     * measureStart is each measure's start time built by buildTimeline.
     */
    private static int[] tempos;
    private static int tempoCount;
    private static int[] measureTempo;
    private static int[] measureStart;
    /**
     * Chart ticks per 24 rows; a note at tick t lands on row t * 24 / resolution.
     */
    private static int resolution;
    /**
     * Measures in the chart plus five empty padding measures; rowTotal is 24 rows for each of
     * them.
     */
    private static int measureCount;
    private static int rowTotal;
    private static int tempo;
    /**
     * songTime is the chart clock. row is the current row, and rowPhase the 16.16 fraction of the
     * way to the next row.
     */
    private static int songTime;
    private static int row;
    /**
     * Row the miss check reached on its last pass; the next pass starts just after the rows it
     * covered.
     */
    private static int checkedRow;
    private static int rowPhase;
    private static int measure;
    /**
     * Clock start offsets; prepare starts songTime at the one that matches whether the round's
     * sound is a sample or a sequence.
     */
    public static int sequenceOffset = 0;
    public static int sampleOffset = 0;
    /**
     * primeSequence and primeSample play and stop the sound once during prepare. roundTempo,
     * roundTo500 and tempoStep round tempos in loadChart. easyChords merges chords like
     * mergeChords, and also makes an unlinked search skip merged partner heads.
     */
    public static boolean primeSequence = false;
    public static boolean primeSample = false;
    public static boolean roundTempo = false;
    public static boolean roundTo500 = false;
    public static int tempoStep = 0;
    public static boolean easyChords = false;
    /**
     * Row where the last unlinked tryHit found its note; linked chord hits look only at this row.
     */
    private static int lastHitRow;
    /**
     * headerSize is the byte size of the level header, and chartOffset the distance from its end
     * to the chosen chart. readLevelHeader sets both.
     */
    private static int headerSize;
    private static int chartOffset = 0;
    /**
     * Whether the round's sound is a sequence rather than a sample; it decides priming and tempo
     * rounding.
     */
    private static boolean isSequence = false;
    private static Constants character;
    private static Constants[] receptors;
    private static Constants[] hitFlashes;
    private static Constants[] bursts;
    /**
     * Note and star sprites, indexed by colour set and then by depth level. Set 3 is used during
     * fever, and level 0 is the nearest to the player.
     */
    private static Constants[][] noteSprites;
    private static Constants[][] starSprites;
    private static Constants comboLabel;
    private static Constants comboDigits;
    private static Constants frameLeft;
    private static Constants frameCenter;
    private static Constants frameRight;
    private static Constants background;
    private static Constants foreground;
    private static Constants stageDecor;
    private static Constants feverGlow;
    /**
     * Pool of 40 particle effects. spawnBurst takes free ones, and advance and paint touch only
     * the live ones.
     */
    private static Effect[] effects;
    /**
     * Perspective tables for the 96 slots, from far (0) to near (95), in 16.16 pixels. They hold
     * the drop below the horizon, the side lanes' lateral offset and the track width. Each has a
     * step from the previous slot so that rowPhase can slide notes between slots.
     */
    private static int[] rowDepthStep;
    private static int[] rowDepth;
    private static int[] rowSpreadStep;
    private static int[] rowSpread;
    private static int[] rowWidth;
    /**
     * centerX and horizonY anchor the track. laneSpreadTop and laneSpreadBottom are the track's
     * widths at its far and near ends.
     */
    private static int centerX;
    private static int horizonY;
    private static int laneSpreadTop;
    private static int laneSpreadBottom;
    private static int trackHeight;
    private static int comboLabelX;
    private static int comboLabelY;
    private static int comboDigitsX;
    private static int comboDigitsY;
    public static int originX;
    public static int originY;
    /**
     * Receptor screen positions per lane; lane 3 shares lane 1's position.
     */
    private static int[] laneX;
    public static int[] laneY;
    public static int characterX;
    public static int characterY;
    public static int marginLeft;
    public static int marginTop;
    public static int marginRight;
    public static int marginBottom;
    public static int farHalfWidth;
    public static int nearHalfWidth;
    public static int trackTopLeft;
    public static int trackTop;
    public static int trackTopRight;
    public static int trackBottomLeft;
    public static int trackBottom;
    public static int trackBottomRight;
    public static int lane0X;
    public static int lane0Y;
    public static int lane1X;
    public static int lane1Y;
    public static int lane2X;
    public static int lane2Y;
    /**
     * Downward shift for the background, character and decor, set by layout and never negative.
     */
    private static int backgroundOffset;
    public static int soundId;
    /**
     * keyStates holds each lane's key state for updateKey: 0 up, 1 pressed this frame, 2 held.
     * laneFlags holds effect bits: 1 tap flash, 2 hold flash, 4 burst.
     */
    private static byte[] keyStates = new byte[4];
    private static byte[] laneFlags = new byte[4];
    /**
     * Hit window in rows. tryHit searches up to lateWindow rows behind the current row and
     * earlyWindow rows ahead. The miss check waits lateWindow + 1 rows before calling a head
     * missed.
     */
    private static int earlyWindow;
    private static int lateWindow;
    /**
     * Count of slots drawn below the receptor line, from layout. Draw slot n shows row row -
     * visibleOffset + 95 - n.
     */
    private static int visibleOffset;
    /**
     * True for columns 1 and 2, which add the star lane 3.
     */
    private static boolean fourLanes = false;
    /**
     * -1 before the sound starts, 0 started but not yet ready, 1 running.
     */
    private static byte soundState = -1;
    /**
     * Touch boxes around the three receptors, set by layout and tested by updateInput.
     */
    private static int touchTop;
    private static int touchBottom;
    private static int touchLeftMin;
    private static int touchLeftMax;
    private static int touchMiddleMin;
    private static int touchMiddleMax;
    private static int touchRightMin;
    private static int touchRightMax;
    private static int result;
    /**
     * Divisor turning the player position into songTime when slowLoop is on.
     */
    private static int positionScale = 1000;
    /**
     * Time for which the player position has stood still, summed from delta.
     */
    private static int stallTime = 0;
    private static int previousRow;
    /**
     * Working values of the row computation in advance.
     */
    private static int measureTime;
    private static int scaledTime;
    private static int scaledTempo;
    private static int timeUnits;
    private static int timeShift;
    /**
     * slowLoop takes the clock from the player position instead of summing delta; waitingSound
     * holds the clock until the sound reports ready.
     */
    public static boolean slowLoop = false;
    public static boolean waitingSound = false;
    private static boolean leftDown;
    private static boolean middleDown;
    private static boolean rightDown;
    private static boolean starDown;
    /**
     * Scratch values for the head-drawing loop in paint, kept between lanes of the same slot.
     */
    private static int depthShift = 0;
    private static int spreadShift = 0;
    private static int headY = 0;
    private static int headX = 0;
    private static int cell = 0;
    private static int halfThickness = 0;
    private static int depthLevel = 0;
    private static int cellRow = 0;
    public static int statusY;
    public static int receptorY;

    static
    {
        int[] first = {0, 1, 2, 3, 4, 5};
        int[] second = {6, 7, 8};
        (new int[1])[0] = 9;
    }
    
    /**
     * Resets every per-round counter and chooses and prepares the round's sound. It loads sprite
     * pages for the character, tier backdrop, skin, notes and effects, and builds the sprites.
     * Last, it reads the chart and derives the grade thresholds and the working note flags.
     */
    public static void prepare()
    {
        laneX = new int[4];
        laneY = new int[4];
        rowDepthStep = new int[96];
        rowDepth = new int[96];
        // Hold slots are allocated again each round and marked empty with start -1.
        holdRanges = new Span[4];
        for (int i = 0; i < 4; ++i)
        {
            if (holdRanges[i] == null)
            {
                holdRanges[i] = new Span();
            }
            holdRanges[i].start = -1;
        }
        for (int i = 0; i < 4; ++i)
        {
            keyStates[i] = 0;
            laneFlags[i] = 0;
        }
        score = 0;
        baseScore = 0;
        scoreRemainder = 0;
        // A locked multiplier starts at its cap of 4.
        multiplier = (lockMultiplier ? 4 : 1);
        multiplierProgress = 0;
        rowPhase = 0;
        measure = 500;
        row = 0;
        lastHitRow = 0;
        checkedRow = row;
        boolean sample;
        // The sound kind picks the clock offset. Premium locked entries and non-premium rounds
        // test the resource id's type bits the same way isSequence does below. Other premium
        // entries go by device profile.
        if (Display.premium)
        {
            if (LevelScreen.isEntryLocked && LevelScreen.entryIndex >= 0)
            {
                sample = ((soundId = Palettes.resourceIdsA[LevelScreen.entryIndex]) & 0x1F000000) != 184549376;
            }
            else
            {
                sample = Display.deviceProfile != 4 && Display.deviceProfile != 6;
            }
        }
        else
        {
            sample = ((soundId = Palettes.resourceIdsA[LevelScreen.entryIndex]) & 0x1F000000) != 184549376;
        }
        // songTime starts at the chosen offset instead of zero, shifting the chart clock against
        // the audio by that much.
        songTime = 0 + (sample ? sampleOffset : sequenceOffset);
        hitNotes = 0;
        missedNotes = 0;
        wrongPresses = 0;
        hitRows = 0;
        missedRows = 0;
        accuracy = 0;
        grade = 0;
        combo = 0;
        maxCombo = 0;
        phraseStreak = 0;
        phrasesHit = 0;
        phrasesSeen = 0;
        feverActive = false;
        feverCount = 0;
        energy = 0;
        steps = 0;
        travel = 0;
        // In rows, a head can be hit up to 18 rows after its row or up to 12 before it.
        earlyWindow = 12;
        lateWindow = 18;
        fourLanes = 2 == LevelScreen.selectedColumn || 1 == LevelScreen.selectedColumn;
        soundState = -1;
        soundId = 0;
        elapsed = 0;
        stallTime = 0;
        state = 0;
        // Premium locked entries preload a packaged resource. Other premium entries prepare the
        // sound from the downloaded chunk, with a type chosen by device profile and the negated
        // stage id as the sound id.
        if (Display.premium)
        {
            SoundPlayer.release(soundId);
            if (LevelScreen.isEntryLocked && LevelScreen.entryIndex >= 0)
            {
                SoundPlayer.preload(soundId = Palettes.resourceIdsA[LevelScreen.entryIndex]);
                isSequence = (soundId & 0x1F000000) == 184549376;
                // Priming plays the sound and stops it at once, only when priming is enabled for
                // its kind.
                if (primeSequence && isSequence || primeSample && !isSequence)
                {
                    SoundPlayer.play(soundId);
                    SoundPlayer.stop(soundId);
                }
            }
            else
            {
                int type;
                if (Display.deviceProfile == 0)
                {
                    type = 167772160;
                    isSequence = false;
                }
                else if (Display.deviceProfile == 2)
                {
                    type = 234881024;
                    isSequence = false;
                }
                else
                {
                    type = 184549376;
                    isSequence = true;
                }
                SoundPlayer.prepare(soundId = -LevelScreen.currentEntry.stageId, NetworkClient.chunks[1], type);
                if (primeSequence && isSequence || primeSample && !isSequence)
                {
                    SoundPlayer.play(soundId);
                    SoundPlayer.stop(soundId);
                }
            }
            // With caching on, the audio chunk is released once it has been passed to
            // SoundPlayer.prepare.
            if (ResourceCache.cacheEnabled && NetworkClient.chunks != null)
            {
                NetworkClient.chunks[1] = null;
            }
        }
        else
        {
            SoundPlayer.preload(soundId = Palettes.resourceIdsA[LevelScreen.entryIndex]);
            isSequence = (soundId & 0x1F000000) == 184549376;
        }
        // The effect sounds are preloaded only while the display is not paused.
        if (!Display.paused)
        {
            SoundPlayer.preload(0);
            SoundPlayer.preload(184549785);
            SoundPlayer.preload(184549921);
            SoundPlayer.preload(184549913);
            SoundPlayer.preload(184549857);
        }
        LoadingScreen.setContent(Loader.getString(570360359), null, null);
        int page;
        int layer;
        // Column 2 uses the secondary variant on page 13 or 11, and other columns the primary
        // variant on page 12 or 10, by skin.
        if (LevelScreen.selectedColumn == 2)
        {
            if (LevelScreen.skin == 0)
            {
                page = 13;
                layer = 0 + LevelScreen.secondaryVariant;
            }
            else
            {
                page = 11;
                layer = 0 + LevelScreen.secondaryVariant;
            }
        }
        else if (LevelScreen.skin == 0)
        {
            page = 12;
            layer = 0 + LevelScreen.primaryVariant;
        }
        else
        {
            page = 10;
            layer = 0 + LevelScreen.primaryVariant;
        }
        // The previous character page is unloaded only when the new round needs a different page
        // or layer, so a replay with the same character keeps it loaded.
        if (characterPage >= 0 && (page != characterPage || layer != characterLayer))
        {
            MapData.unloadPageLayer(characterPage, characterLayer);
        }
        MapData.loadPageLayer(page, layer);
        characterPage = page;
        characterLayer = layer;
        // Stage ids 142-148, 243-246 and 344-347 map straight to tiers 1, 2 and 3, and any other
        // id uses its last digit. For example, 252 gives 2, and 17 gives 7, which the branch below
        // turns into tier 1.
        if (LevelScreen.currentEntry.stageId >= 142 && LevelScreen.currentEntry.stageId <= 148)
        {
            LevelScreen.currentTier = 1;
        }
        else if (LevelScreen.currentEntry.stageId >= 243 && LevelScreen.currentEntry.stageId <= 246)
        {
            LevelScreen.currentTier = 2;
        }
        else if (LevelScreen.currentEntry.stageId >= 344 && LevelScreen.currentEntry.stageId <= 347)
        {
            LevelScreen.currentTier = 3;
        }
        else
        {
            LevelScreen.currentTier = LevelScreen.currentEntry.stageId % 10;
        }
        // The old backdrop page is unloaded only when the tier changes. A lastTheme of -1 on the
        // first round takes the page 9 branch.
        if (lastTheme != LevelScreen.currentTier)
        {
            if (lastTheme == 2)
            {
                MapData.unloadPageLayer(7, 0);
            }
            else if (lastTheme == 3)
            {
                MapData.unloadPageLayer(8, 0);
            }
            else
            {
                MapData.unloadPageLayer(9, 0);
            }
        }
        // Tiers other than 2 and 3 are folded into 1 here, so later code sees only 1, 2 or 3.
        if (LevelScreen.currentTier == 2)
        {
            MapData.loadPageLayer(7, 0);
            LevelScreen.currentTier = 2;
        }
        else if (LevelScreen.currentTier == 3)
        {
            MapData.loadPageLayer(8, 0);
            LevelScreen.currentTier = 3;
        }
        else
        {
            MapData.loadPageLayer(9, 0);
            LevelScreen.currentTier = 1;
        }
        if (LevelScreen.skin == 0)
        {
            MapData.loadPageLayer(15, 0);
        }
        else
        {
            MapData.loadPageLayer(14, 0);
        }
        // The decor layer for the old tier follows the same 0, 1, 2 mapping as decorVariant below.
        if (lastTheme != LevelScreen.currentTier)
        {
            MapData.unloadPageLayer(17, lastTheme == 2 ? 0 : lastTheme == 3 ? 1 : 2);
        }
        int decorVariant;
        if (LevelScreen.currentTier == 2)
        {
            decorVariant = 0;
        }
        else if (LevelScreen.currentTier == 3)
        {
            decorVariant = 1;
        }
        else
        {
            decorVariant = 2;
        }
        MapData.loadPageLayer(17, decorVariant);
        MapData.loadPageLayer(16, 0);
        MapData.loadPageLayer(4, 0);
        MapData.loadPageLayer(0, 0);
        MapData.loadPageLayer(0, 1);
        MapData.loadPageLayer(0, 2);
        MapData.loadPageLayer(0, 3);
        MapData.loadPageLayer(1, 0);
        MapData.loadPageLayer(1, 1);
        MapData.loadPageLayer(1, 2);
        MapData.loadPageLayer(6, 0);
        MapData.loadPageLayer(2, 0);
        // Provisional origin; layout sets it again from the screen width.
        originX = Display.centerX;
        originY = Display.top;
        character = new Constants(page, layer);
        character.play(0, true);
        comboLabel = new Constants(4, 0);
        comboLabel.stop();
        comboLabel.setAnimation(0);
        comboDigits = new Constants(4, 0);
        comboDigits.setAnimation(1);
        comboDigits.stop();
        comboDigits.rewind();
        frameLeft = new Constants(4, 0);
        frameLeft.setAnimation(2);
        frameLeft.stop();
        frameLeft.rewind();
        frameCenter = new Constants(4, 0);
        frameCenter.setAnimation(3);
        frameCenter.stop();
        frameCenter.rewind();
        frameRight = new Constants(4, 0);
        frameRight.setAnimation(4);
        frameRight.stop();
        frameRight.rewind();
        // Each backdrop is started and then stopped and rewound, so it rests on its first frame.
        if (LevelScreen.currentTier == 2)
        {
            background = new Constants(7, 0);
            background.play(0, true);
        }
        else if (LevelScreen.currentTier == 3)
        {
            background = new Constants(8, 0);
            background.play(0, true);
        }
        else
        {
            background = new Constants(9, 0);
            background.play(0, true);
        }
        background.stop();
        background.rewind();
        if (LevelScreen.skin == 0)
        {
            foreground = new Constants(15, 0);
            foreground.setAnimation(0);
        }
        else
        {
            foreground = new Constants(14, 0);
            foreground.setAnimation(0);
        }
        stageDecor = new Constants(17, decorVariant);
        stageDecor.play(1, true);
        feverGlow = new Constants(16, 0);
        feverGlow.play(0, true);
        // Each of the 4 colour sets gets one sprite per depth level, showing frame j of animation
        // 0.
        noteSprites = new Constants[4][];
        for (int i = 0; i < 4; ++i)
        {
            noteSprites[i] = new Constants[4];
            for (int j = 0; j < 4; ++j)
            {
                noteSprites[i][j] = new Constants(0, noteLayers[i]);
                noteSprites[i][j].setAnimation(0);
                noteSprites[i][j].setFrameIndex(j);
            }
        }
        // Star sprites use animations 1 to 4 by depth and loop; advance steps them every frame.
        starSprites = new Constants[4][];
        for (int i = 0; i < 4; ++i)
        {
            starSprites[i] = new Constants[4];
            for (int j = 0; j < 4; ++j)
            {
                starSprites[i][j] = new Constants(0, noteLayers[i]);
                starSprites[i][j].setAnimation(j + 1);
                starSprites[i][j].setFrameIndex(0);
                starSprites[i][j].loop();
            }
        }
        receptors = new Constants[4];
        hitFlashes = new Constants[4];
        bursts = new Constants[4];
        // Receptors and flashes use the lane's receptor layer. The star lane's flash uses
        // animation 8 and the others animation 2, and every burst comes from page 6.
        for (int i = 0; i < 4; ++i)
        {
            receptors[i] = new Constants(1, receptorLayers[i]);
            hitFlashes[i] = new Constants();
            if (3 == i)
            {
                hitFlashes[i] = new Constants(1, receptorLayers[i]);
                hitFlashes[i].setAnimation(8);
            }
            else
            {
                hitFlashes[i] = new Constants(1, receptorLayers[i]);
                hitFlashes[i].setAnimation(2);
            }
            bursts[i] = new Constants(6, 0);
            bursts[i].setAnimation(0);
        }
        receptors[0].setAnimation(0);
        receptors[1].setAnimation(0);
        receptors[2].setAnimation(0);
        Effect.initScreenBounds();
        effects = new Effect[40];
        for (int i = 0; i < 40; ++i)
        {
            effects[i] = new Effect();
        }
        // Recorded only after the new pages are loaded, so the next prepare unloads the right
        // ones.
        lastTheme = LevelScreen.currentTier;
        // loadChart adds every note's value to baseScore, which was zeroed above. The thresholds
        // below therefore cover this chart alone.
        loadChart();
        perfectScore = baseScore * 280 / 100;
        excellentScore = baseScore << 1;
        greatScore = baseScore;
        goodScore = baseScore * 75 / 100;
        // Every cell of the padded chart is reset to unhit. Each sustain cell is marked as still
        // worth points (8), and each cell with a phrase marker as part of an intact phrase (0x40).
        int cells = measureCount * 24;
        for (int i = 0; i < 4; ++i)
        {
            for (int j = 0; j < cells; ++j)
            {
                notes[i][j] &= ~0x80;
                if (4 == (notes[i][j] & 4))
                {
                    notes[i][j] |= 8;
                }
                if (0 != (notes[i][j] & 0x30))
                {
                    notes[i][j] |= 0x40;
                }
            }
        }
        LevelScreen.resetSelection();
    }
    
    /**
     * Moves the round forward by delta. It returns 0 while state stays 0, 110 once the song is
     * complete and 102 once it has failed. While playing, it handles the fever and cheat keys and
     * starts the sound. It also turns songTime into row and rowPhase, runs the miss check and
     * sustain scoring, reads input and steps every animation.
     */
    public static int advance(final int delta) {
        result = 0;
        elapsed += delta;
        if (state == 0) {
            // Fever starts only outside fever with energy of at least 50, and its length comes
            // from that energy: 100 energy lasts 768 rows. Too little energy shows Hud message 4
            // instead.
            if (Input.wasHeld(512) && !feverActive) {
                if (energy >= 50) {
                    feverActive = true;
                    feverCount++;
                    feverGlow.rewind();
                    feverTime = energy * 768 / 100;
                    spawnBurst(0);
                    spawnBurst(1);
                    spawnBurst(2);
                    Hud.showStartMessage();
                    characterState = 4;
                    SoundPlayer.vibrate();
                }
                else {
                    Hud.setMessage(4, -1);
                }
            }
            // Cheat keys toggle auto play and no-miss, end the round as complete, fill the energy
            // or toggle the multiplier lock.
            if (Display.cheats) {
                if (Input.wasHeld(134217728)) {
                    autoPlay = !autoPlay;
                }
                if (Input.wasHeld(268435456)) {
                    state = 1;
                }
                if (Input.wasHeld(33554432)) {
                    noMiss = !noMiss;
                }
                if (Input.wasHeld(536870912) && energy < 100) {
                    energy = 100;
                    Hud.setMessage(3, -1);
                    Hud.setBarFill(energy);
                }
                // The toggle is assigned before it is tested, so the multiplier is forced to 4
                // only when the lock turns on.
                if (Input.wasHeld(67108864) && (lockMultiplier = !lockMultiplier)) {
                    multiplier = 4;
                    multiplierProgress = 0;
                    Hud.refreshIcon(true);
                }
                if (Input.wasHeld(1024)) {
                    debugToggle = !debugToggle;
                }
                if (allowQuit && Input.wasHeld(1048576)) {
                    state = 1;
                }
            }
            // The sound is started once. With sound disabled, the round counts as running at once.
            if (soundState < 0) {
                if (SoundPlayer.soundEnabled) {
                    SoundPlayer.play(soundId);
                    SoundPlayer.setVolume(soundId, SoundPlayer.volume);
                    soundState = 0;
                }
                else {
                    soundState = 1;
                }
            }
            // Without waitingSound a started sound counts as running at once; with it, the clock
            // waits for SoundPlayer.isReady.
            if (soundState == 0 && (!waitingSound || SoundPlayer.isReady(soundId))) {
                soundState = 1;
            }
            int advanced;
            // While the sound is awaited nothing moves, and advanced stays 0 for the fever
            // countdown.
            if (waitingSound && soundState <= 0) {
                advanced = 0;
            }
            else {
                previousRow = row;
                // With slowLoop the clock follows the player position. Once past row 0, a position
                // that repeats or reads 0 for more than 500 in total ends the round as complete.
                if (slowLoop && SoundPlayer.soundEnabled) {
                    final int position = (int)SoundPlayer.getPosition(soundId) / positionScale;
                    if (previousRow > 0 && (songTime == position || position == 0)) {
                        if ((stallTime += delta) > 500) {
                            state = 1;
                        }
                    }
                    else {
                        songTime = position;
                        stallTime = 0;
                    }
                }
                else {
                    songTime += delta;
                }
                // Nothing advances until the clock passes zero, as after a negative start offset.
                if (songTime <= 0) {
                    advanced = 0;
                }
                else {
                    // The scan ends one past the measure holding songTime, so the decrement leaves
                    // the last measure that starts before songTime.
                    measure = 0;
                    while (songTime > measureStart[measure] && measure < measureCount) {
                        measure++;
                    }
                    measure--;
                    measureTime = songTime - measureStart[measure];
                    tempo = tempos[measureTempo[measure]];
                    // timeUnits is halved and timeShift doubled until timeUnits is below 32768, so
                    // shifting it left by 16 cannot overflow. The tempo divisor is scaled by the
                    // same factor, which leaves the ratio unchanged.
                    timeUnits = measureTime * 24;
                    timeShift = 1;
                    while (timeUnits >= 32768) {
                        timeShift <<= 1;
                        timeUnits >>= 1;
                    }
                    scaledTime = timeUnits << 16;
                    scaledTempo = tempo / (1000 * timeShift) << 16;
                    // rowPhase is measureTime * 24 over the measure length tempo / 1000, in 16.16.
                    // For tempo 500000 and measureTime 250, timeUnits is 6000 and the divisor 500,
                    // giving 12.0 rows into the measure.
                    rowPhase = Animation.fixedDiv(scaledTime, scaledTempo);
                    row = measure * 24;
                    // Whole rows move from rowPhase into row, leaving only the fraction for
                    // drawing. Reaching (measureCount - 4) * 24, one padding measure past the
                    // chart's last row, pins row there and completes the song.
                    while (rowPhase >= fixedOne) {
                        rowPhase -= fixedOne;
                        if (row < (measureCount - 4) * 24) {
                            row++;
                            steps++;
                            travel += multiplier;
                            continue;
                        }
                        row = (measureCount - 4) * 24;
                        state = 1;
                    }
                    advanced = row - previousRow;
                }
            }
            // A row is final lateWindow + 1 rows behind the current row. Each pass checks from
            // just after the previous pass's rows up to there, starting no lower than 0. Moving
            // row from 100 to 103 with checkedRow 100 checks rows 82 to 84.
            if (!skipMissCheck) {
                final int last = row - (lateWindow + 1);
                int first = checkedRow - lateWindow;
                if (first < 0) {
                    first = 0;
                }
                int sustainCells = 0;
                for (int r = first; r <= last; r++) {
                    boolean missedRow = false;
                    for (int lane = 0; lane < (fourLanes ? 4 : 3); lane++) {
                        final int value = notes[lane][r];
                        // An unhit head that is not a merged partner is a miss. The combo resets,
                        // its phrase breaks if it is a star, a hold's remaining cells are dropped
                        // without points, and the gauge falls.
                        if (1 == (value & 3) && 256 != (notes[lane][r] & 0x100) && 128 != (value & 0x80)) {
                            missedNotes++;
                            missedRow = true;
                            resetCombo();
                            if (64 == (value & 0x40)) {
                                breakPhrase(r);
                            }
                            if (8 == (value & 8)) {
                                releaseHold((byte)lane, r, false);
                            }
                            Hud.adjustGauge(false);
                        }
                        // The cell is read again because releaseHold may just have cleared this
                        // hold's scoring bit. Sustain cells still flagged as they pass earn points
                        // here and lose the flag, so each cell pays only once.
                        final int current = notes[lane][r];
                        if (0 != (current & 3) && 8 == (current & 8) && 256 != (current & 0x100)) {
                            notes[lane][r] &= ~8;
                            sustainCells++;
                        }
                    }
                    if (missedRow) {
                        missedRows++;
                    }
                }
                // Three passing cells at multiplier 2 without fever give 300, which pays 6 points
                // and carries 12. A pass with no sustain cells drops any carried remainder.
                if (sustainCells == 0) {
                    scoreRemainder = 0;
                }
                else {
                    final int total = scoreRemainder + sustainCells * 50 * multiplier * (feverActive ? 2 : 1);
                    final int points = total / 48;
                    scoreRemainder = total % 48;
                    score += points;
                }
                checkedRow = row;
            }
            // Fever drains by the rows advanced this frame, and energy mirrors what is left. At
            // zero, fever ends, the character is sent back to idle through state 1 and the bar is
            // cleared.
            if (feverActive) {
                energy = (feverTime -= advanced) * 100 / 768;
                if (feverTime <= 0) {
                    feverActive = false;
                    energy = 0;
                    feverTime = 0;
                    Hud.clearBar();
                    characterState = 1;
                    Hud.energyBar.play(7, false);
                }
                Hud.setBarFill(energy);
            }
            // Input runs after the miss check, so a head judged missed this frame can no longer be
            // hit.
            updateInput(delta);
            for (int j = 0; j < 4; ++j) {
                for (int k = 0; k < 4; ++k) {
                    starSprites[j][k].update(delta);
                }
            }
            // A hold flash (laneFlags 2) loops by rewinding while its key stays down. It ends when
            // the key is up or once the hold's last row is at or behind the current row. A tap
            // flash ends with its animation, and a burst bit clears when the burst animation
            // finishes.
            for (int j = 0; j <= (fourLanes ? 3 : 2); ++j) {
                if (0 != (laneFlags[j] & 3)) {
                    boolean finished = hitFlashes[j].update(delta);
                    boolean replay = false;
                    if (2 == (laneFlags[j] & 3)) {
                        if (0 != keyStates[j]) {
                            if (finished) {
                                replay = true;
                                finished = false;
                            }
                            if (holdRanges[j].start <= row && holdRanges[j].start + holdRanges[j].length - 1 <= row) {
                                finished = true;
                            }
                        }
                        else {
                            finished = true;
                        }
                    }
                    if (finished) {
                        laneFlags[j] &= ~3;
                    }
                    else if (replay) {
                        hitFlashes[j].rewind();
                    }
                }
                if (0 != (laneFlags[j] & 4) && bursts[j].update(delta)) {
                    laneFlags[j] &= ~4;
                }
            }
            // Requests 2, 4 and 1 start the hit, fever and idle animations and move to their
            // settled states 3, 5 and 0.
            if (characterState == 2) {
                character.play(1, false);
                characterState = 3;
            }
            else if (characterState == 4) {
                character.play(2, true);
                characterState = 5;
            }
            else if (characterState == 1) {
                character.play(0, true);
                characterState = 0;
            }
            // When the one-shot animation 1 finishes, the character returns to the fever loop or
            // to idle.
            if (character.update(delta) && characterState == 3) {
                if (feverActive) {
                    characterState = 4;
                }
                else {
                    characterState = 1;
                }
            }
            Thread.yield();
            comboLabel.update(delta);
            comboDigits.update(delta);
            // Hud.phase 1 starts the looping combo animations 5 and 6, and 2 plays animations 0
            // and 1 once. It is reset to 0, so each request is acted on once.
            if (Hud.phase == 1) {
                comboLabel.play(5, true);
                comboDigits.play(6, true);
                Hud.phase = 0;
            }
            else if (Hud.phase == 2) {
                comboLabel.play(0, false);
                comboDigits.play(1, false);
                Hud.phase = 0;
            }
            stageDecor.update(delta);
            feverGlow.update(delta);
            for (int j = 0; j < 40; ++j) {
                if (effects[j].alive) {
                    effects[j].update(delta);
                }
            }
            Thread.yield();
        }
        // accuracy is the share of judged rows hit, so 45 hit and 5 missed give 90. With baseScore
        // 1000, a score of 2100 is above 200% but not 280%, so the grade is 4. This recomputes on
        // every call while state stays 1.
        if (state == 1) {
            accuracy = ((0 == hitRows + missedRows) ? 0 : (hitRows * 100 / (hitRows + missedRows)));
            if (score > baseScore * 280 / 100) {
                grade = 5;
            }
            else if (score > baseScore << 1) {
                grade = 4;
            }
            else if (score > baseScore) {
                grade = 3;
            }
            else if (score > baseScore * 75 / 100) {
                grade = 2;
            }
            else {
                grade = 1;
            }
            result = 110;
        }
        else if (state == 2) {
            result = 102;
        }
        return result;
    }
    
    /**
     * Draws back to front: scenery and the Hud icon, measure lines, the static frame and hold
     * tails. Then come receptors and combo, note heads and star bars, and last the hit flashes and
     * live effects. Each y is the slot's table value plus rowPhase times the slot's step, so notes
     * glide between slots.
     */
    public static void paint(final Graphics graphics) {
        paintScenery(graphics);
        Hud.drawIcon(graphics);
        int line;
        // The first measure line sits at slot (row - visibleOffset) modulo 24, made non-negative,
        // and the rest follow every 24 slots. That gives at most four lines, which scroll with the
        // rows.
        for (line = (row - visibleOffset) % 24; line < 0; line += 24) {}
        for (; line < 96; line += 24) {
            final int shift = Animation.fixedMul(rowPhase, rowDepthStep[line]);
            // Depth runs from 3 in the far quarter to 0 in the near one. Column 2 adds 2, so its
            // styles 4 and 5 fall to the thinnest palette.
            final int depth = 3 - (line << 2) / 96;
            final int width = rowWidth[line] >> 16;
            final int lineOffset = rowDepth[line] + shift >> 16;
            final int left = centerX - (width >> 1);
            final int right = centerX + (width >> 1);
            final int lineY = horizonY + lineOffset;
            int style = depth;
            if (2 == LevelScreen.selectedColumn) {
                style += 2;
            }
            int[] colors;
            int thickness;
            switch (style) {
                case 0: {
                    colors = Palettes.accentPalette4;
                    thickness = 4;
                    break;
                }
                case 1: {
                    colors = Palettes.accentPalette3;
                    thickness = 3;
                    break;
                }
                case 2: {
                    colors = Palettes.accentPalette2;
                    thickness = 2;
                    break;
                }
                case 3: {
                    colors = Palettes.accentPalette1;
                    thickness = 1;
                    break;
                }
                default: {
                    colors = Palettes.accentPalette1;
                    thickness = 1;
                    break;
                }
            }
            // The lines stack around lineY, starting half the thickness above it, each in its own
            // colour. Every palette therefore needs at least as many entries as the thickness.
            final int half = thickness >> 1;
            for (int i = 0; i < thickness; ++i) {
                graphics.setColor(colors[i]);
                graphics.drawLine(left, lineY - half + i, right, lineY - half + i);
            }
        }
        paintStatic(graphics);
        boolean drawn0 = false;
        boolean drawn1 = false;
        boolean drawn2 = false;
        int sustainY = 0;
        int sustainX = 0;
        // Slot geometry is computed at most once per slot and shared by the lanes that draw there;
        // computed records whether it has been done.
        for (int n = 0; n < 96; ++n) {
            boolean computed = false;
            final int index = row - visibleOffset + (95 - n);
            if (index >= 0 && index < rowTotal) {
                final int cell0 = notes[0][index];
                // Only the start of each visible tail segment is drawn; paintTail follows the tail
                // down from there. The drawn flag resets at each new head so back-to-back holds
                // each get a tail.
                if (4 == (cell0 & 4) && 256 != (cell0 & 0x100)) {
                    if (!drawn0) {
                        final int depthDelta = Animation.fixedMul(rowPhase, rowDepthStep[n]);
                        final int spreadDelta = Animation.fixedMul(rowPhase, rowSpreadStep[n]);
                        sustainY = rowDepth[n] + depthDelta >> 16;
                        sustainX = (rowSpread[n] + spreadDelta >> 16) + (laneSpreadTop >> 1);
                        computed = true;
                        // A tail draws dim once its cells have lost the still-scoring bit. It
                        // draws active when isLaneActive finds the row inside the lane's current
                        // hold.
                        paintTail(graphics, (byte)0, n, sustainX, sustainY, isLaneActive(0, index), 12 != (cell0 & 0xC));
                        drawn0 = true;
                    }
                    if (1 == (cell0 & 1)) {
                        drawn0 = false;
                    }
                }
                else {
                    drawn0 = false;
                }
                final int cell1 = notes[1][index];
                if (4 == (cell1 & 4) && 256 != (cell1 & 0x100)) {
                    if (!drawn1) {
                        if (!computed) {
                            final int depthDelta = Animation.fixedMul(rowPhase, rowDepthStep[n]);
                            final int spreadDelta = Animation.fixedMul(rowPhase, rowSpreadStep[n]);
                            sustainY = rowDepth[n] + depthDelta >> 16;
                            sustainX = (rowSpread[n] + spreadDelta >> 16) + (laneSpreadTop >> 1);
                            computed = true;
                        }
                        paintTail(graphics, (byte)1, n, sustainX, sustainY, isLaneActive(1, index), 12 != (cell1 & 0xC));
                        drawn1 = true;
                    }
                    if (1 == (cell1 & 1)) {
                        drawn1 = false;
                    }
                }
                else {
                    drawn1 = false;
                }
                final int cell2 = notes[2][index];
                if (4 == (cell2 & 4) && 256 != (cell2 & 0x100)) {
                    if (!drawn2) {
                        if (!computed) {
                            final int depthDelta = Animation.fixedMul(rowPhase, rowDepthStep[n]);
                            final int spreadDelta = Animation.fixedMul(rowPhase, rowSpreadStep[n]);
                            sustainY = rowDepth[n] + depthDelta >> 16;
                            sustainX = (rowSpread[n] + spreadDelta >> 16) + (laneSpreadTop >> 1);
                        }
                        paintTail(graphics, (byte)2, n, sustainX, sustainY, isLaneActive(2, index), 8 != (cell2 & 8));
                        drawn2 = true;
                    }
                    if (1 == (cell2 & 1)) {
                        drawn2 = false;
                    }
                }
                else {
                    drawn2 = false;
                }
            }
        }
        paintReceptors(graphics);
        paintCombo(graphics);
        // The scratch values are reset before the head loop, because each lane's block below
        // reuses them within a slot.
        depthShift = 0;
        spreadShift = 0;
        headY = 0;
        headX = 0;
        for (int n = 0; n < 96; ++n) {
            boolean computed = false;
            depthLevel = 3 - (n << 2) / 96;
            if ((cellRow = row - visibleOffset + (95 - n)) >= 0 && cellRow < rowTotal) {
                // A hit head stays drawn only while it lies more than visibleOffset rows past the
                // current row, as after a very early hit.
                final boolean ahead = cellRow > row + visibleOffset;
                if (fourLanes) {
                    // A star-lane head is drawn as a bar across the full track width at its slot.
                    // The bar is thicker nearer the player, from 8 lines at level 0 down to 5 at
                    // level 3, and uses the fever palettes during fever.
                    cell = notes[3][cellRow];
                    if (1 == (cell & 3) && 256 != (cell & 0x100) && (128 != (cell & 0x80) || ahead)) {
                        depthShift = Animation.fixedMul(rowPhase, rowDepthStep[n]);
                        spreadShift = Animation.fixedMul(rowPhase, rowSpreadStep[n]);
                        headY = rowDepth[n] + depthShift >> 16;
                        headX = (rowSpread[n] + spreadShift >> 16) + (laneSpreadTop >> 1);
                        computed = true;
                        final int width = rowWidth[n] >> 16;
                        final int left = centerX - (width >> 1);
                        final int right = centerX + (width >> 1);
                        final int barY = horizonY + headY;
                        int[] colors;
                        int thickness;
                        switch (depthLevel) {
                            case 0: {
                                colors = (feverActive ? Palettes.shadePalette8 : Palettes.fullPalette);
                                thickness = 8;
                                break;
                            }
                            case 1: {
                                colors = (feverActive ? Palettes.shadePalette7 : Palettes.palette7);
                                thickness = 7;
                                break;
                            }
                            case 2: {
                                colors = (feverActive ? Palettes.shadePalette6 : Palettes.palette6);
                                thickness = 6;
                                break;
                            }
                            case 3: {
                                colors = (feverActive ? Palettes.shadePalette5 : Palettes.palette5);
                                thickness = 5;
                                break;
                            }
                            default: {
                                colors = (feverActive ? Palettes.shadePalette4 : Palettes.palette4);
                                thickness = 4;
                                break;
                            }
                        }
                        halfThickness = thickness >> 1;
                        for (int i = 0; i < thickness; ++i) {
                            graphics.setColor(colors[i]);
                            graphics.drawLine(left, barY - halfThickness + i, right, barY - halfThickness + i);
                        }
                    }
                }
                // Lane 0 heads sit headX left of centre, lane 1 heads at centre and lane 2 heads
                // headX right. Intact phrase notes use the star sprites.
                cell = notes[0][cellRow];
                if (1 == (cell & 3) && 256 != (cell & 0x100) && (128 != (cell & 0x80) || ahead)) {
                    if (!computed) {
                        depthShift = Animation.fixedMul(rowPhase, rowDepthStep[n]);
                        spreadShift = Animation.fixedMul(rowPhase, rowSpreadStep[n]);
                        headY = rowDepth[n] + depthShift >> 16;
                        headX = (rowSpread[n] + spreadShift >> 16) + (laneSpreadTop >> 1);
                        computed = true;
                    }
                    if (64 == (cell & 0x40)) {
                        starSprites[feverActive ? 3 : 0][depthLevel].paint(graphics, centerX - headX, horizonY + headY);
                    }
                    else {
                        noteSprites[feverActive ? 3 : 0][depthLevel].paint(graphics, centerX - headX, horizonY + headY);
                    }
                }
                cell = notes[1][cellRow];
                if (1 == (cell & 3) && 256 != (cell & 0x100) && (128 != (cell & 0x80) || ahead)) {
                    if (!computed) {
                        depthShift = Animation.fixedMul(rowPhase, rowDepthStep[n]);
                        spreadShift = Animation.fixedMul(rowPhase, rowSpreadStep[n]);
                        headY = rowDepth[n] + depthShift >> 16;
                        headX = (rowSpread[n] + spreadShift >> 16) + (laneSpreadTop >> 1);
                        computed = true;
                    }
                    if (64 == (cell & 0x40)) {
                        starSprites[feverActive ? 3 : 1][depthLevel].paint(graphics, centerX, horizonY + headY);
                    }
                    else {
                        noteSprites[feverActive ? 3 : 1][depthLevel].paint(graphics, centerX, horizonY + headY);
                    }
                }
                cell = notes[2][cellRow];
                if (1 == (cell & 3) && 256 != (cell & 0x100) && (128 != (cell & 0x80) || ahead)) {
                    if (!computed) {
                        depthShift = Animation.fixedMul(rowPhase, rowDepthStep[n]);
                        spreadShift = Animation.fixedMul(rowPhase, rowSpreadStep[n]);
                        headY = rowDepth[n] + depthShift >> 16;
                        headX = (rowSpread[n] + spreadShift >> 16) + (laneSpreadTop >> 1);
                    }
                    if (64 == (cell & 0x40)) {
                        starSprites[feverActive ? 3 : 2][depthLevel].paint(graphics, centerX + headX, horizonY + headY);
                    }
                    else {
                        noteSprites[feverActive ? 3 : 2][depthLevel].paint(graphics, centerX + headX, horizonY + headY);
                    }
                }
            }
        }
        paintFlashes(graphics);
        for (int n = 0; n < 40; ++n) {
            if (effects[n].alive) {
                effects[n].paint(graphics);
            }
        }
    }
    
    /**
     * Walks back from index to the head of the note covering it, stopping at row 0. Returns
     * whether that head is a merged chord partner.
     */
    private static boolean isMergedHead(final int lane, int index) {
        while (1 != (notes[lane][index] & 3) && index > 0) {
            --index;
        }
        return 256 == (notes[lane][index] & 0x100);
    }
    
    /**
     * Walks back to the note's head and reports whether a press should ignore it. That is so when
     * the head was already hit, or is a sustain whose scoring bit is gone because it was dropped
     * or scored.
     */
    private static boolean isHoldBlock(final int lane, int index) {
        while (1 != (notes[lane][index] & 3) && index > 0) {
            --index;
        }
        if (4 == (notes[lane][index] & 4) && 8 != (notes[lane][index] & 8)) {
            return true;
        }
        return 128 == (notes[lane][index] & 0x80);
    }
    
    /**
     * Finds the note a press on lane near row index should hit and marks it hit. It then applies
     * score, phrase, energy, combo, multiplier and flash effects, returning true when a note was
     * hit. Linked calls come from chord merging: they test only the exact row, never count a wrong
     * press, and never set flash bits.
     */
    private static boolean tryHit(final int lane, final int index, final boolean linked) {
        boolean hit = false;
        boolean sustained = false;
        boolean found = false;
        boolean chord = false;
        int target = 0;
        int back = lateWindow;
        if (linked) {
            back = 0;
        }
        // The late side is searched first, from lateWindow rows back toward index, so an older
        // waiting note wins over a newer one. Cells of hit or spent notes are skipped, as are
        // merged partners when easyChords is on.
        while (!found && back >= 0) {
            if (index - back >= 0 && 0 != notes[lane][index - back] && (!easyChords || linked || !isMergedHead(lane, index - back)) && !isHoldBlock(lane, index - back)) {
                found = true;
                target = index - back;
                if (!linked) {
                    lastHitRow = target;
                }
            }
            --back;
        }
        // Only then are rows ahead searched, nearest first, up to earlyWindow. autoPlay never
        // looks ahead, so it hits notes once they have arrived.
        if (!linked) {
            int ahead = 1;
            if (!autoPlay) {
                while (!found && ahead <= earlyWindow) {
                    if (0 != notes[lane][index + ahead] && (!easyChords || linked || !isMergedHead(lane, index + ahead)) && !isHoldBlock(lane, index + ahead)) {
                        found = true;
                        target = index + ahead;
                        if (!linked) {
                            lastHitRow = target;
                        }
                    }
                    ++ahead;
                }
            }
        }
        if (found) {
            // A match may be a body cell, so target moves back to the note's head. A head already
            // marked hit gets no further effect.
            while (1 != (notes[lane][target] & 3) && target > 0) {
                --target;
            }
            if (128 != (notes[lane][target] & 0x80)) {
                notes[lane][target] |= 0x80;
                // For a sustain head at row 10, with body rows 11 to 14 and row 15 empty, the walk
                // stops at 15 with length 5, the hold's full cell count. It also stops after
                // counting a head that follows straight on.
                if (8 == (notes[lane][target] & 8)) {
                    sustained = true;
                    int length = 0;
                    int end = target;
                    while (0 != (notes[lane][end] & 4)) {
                        ++end;
                        ++length;
                        if (1 == (notes[lane][end] & 1)) {
                            break;
                        }
                    }
                    setHoldRange(lane, target, length);
                    // With merging, the other lanes share the same hold range, so their tails and
                    // flashes also show as held.
                    if (easyChords || mergeChords) {
                        for (int other = 0; other <= (fourLanes ? 3 : 2); ++other) {
                            if (lane != other) {
                                setHoldRange(other, target, length);
                            }
                        }
                    }
                }
                // A star hit extends the streak. The phrase's last head completes it: it counts
                // the phrase and adds 50 energy, capped at 100. It also resets feverTime from the
                // new energy, so a phrase completed during fever lengthens it.
                if (64 == (notes[lane][target] & 0x40)) {
                    ++phraseStreak;
                    if (16 == (notes[lane][target] & 0x30)) {
                        int burstLane = lane;
                        if ((easyChords || mergeChords) && 256 == (notes[lane][target] & 0x100)) {
                            burstLane = 2;
                        }
                        ++phrasesHit;
                        ++phrasesSeen;
                        phraseStreak = 0;
                        if (energy < 100) {
                            // Hud message 1 marks energy reaching the fever threshold of 50
                            // outside fever, and message 3 marks it full.
                            if (!feverActive && energy < 50 && energy + 50 >= 50) {
                                Hud.setMessage(1, 2);
                                Hud.energyBar.play(8, true);
                            }
                            if ((energy += 50) >= 100) {
                                energy = 100;
                                Hud.setMessage(3, -1);
                            }
                            feverTime = energy * 768 / 100;
                            Hud.setBarFill(energy);
                        }
                        spawnBurst(burstLane);
                    }
                }
                // Without merging, a head with another unhit head in the same row is part of a
                // chord. It scores, but hitRows and combo wait for the last head of the row.
                if (4 != (notes[lane][target] & 4) || 8 == (notes[lane][target] & 8)) {
                    hit = true;
                    if (!easyChords && !mergeChords) {
                        for (int other = 0; other < 4; ++other) {
                            if (lane != other && 1 == (notes[other][target] & 3) && 128 != (notes[other][target] & 0x80)) {
                                chord = true;
                            }
                        }
                    }
                }
            }
        }
        else if (!noMiss && !autoPlay && !linked) {
            ++wrongPresses;
            breakPhrase(index);
            resetCombo();
            Hud.adjustGauge(false);
        }
        if (hit) {
            ++hitNotes;
            if (!chord && !linked) {
                ++hitRows;
                if (++combo > maxCombo) {
                    maxCombo = combo;
                }
                // Combo 25 gives multiplier 3 with progress 5. Once the multiplier is 4, both stay
                // put until resetCombo.
                if (multiplier < 4) {
                    multiplierProgress = combo % 10;
                    if ((multiplier = combo / 10 + 1) > 4) {
                        multiplier = 4;
                    }
                    Hud.refreshIcon(true);
                }
            }
            // 50 points times the multiplier, doubled in fever, so multiplier 3 in fever pays 300.
            score += 50 * multiplier * (feverActive ? 2 : 1);
            Hud.adjustGauge(true);
        }
        // Lane 3 always uses animation 8, a hold hit loops animation 9, and a tap plays 2 once.
        // Only unlinked hits set laneFlags, 2 for a hold and 1 for a tap, and advance and
        // paintFlashes read those bits.
        final int effect = hit ? (sustained ? 2 : 1) : 0;
        boolean placed;
        if (effect != 0) {
            if (!easyChords || !linked) {
                if (3 == lane) {
                    hitFlashes[lane].setAnimation(8);
                }
                else if (effect == 2) {
                    hitFlashes[lane].play(9, true);
                }
                else {
                    hitFlashes[lane].play(2, false);
                }
                laneFlags[lane] &= ~3;
                if (!linked) {
                    if (effect == 2) {
                        laneFlags[lane] |= 2;
                    }
                    else {
                        laneFlags[lane] |= 1;
                    }
                }
            }
            placed = true;
        }
        else {
            placed = false;
        }
        return placed;
    }
    
    /**
     * Steps the lane's key state from down and calls releaseHold with scoring whenever the key
     * goes up. A hit is tried only on the frame the state becomes 1, or every frame under
     * autoPlay. When that hit lands with merging on, each other lane gets a linked hit at
     * lastHitRow.
     */
    private static void updateKey(final byte lane, final boolean down) {
        switch (keyStates[lane]) {
            case 0: {
                if (down) {
                    keyStates[lane] = 1;
                }
                break;
            }
            case 1: {
                if (down) {
                    keyStates[lane] = 2;
                    break;
                }
                keyStates[lane] = 0;
                releaseHold(lane, row, true);
                break;
            }
            case 2: {
                if (!down) {
                    keyStates[lane] = 0;
                    releaseHold(lane, row, true);
                }
                break;
            }
            default: {
                break;
            }
        }
        if ((1 == keyStates[lane] || autoPlay) && tryHit(lane, row, false) && (easyChords || mergeChords)) {
            for (int other = 0; other <= (fourLanes ? 3 : 2); ++other) {
                if (lane != other) {
                    tryHit(other, lastHitRow, true);
                }
            }
        }
    }
    
    /**
     * Builds this frame's lane presses from keys and touch zones and updates the receptor
     * animations. In four-lane mode it turns a tap into a star press when the nearest head around
     * the row is on lane 3, and it feeds every lane to updateKey. Some keys press lanes 0 to 2 in
     * three-lane mode and the star lane in four-lane mode.
     */
    private static void updateInput(final int delta) {
        leftDown = (Input.isHeld(65536) || Input.isHeld(524288) || (!fourLanes && Input.isHeld(8192)) || Input.isHeld(64));
        middleDown = (Input.isHeld(32768) || Input.isHeld(262144) || (!fourLanes && Input.isHeld(4096)) || Input.isHeld(256) || Input.isHeld(16) || (!fourLanes && Input.isHeld(128)));
        rightDown = (Input.isHeld(16384) || Input.isHeld(131072) || (!fourLanes && Input.isHeld(2048)) || Input.isHeld(32));
        starDown = false;
        boolean tapped = false;
        // A touch counts only inside the band 30 pixels above and below the lane-0 receptor,
        // within 25 pixels of a receptor's x. tapped is set only on the press frame.
        if (InputState.pointerDown && InputState.pointerY > touchTop && InputState.pointerY < touchBottom) {
            if (InputState.pointerX > touchLeftMin && InputState.pointerX < touchLeftMax) {
                if (InputState.pressed) {
                    tapped = true;
                }
                leftDown = true;
            }
            if (InputState.pointerX > touchMiddleMin && InputState.pointerX < touchMiddleMax) {
                if (InputState.pressed) {
                    tapped = true;
                }
                middleDown = true;
            }
            if (InputState.pointerX > touchRightMin && InputState.pointerX < touchRightMax) {
                if (InputState.pressed) {
                    tapped = true;
                }
                rightDown = true;
            }
        }
        final boolean flashing = 0 != (laneFlags[3] & 3);
        boolean starHit = false;
        boolean stop = false;
        // The search runs back from row for fewer than earlyWindow rows, then forward for fewer
        // than lateWindow rows, and stops at the first head. A lane-3 head turns the tap into a
        // star press, clearing the lane presses and asking InputState to release the pointer. A
        // head on lanes 0 to 2 leaves the tap as it is.
        if (fourLanes && (leftDown || middleDown || rightDown) && tapped) {
            for (int i = row; i > row - earlyWindow && i > 0; --i) {
                if (1 == (notes[3][i] & 3)) {
                    leftDown = false;
                    middleDown = false;
                    rightDown = false;
                    starHit = true;
                    InputState.pointerDown = false;
                    InputState.requestRelease(InputState.pointerX, InputState.pointerY);
                    stop = true;
                    break;
                }
                if ((notes[0][i] & 3) == 1 || (notes[1][i] & 3) == 1 || (notes[2][i] & 3) == 1) {
                    stop = true;
                    break;
                }
            }
            if (!stop) {
                for (int j = row; j < row + lateWindow && j < notes[3].length; ++j) {
                    if (1 == (notes[3][j] & 3)) {
                        leftDown = false;
                        middleDown = false;
                        rightDown = false;
                        starHit = true;
                        InputState.pointerDown = false;
                        InputState.requestRelease(InputState.pointerX, InputState.pointerY);
                        break;
                    }
                    if ((notes[0][j] & 3) == 1 || (notes[1][j] & 3) == 1 || (notes[2][j] & 3) == 1) {
                        break;
                    }
                }
            }
        }
        // A receptor lights while its lane is pressed or while a star flash is showing.
        receptors[0].setAnimation((!leftDown && !flashing) ? 0 : 1);
        receptors[1].setAnimation((!middleDown && !flashing) ? 0 : 1);
        receptors[2].setAnimation((!rightDown && !flashing) ? 0 : 1);
        updateKey((byte)0, leftDown);
        updateKey((byte)1, middleDown);
        updateKey((byte)2, rightDown);
        if (fourLanes) {
            boolean starPressed = Input.isHeld(8192) || Input.isHeld(4096) || Input.isHeld(2048) || Input.isHeld(1048576) || starDown || Input.isHeld(128);
            if (starHit) {
                starPressed = true;
            }
            starDown = !starPressed && 1 == (laneFlags[3] & 1);
            // keyStates[3] is read before this frame's updateKey, so animation 7 starts on the
            // frame after the star press began.
            if (1 == keyStates[3]) {
                receptors[3].setAnimation(7);
            }
            receptors[3].update(delta);
            updateKey((byte)3, starPressed);
        }
    }
    
    /**
     * The fever glow is drawn behind the character. Everything but the foreground is shifted down
     * by backgroundOffset.
     */
    public static void paintScenery(final Graphics graphics) {
        background.paint(graphics, originX, originY + backgroundOffset);
        if (feverActive) {
            feverGlow.paint(graphics, characterX + originX, characterY + originY + backgroundOffset);
        }
        character.paint(graphics, characterX + originX, characterY + originY + backgroundOffset);
        stageDecor.paint(graphics, originX, originY + backgroundOffset);
        foreground.paint(graphics, originX, originY);
    }
    
    /**
     * Column 2 draws no frame.
     */
    public static void paintStatic(final Graphics graphics) {
        if (LevelScreen.selectedColumn != 2) {
            frameLeft.paint(graphics, originX, originY);
            frameCenter.paint(graphics, originX, originY);
            frameRight.paint(graphics, originX, originY);
        }
    }
    
    public static void paintCombo(final Graphics graphics) {
        comboLabel.paint(graphics, comboLabelX, comboLabelY);
        comboDigits.paint(graphics, comboDigitsX, comboDigitsY);
    }
    
    /**
     * Draws one hold tail from draw slot index toward the player. It walks to nearer rows while
     * they stay sustain body cells, then draws from the far end at slot index to the near end at
     * slot index + length. Colour depends on fever, dim, active and lane.
     */
    private static void paintTail(final Graphics graphics, final byte lane, final int index, final int startOffset, final int startY, final boolean active, final boolean dim) {
        int current = row - visibleOffset + (95 - index);
        int outer;
        int inner;
        if (feverActive) {
            if (active) {
                outer = 65535;
                inner = 65535;
            }
            else {
                outer = 538493;
                inner = 820735;
            }
        }
        else if (dim) {
            outer = 10066329;
            inner = 4473924;
        }
        else {
            switch (lane) {
                case 0: {
                    if (active) {
                        outer = 65280;
                        inner = 65280;
                        break;
                    }
                    outer = 25344;
                    inner = 116481;
                    break;
                }
                case 1: {
                    if (active) {
                        outer = 16711680;
                        inner = 16711680;
                        break;
                    }
                    outer = 8651266;
                    inner = 15730181;
                    break;
                }
                default: {
                    if (active) {
                        outer = 16776960;
                        inner = 16776960;
                        break;
                    }
                    outer = 8614145;
                    inner = 15913735;
                    break;
                }
            }
        }
        int length = 0;
        // The walk stops at the current row, at a head or at a non-sustain cell. The tail
        // therefore never reaches below the current row and stops short of its head.
        while (current > row && 4 == (notes[lane][current] & 4) && 1 != (notes[lane][current] & 1)) {
            --current;
            ++length;
        }
        if (length > 0) {
            final int endDepth = Animation.fixedMul(rowPhase, rowDepthStep[index + length]);
            final int endY = rowDepth[index + length] + endDepth >> 16;
            final int endSpread = Animation.fixedMul(rowPhase, rowSpreadStep[index + length]);
            final int endOffset = (rowSpread[index + length] + endSpread >> 16) + (laneSpreadTop >> 1);
            int startX;
            int endX;
            // Lane 0 tails run left of centre by the lateral offset, lane 2 tails right, and lane
            // 1 tails down the centre.
            switch (lane) {
                case 0: {
                    startX = centerX - startOffset;
                    endX = centerX - endOffset;
                    break;
                }
                case 2: {
                    startX = centerX + startOffset;
                    endX = centerX + endOffset;
                    break;
                }
                default: {
                    startX = centerX;
                    endX = centerX;
                    break;
                }
            }
            final int startLineY = horizonY + startY;
            final int endLineY = horizonY + endY;
            final int startSpread = Animation.fixedMul(rowPhase, rowSpreadStep[index]);
            // The scale is the lateral spread over half the track's width gain, times 0.75 plus
            // 0.25 (49152 and 16384 in 16.16). The far end is therefore narrower: at scale 1.0,
            // line k sits k pixels from the centre line, and at 0.25 only k/4.
            final int startScale = Animation.fixedMul(Animation.fixedDiv(rowSpread[index] + startSpread, laneSpreadBottom - laneSpreadTop >> 1 << 16), 49152) + 16384;
            final int endSpreadShift = Animation.fixedMul(rowPhase, rowSpreadStep[index + length]);
            final int endScale = Animation.fixedMul(Animation.fixedDiv(rowSpread[index + length] + endSpreadShift, laneSpreadBottom - laneSpreadTop >> 1 << 16), 49152) + 16384;
            if (active) {
                graphics.setColor(outer);
                for (int i = 11; i < 15; ++i) {
                    final int startWidth = Animation.fixedMul(i << 16, startScale) >> 16;
                    final int endWidth = Animation.fixedMul(i << 16, endScale) >> 16;
                    graphics.drawLine(startX + startWidth, startLineY, endX + endWidth, endLineY);
                    graphics.drawLine(startX - startWidth, startLineY, endX - endWidth, endLineY);
                }
            }
            for (int j = 10; j > 4; --j) {
                graphics.setColor(outer);
                final int startWidth = Animation.fixedMul(j << 16, startScale) >> 16;
                final int endWidth = Animation.fixedMul(j << 16, endScale) >> 16;
                graphics.drawLine(startX + startWidth, startLineY, endX + endWidth, endLineY);
                graphics.drawLine(startX - startWidth, startLineY, endX - endWidth, endLineY);
            }
            for (int k = 4; k >= 0; --k) {
                graphics.setColor(inner);
                final int startWidth = Animation.fixedMul(k << 16, startScale) >> 16;
                final int endWidth = Animation.fixedMul(k << 16, endScale) >> 16;
                graphics.drawLine(startX + startWidth, startLineY, endX + endWidth, endLineY);
                graphics.drawLine(startX - startWidth, startLineY, endX - endWidth, endLineY);
            }
        }
    }
    
    /**
     * Drawn from the highest lane down to 0, so lane 0 ends on top; the star receptor uses lane
     * 1's position.
     */
    public static void paintReceptors(final Graphics graphics) {
        for (int i = (fourLanes ? 3 : 2); i >= 0; --i) {
            if (3 == i) {
                receptors[3].paint(graphics, laneX[1], laneY[1]);
            }
            else {
                receptors[i].paint(graphics, laneX[i], laneY[i]);
            }
        }
    }
    
    /**
     * A star flash is drawn on all three receptors, and its burst at laneX[3], which layout copies
     * from lane 1.
     */
    private static void paintFlashes(final Graphics graphics) {
        for (int i = (fourLanes ? 3 : 2); i >= 0; --i) {
            if (3 == i) {
                if (0 != (laneFlags[i] & 3)) {
                    hitFlashes[i].paint(graphics, laneX[0], laneY[0]);
                    hitFlashes[i].paint(graphics, laneX[1], laneY[1]);
                    hitFlashes[i].paint(graphics, laneX[2], laneY[2]);
                }
                if (0 != (laneFlags[i] & 4)) {
                    bursts[i].paint(graphics, laneX[i], laneY[i]);
                }
            }
            else {
                if (0 != (laneFlags[i] & 3)) {
                    hitFlashes[i].paint(graphics, laneX[i], laneY[i]);
                }
                if (0 != (laneFlags[i] & 4)) {
                    bursts[i].paint(graphics, laneX[i], laneY[i]);
                }
            }
        }
    }
    
    private static void setHoldRange(final int lane, final int start, final int length) {
        holdRanges[lane].length = length;
        holdRanges[lane].start = start;
    }
    
    /**
     * True when index is in [start, start + length), so a 5-cell hold from row 10 covers rows 10
     * to 14.
     */
    private static boolean isLaneActive(final int lane, final int index) {
        boolean inside = false;
        if (holdRanges[lane].start != -1 && holdRanges[lane].start <= index && index < holdRanges[lane].start + holdRanges[lane].length) {
            inside = true;
        }
        return inside;
    }
    
    /**
     * Ends the hold around index on a lane, either when its key goes up (scoring) or when its head
     * is missed (not scoring). It clears the still-scoring bit across the hold. A scoring release
     * close to the end pays the remaining cells at once and keeps the range. Otherwise Hud message
     * 7 shows if the hold was live, and the range is emptied.
     */
    private static void releaseHold(final byte lane, int index, final boolean scoring) {
        // A release before the hold's start row is treated as a release on the start row.
        if (holdRanges[lane].start != -1 && holdRanges[lane].start > index) {
            index = holdRanges[lane].start;
        }
        // Walks stop at the last real chart row, before the padding measures.
        final int limit = (measureCount - 5) * 24;
        final int origin = index;
        boolean nearEnd = false;
        // Near the end means the cells after the release row number at most half the hold or 12,
        // whichever is less. For a 20-cell hold from row 100, releasing at row 109 leaves 10 and
        // counts, while releasing at row 108 leaves 11 and does not.
        if (scoring && holdRanges[lane].start != -1 && 8 == (notes[lane][index] & 8)) {
            final int length = holdRanges[lane].length;
            if (length - (index - holdRanges[lane].start + 1) <= Math.min(length >> 1, 12)) {
                nearEnd = true;
            }
        }
        if (!nearEnd && 8 == (notes[lane][index] & 8)) {
            Hud.setMessage(7, -1);
        }
        int cells = 0;
        int next = origin + 1;
        while (next <= limit && 4 == (notes[lane][next] & 4) && 1 != (notes[lane][next] & 1)) {
            if (nearEnd && 8 == (notes[lane][next] & 8)) {
                ++cells;
            }
            notes[lane][next] &= ~8;
            ++next;
        }
        // The backward walk clears through the head and keeps going while the cells before it are
        // sustain cells.
        int previous = origin;
        while (previous >= 0 && 4 == (notes[lane][previous] & 4)) {
            if (nearEnd && 8 == (notes[lane][previous] & 8)) {
                ++cells;
            }
            notes[lane][previous] &= ~8;
            --previous;
        }
        // Pays like passing cells in advance, but resets the remainder instead of carrying it: 10
        // cells at multiplier 1 pay 500 / 48 = 10 points.
        if (cells != 0) {
            final int points = (scoreRemainder + cells * 50 * multiplier * (feverActive ? 2 : 1)) / 48;
            scoreRemainder = 0;
            score += points;
        }
        if (!nearEnd) {
            holdRanges[lane].length = 0;
            holdRanges[lane].start = -1;
        }
    }
    
    /**
     * Breaks the phrase around row index if it falls inside an active span. It clears the intact
     * bit 0x40 on all four lanes from the phrase's first head through its last. The remaining
     * stars then draw as plain notes and no longer add to the streak or energy.
     */
    private static void breakPhrase(final int index) {
        final int limit = (measureCount - 5) * 24;
        // Rows convert back to chart ticks, so with resolution 96, row 50 is tick 200.
        final int tick = index * resolution / 24;
        boolean inside = false;
        for (int i = 0; !inside && i < spanCount; ++i) {
            if (spans[i].active && spans[i].start <= tick && tick < spans[i].start + spans[i].length) {
                inside = true;
            }
        }
        if (inside) {
            boolean done = false;
            boolean reachedEnd = false;
            // The forward pass runs past the row with the phrase's last head while the next row
            // still has in-phrase cells, such as the body of a final hold. It never goes past
            // limit.
            for (int r = index; r < limit && !done; ++r) {
                if (reachedEnd) {
                    done = true;
                }
                for (int lane = 0; lane < 4; ++lane) {
                    if (16 == (notes[lane][r] & 0x30)) {
                        reachedEnd = true;
                    }
                    if (r + 1 < limit && reachedEnd && 32 == (notes[lane][r + 1] & 0x20)) {
                        done = false;
                    }
                    notes[lane][r] &= ~0x40;
                }
            }
            boolean reachedStart = false;
            // The backward pass clears down to and including the row with the phrase's first head.
            for (int r = index; r >= 0 && !reachedStart; --r) {
                for (int lane = 0; lane < 4; ++lane) {
                    if (48 == (notes[lane][r] & 0x30)) {
                        reachedStart = true;
                    }
                    notes[lane][r] &= ~0x40;
                }
            }
            ++phrasesSeen;
            phraseStreak = 0;
        }
    }
    
    /**
     * Restarts the lane's burst and sets its flag. It then spawns up to 10 effects at the lane's
     * receptor, taking free slots from the pool with energy as strength, so fewer spawn when few
     * slots are free.
     */
    private static void spawnBurst(final int lane) {
        bursts[lane].setAnimation(0);
        laneFlags[lane] |= 4;
        final int strength = energy * 100 / 100;
        for (int i = 0; i < 10; ++i) {
            final int x = laneX[lane];
            final int y = laneY[lane];
            for (int k = 0; k < 40; ++k) {
                if (!effects[k].alive) {
                    effects[k].spawn(x, y, strength);
                    break;
                }
            }
        }
    }
    
    /**
     * Clears the combo, and unless the multiplier is locked, drops it back to 1 with no progress.
     */
    private static void resetCombo() {
        combo = 0;
        if (!lockMultiplier) {
            multiplierProgress = 0;
            multiplier = 1;
            Hud.refreshIcon(false);
        }
    }
    
    /**
     * Sets each measure's start to the sum of the earlier measures' tempos, divided by 1000.
     * Dividing the running total keeps rounding from piling up: tempos 500000 and 333333 give
     * starts 0, 500 and 833.
     */
    private static void buildTimeline() {
        int start = 0;
        int total = 0;
        measureStart = new int[measureCount];
        for (int i = 0; i < measureCount; ++i) {
            measureStart[i] = start;
            start = (total += tempos[measureTempo[i]]) / 1000;
        }
    }
    
    /**
     * Reads the chosen chart into the tempo tables, spans and notes, then adds phrase markers and
     * merged chord flags. Data comes from a packaged resource, or for premium unlocked entries
     * from NetworkClient.chunks[0]. The header is read once for headerSize and chartOffset, then
     * the data is reopened twice: once for the timing block just after the header and once for the
     * notes at headerSize + chartOffset.
     */
    private static void loadChart() {
        DataInputStream stream = null;
        ByteArrayInputStream buffer = null;
        DataInputStream headerStream = null;
        DataInputStream noteStream = null;
        try {
            if (Display.premium) {
                if (LevelScreen.isEntryLocked && LevelScreen.entryIndex >= 0) {
                    final int resource = Palettes.resourceIdsB[LevelScreen.entryIndex];
                    // With capDifficulty, difficulty row 2 is read as 1.
                    readLevelHeader(LevelScreen.selectedColumn, (Display.capDifficulty && LevelScreen.selectedRow == 2) ? (byte)1 : LevelScreen.selectedRow, headerStream = Loader.openStream(resource));
                    stream = Loader.openStream(resource);
                    stream.skipBytes(headerSize);
                }
                else {
                    buffer = new ByteArrayInputStream(NetworkClient.chunks[0]);
                    headerStream = new DataInputStream(buffer);
                    readLevelHeader(LevelScreen.selectedColumn, (Display.capDifficulty && LevelScreen.selectedRow == 2) ? (byte)1 : LevelScreen.selectedRow, headerStream);
                    buffer = new ByteArrayInputStream(NetworkClient.chunks[0]);
                    stream = new DataInputStream(buffer);
                    stream.skipBytes(headerSize);
                }
            }
            else {
                final int resource = Palettes.resourceIdsB[LevelScreen.entryIndex];
                readLevelHeader(LevelScreen.selectedColumn, (Display.capDifficulty && LevelScreen.selectedRow == 2) ? (byte)1 : LevelScreen.selectedRow, headerStream = Loader.openStream(resource));
                stream = Loader.openStream(resource);
                stream.skipBytes(headerSize);
            }
            // Values are unsigned little-endian. Since << binds tighter than &, (readByte() << 8)
            // & 0xFFFF keeps only the shifted byte, so a byte with its top bit set does not
            // sign-extend.
            resolution = 0xFF & stream.readByte();
            resolution |= 0xFFFF & stream.readByte() << 8;
            measureCount = 0xFF & stream.readByte();
            measureCount |= 0xFFFF & stream.readByte() << 8;
            // Five empty measures are added so that drawing and hold walks can look past the last
            // note; they use tempo entry 0.
            measureCount += 5;
            rowTotal = measureCount * 24;
            tempoCount = 0xFF & stream.readByte();
            tempoCount |= 0xFFFF & stream.readByte() << 8;
            tempos = new int[tempoCount + 1];
            for (int i = 0; i < tempoCount; ++i) {
                tempos[i] = 0xFF & stream.readByte();
                tempos[i] |= 0xFFFF & stream.readByte() << 8;
                tempos[i] |= 0xFFFFFF & stream.readByte() << 16;
                // Tempo 500000 gives 60000000 / 500000 = 120, which scales to 120000, survives the
                // / 60 * 60 step and converts back to 500000. roundTo500 first floors the scaled
                // rate to a multiple of 500.
                if (roundTempo && isSequence) {
                    sourceTempo = tempos[i];
                    bpm = 60000000 / sourceTempo * 1000 / 60 * 60;
                    if (roundTo500) {
                        bpm -= bpm % 500;
                    }
                    tempos[i] = (int)(60000000000L / bpm);
                }
                // Truncates to a multiple of the step, so step 1000 turns 461538 into 461000.
                if (tempoStep > 0) {
                    tempos[i] = tempos[i] - tempos[i] % tempoStep;
                }
            }
            measureTempo = new int[measureCount];
            for (int i = 0; i < measureCount; ++i) {
                if (i < measureCount - 5) {
                    measureTempo[i] |= 0xFF & stream.readByte();
                    measureTempo[i] |= 0xFFFF & stream.readByte() << 8;
                }
                else {
                    measureTempo[i] = 0;
                }
            }
            final int cells = measureCount * 24;
            // The timing streams are closed before the note stream is opened over the same source.
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException ex) {}
                stream = null;
            }
            if (buffer != null) {
                try {
                    buffer.close();
                }
                catch (IOException ex) {}
                buffer = null;
            }
            if (headerStream != null) {
                try {
                    headerStream.close();
                }
                catch (IOException ex) {}
                headerStream = null;
            }
            if (Display.premium) {
                if (LevelScreen.isEntryLocked && LevelScreen.entryIndex >= 0) {
                    noteStream = Loader.openStream(Palettes.resourceIdsB[LevelScreen.entryIndex]);
                    noteStream.skipBytes(headerSize + chartOffset);
                }
                else {
                    buffer = new ByteArrayInputStream(NetworkClient.chunks[0]);
                    noteStream = new DataInputStream(buffer);
                    noteStream.skipBytes(headerSize + chartOffset);
                }
            }
            else {
                noteStream = Loader.openStream(Palettes.resourceIdsB[LevelScreen.entryIndex]);
                noteStream.skipBytes(headerSize + chartOffset);
            }
            notes = new int[4][];
            for (int i = 0; i < 4; ++i) {
                notes[i] = new int[cells];
                for (int j = 0; j < cells; ++j) {
                    notes[i][j] = 0;
                }
            }
            spans = new Span[16];
            spanCount = 0;
            boolean end = false;
            while (!end) {
                // Each note record is a 24-bit tick, a lane byte and a 16-bit length, and tick
                // 0xFFFFFF ends the list. Lane 7 records are phrase spans, and any other lane of 4
                // or more is read as the star lane 3.
                final int tick = 0xFF & noteStream.readByte() | 0xFFFF & noteStream.readByte() << 8 | 0xFFFFFF & noteStream.readByte() << 16;
                if (16777215 == tick) {
                    end = true;
                    continue;
                }
                byte lane;
                if ((lane = noteStream.readByte()) >= 4 && 7 != lane) {
                    lane = 3;
                }
                final int length = 0xFF & noteStream.readByte() | 0xFFFF & noteStream.readByte() << 8;
                if (7 == lane) {
                    if (spans[spanCount] == null) {
                        spans[spanCount] = new Span();
                    }
                    spans[spanCount].start = tick;
                    spans[spanCount].length = length;
                    spans[spanCount].active = true;
                    ++spanCount;
                    continue;
                }
                // With resolution 96, a note at tick 192 lasting 48 ticks starts on row 48 and
                // covers 12 rows: a head and 11 body cells. Lengths of 240 ticks or more mark
                // every cell as sustain and add length * 50 / (2 * resolution), which is 125 for a
                // 480-tick hold.
                final int start = tick * 24 / resolution;
                int sustain = 0;
                if (length >= 240) {
                    sustain = 4;
                    baseScore += length * 50 / (2 * resolution);
                }
                notes[lane][start] = 1 | sustain;
                baseScore += 50;
                final int rows = length * 24 / resolution;
                for (int k = 1; k < rows; ++k) {
                    notes[lane][start + k] = 2 | sustain;
                }
            }
            // In each span, the first head gets 0x30 and every note cell 0x20. The latest head,
            // the lowest lane on the latest row, then has 0x20 replaced by 0x10. A span with a
            // single head leaves it with 0x10 alone, which makes it both start and end.
            for (int i = 0; i < spanCount; ++i) {
                final int start = spans[i].start * 24 / resolution;
                final int length = spans[i].length * 24 / resolution;
                int lastHead = -1;
                int lastLane = 0;
                boolean marked = false;
                for (int offset = 0; offset < length; ++offset) {
                    for (int lane = 0; lane < 4; ++lane) {
                        final int value = notes[lane][start + offset];
                        if (0 != (value & 3)) {
                            if (1 == (value & 3) && lastHead < start + offset) {
                                lastHead = start + offset;
                                lastLane = lane;
                                if (!marked) {
                                    notes[lane][start + offset] |= 0x30;
                                    marked = true;
                                }
                            }
                            notes[lane][start + offset] |= 0x20;
                        }
                    }
                }
                if (lastHead >= 0) {
                    notes[lastLane][lastHead] &= ~0x20;
                    notes[lastLane][lastHead] |= 0x10;
                }
            }
            // rowCount counts rows that hold any head. With merging, a star head puts the 0x100
            // mark on the first of lanes 0 to 2 with a head on that row. Heads and sustain cells
            // in lane pairs mark lane 1 against 0, lane 0 against 2 and lane 2 against 1.
            rowCount = 0;
            for (int i = 0; i < rowTotal; ++i) {
                if (1 == (notes[0][i] & 1) || 1 == (notes[1][i] & 1) || 1 == (notes[2][i] & 1) || 1 == (notes[3][i] & 1)) {
                    ++rowCount;
                }
                if (easyChords || mergeChords) {
                    if (1 == (notes[3][i] & 1)) {
                        if (1 == (notes[0][i] & 1)) {
                            notes[0][i] |= 0x100;
                        }
                        else if (1 == (notes[1][i] & 1)) {
                            notes[1][i] |= 0x100;
                        }
                        else if (1 == (notes[2][i] & 1)) {
                            notes[2][i] |= 0x100;
                        }
                    }
                    if (4 == (notes[0][i] & 4) && 4 == (notes[1][i] & 4)) {
                        notes[1][i] |= 0x100;
                    }
                    if (4 == (notes[0][i] & 4) && 4 == (notes[2][i] & 4)) {
                        notes[0][i] |= 0x100;
                    }
                    if (4 == (notes[1][i] & 4) && 4 == (notes[2][i] & 4)) {
                        notes[2][i] |= 0x100;
                    }
                    if (1 == (notes[0][i] & 1) && 1 == (notes[1][i] & 1)) {
                        notes[1][i] |= 0x100;
                    }
                    if (1 == (notes[0][i] & 1) && 1 == (notes[2][i] & 1)) {
                        notes[0][i] |= 0x100;
                    }
                    if (1 == (notes[1][i] & 1) && 1 == (notes[2][i] & 1)) {
                        notes[2][i] |= 0x100;
                    }
                }
            }
        }
        catch (Exception ex) {}
        finally {
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException ex) {}
            }
            if (buffer != null) {
                try {
                    buffer.close();
                }
                catch (IOException ex) {}
            }
            if (noteStream != null) {
                try {
                    noteStream.close();
                }
                catch (IOException ex) {}
            }
            if (headerStream != null) {
                try {
                    headerStream.close();
                }
                catch (IOException ex) {}
            }
        }
        buildTimeline();
    }
    
    /**
     * Draws the three lane receptors on the shared receptorY line instead of each lane's own y.
     */
    public static void paintLanes(final Graphics graphics) {
        receptors[0].paint(graphics, laneX[0], receptorY);
        receptors[1].paint(graphics, laneX[1], receptorY);
        receptors[2].paint(graphics, laneX[2], receptorY);
    }
    
    /**
     * Reads a byte of columns and a byte of entries per column, then one int size per entry plus a
     * leading one. headerSize becomes those 2 + 4 * count bytes, and chartOffset the sizes of
     * every entry before target = 1 + part * 3 + difficulty. For part 1 and difficulty 2, target
     * is 6 and chartOffset sums sizes 0 to 5.
     */
    private static boolean readLevelHeader(final byte part, final byte difficulty, final DataInputStream stream) {
        try {
            final byte columns = stream.readByte();
            final int count = stream.readByte() * columns + 1;
            headerSize = 2 + (count << 2);
            chartOffset = 0;
            final int target = 1 + part * 3 + difficulty;
            for (int i = 0; i < count; ++i) {
                final int size = stream.readInt();
                if (i == target) {
                    return true;
                }
                chartOffset += size;
            }
            return true;
        }
        catch (Exception ex) {
            return true;
        }
    }
    
    /**
     * Computes screen geometry and the perspective tables for the 96 visible slots. Must run after
     * prepare, because it uses the character page and the row tables that prepare allocates.
     */
    public static void layout() {
        final int width = Display.screenWidth;
        final int top = Display.top;
        final int middle;
        originX = middle = width >> 1;
        originY = top;
        // Nothing else sets the stage geometry, so it follows the screen size: offsets from the
        // origin, the bottom centre of the play area (Display.top must be that bottom edge).
        final int height = Display.screenHeight;
        // On a 240 by 320 screen, trackTop is -192, the track edges are 24 pixels either side at
        // the top and 84 at the bottom, and the side receptors sit 74 pixels out and 32 up.
        trackTop = -(height * 60 / 100);
        trackTopLeft = -(width / 10);
        trackTopRight = width / 10;
        trackBottomLeft = -(width * 35 / 100);
        trackBottomRight = width * 35 / 100;
        farHalfWidth = width * 12 / 100;
        nearHalfWidth = width * 38 / 100;
        lane0X = -(width * 31 / 100);
        lane2X = width * 31 / 100;
        lane0Y = lane1Y = lane2Y = -(height / 10);
        characterY = trackTop;
        // receptorY is the receptor line in screen coordinates, used by paintLanes.
        receptorY = lane1Y + top;
        // Hud's multiplier icon (left/top margins) and star power icon (right/bottom).
        marginLeft = width * 40 / 100;
        marginRight = -marginLeft;
        marginTop = marginBottom = -(height * 30 / 100);
        comboLabel.rewind();
        comboLabelX = middle;
        comboLabelY = top;
        comboLabel.rewind();
        comboDigitsX = middle;
        comboDigitsY = top;
        // trackHeight is trackBottom - trackTop, and the horizon sits that far above originY. With
        // trackBottom at 0 on a 320-high screen, trackHeight is 192.
        trackHeight = trackBottom - trackTop;
        final int horizon = originY - (trackBottom - trackTop);
        laneSpreadTop = trackTopRight - trackTopLeft;
        laneSpreadBottom = trackBottomRight - trackBottomLeft;
        centerX = middle;
        horizonY = horizon;
        // A probe of the character sprite measures its bounds. The scenery shifts down by however
        // far Constants.bounds[5] lies below the character's y, never by a negative amount.
        final Constants probe = new Constants(characterPage, characterLayer);
        probe.play(0, true);
        probe.updateBounds();
        backgroundOffset = Math.max(0, Constants.bounds[5] - (characterY + originY));
        final int[] depthCurve = new int[96];
        // scale is trackHeight / 95 (6225920 is 95 in 16.16) and 13107200 is 200, so the curve is
        // (i / 95) * (200 / (295 - i)). It is 0 at slot 0, about 0.40 at slot 47 and exactly 1.0
        // at slot 95, rising faster toward the player.
        final int scale = Animation.fixedDiv(trackHeight << 16, 6225920);
        for (int i = 0; i < 96; ++i) {
            depthCurve[i] = Animation.fixedDiv(Animation.fixedMul(Animation.fixedMul(scale, i << 16), Animation.fixedDiv(13107200, 295 - i << 16)), trackHeight << 16);
        }
        rowSpreadStep = new int[96];
        rowSpread = new int[96];
        rowWidth = new int[96];
        // On a 240-wide screen, spreadRange is (168 - 48) / 2 = 60 pixels and widthRange is 2 *
        // (91 - 28 + 1) = 128. The track width therefore grows from 56 at the horizon to 184 at
        // slot 95.
        final int depthRange = trackHeight << 16;
        final int spreadRange = laneSpreadBottom - laneSpreadTop >> 1 << 16;
        final int widthRange = 2 * (nearHalfWidth - farHalfWidth + 1) << 16;
        final int baseWidth = farHalfWidth << 1;
        for (int i = 0; i < 96; ++i) {
            rowDepth[i] = Animation.fixedMul(depthRange, depthCurve[i]);
            // The step from the previous slot is what paint scales by rowPhase; slot 0 has no
            // step.
            rowDepthStep[i] = (i == 0) ? 0 : (rowDepth[i] - rowDepth[i - 1]);
            rowSpread[i] = Animation.fixedMul(spreadRange, depthCurve[i]);
            rowSpreadStep[i] = (i == 0) ? 0 : (rowSpread[i] - rowSpread[i - 1]);
            rowWidth[i] = Animation.fixedMul(widthRange, depthCurve[i]);
            rowWidth[i] += baseWidth << 16;
        }
        laneX[0] = lane0X + originX;
        laneY[0] = lane0Y + originY;
        laneX[1] = lane1X + originX;
        laneY[1] = lane1Y + originY;
        laneX[2] = lane2X + originX;
        laneY[2] = lane2Y + originY;
        // The star lane has no receptor position of its own; it reuses lane 1's.
        laneX[3] = laneX[1];
        laneY[3] = laneY[1];
        final int receptorLine = laneY[1];
        int last;
        // Finds the last slot whose y is still above the receptor line, and visibleOffset = 96 -
        // last shifts the row mapping. The current row then draws one slot above that slot, and
        // the slots below the line show rows already passed.
        for (last = 95; (rowDepth[last] >> 16) + horizon >= receptorLine && last > 0; --last) {}
        visibleOffset = 96 - last;
        // The touch boxes are 60 by 50 pixels, centred on each receptor and sharing lane 0's y.
        touchTop = laneY[0] - 30;
        touchBottom = laneY[0] + 30;
        touchLeftMin = laneX[0] - 25;
        touchLeftMax = laneX[0] + 25;
        touchMiddleMin = laneX[1] - 25;
        touchMiddleMax = laneX[1] + 25;
        touchRightMin = laneX[2] - 25;
        touchRightMax = laneX[2] + 25;
        statusY = Display.top + 5;
        Hud.relayout();
        // Any level overlay is anchored at the bottom centre of the screen.
        if (LevelScreen.overlay != null) {
            LevelScreen.overlay.setPosition(Display.centerX, Display.screenHeight);
        }
    }
}
