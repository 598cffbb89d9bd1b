/*
 * Runs one song level as a small state machine over the numbered states 100 to 111, all held in
 * static fields shared by its methods. setup loads or reuses the stage data, taking a network,
 * cache or palette path, and then builds the stage, HUD, texts, star animation and overlay.
 * enterState runs the one-time actions of a state. nextState is called with the elapsed time and
 * returns the next state, or 0 when nothing changes. paint draws the current state. State 110
 * records the result, awards flags through checkFlag and picks an unlock slot; states 106, 108 and
 * 109 then show these, and state 103 decides between offering the next entry and returning to
 * state 47.
 */
import javax.microedition.lcdui.Graphics;

// Class LevelScreen
// Contains "state" 100-111 (11 states)

public final class LevelScreen
{
    /**
     * Built in setup from page layer 16, advanced only while the result timer of state 110 runs,
     * and drawn in paint for state 110.
     */
    public static Constants  overlay;
	
	/**
	 * Only the first hintCount elements are used; state 100 picks one at random for the loading
	 * text.
	 */
	public static String[]   hints;
	/**
	 * Filled by setup: the two entry names, the info line shown between them in state 104, and the
	 * countdown format whose "%0" state 111 replaces.
	 */
	private static String    entryTitle, entrySubtitle, infoText, hintFormat;
	
	/**
	 * Created in setup and painted once per grade point in state 110. Its size is copied from the
	 * shared Constants.bounds right after updateBounds.
	 */
	private static Constants starAnim;
	private static int       starWidth, starHeight;
	
    /**
     * Row index into ScrollListScreen.itemExtras and itemMarks when state 103 prepares the next
     * entry.
     */
    public static int        currentEntryId = -1;
    
    /**
     * Stays null until state 100 has been entered, so states 104 and 111 depend on that order for
     * wrapping and drawing text.
     */
    public static BitmapFont fontHint;
    
	/**
	 * result becomes 0 when state 101 ends a song normally, and state 110 resets it to -1 once
	 * recorded. selectedRow and selectedColumn index the play counts and best scores, and some
	 * flag checks read them.
	 */
	public static byte result = -1, selectedRow = -1, selectedColumn = -1;
    /**
     * hintCount bounds the random pick from hints. state is the last state passed to enterState;
     * setup sets it to 100 directly.
     */
    public static int  hintCount, state = 0;
	/**
	 * When true, entering 104, 105 or 110 keeps the running timer, and nextState in states 101,
	 * 104, 105, 110 and 111 returns 29. enterState clears it after every entry.
	 */
	public static boolean isTransitioning;
	
	/**
	 * flagsUnlockedCount is the number of flags awarded by the last result; newFlagsCount is how
	 * many of them are still to be shown in state 106.
	 */
	private static int flagsUnlockedCount = 0, newFlagsCount = 0;
	/**
	 * One bit per awarded flag not yet shown; state 106 clears the lowest set bit each time it is
	 * entered.
	 */
	private static int newFlagsMask;
	/**
	 * Counts down in states 104, 110 and 111 and up in state 105, in the units of the delta passed
	 * to nextState.
	 */
	public static int  timer = 0;
	
	/**
	 * State 111 starts at this value minus one, so 3000 gives a countdown showing 3, 2 and 1.
	 */
	private static int  defaultTimer = 3000;
	
    /**
     * In the premium path of setup, a locked entry skips the download and only looks up its
     * palette index. State 103 recomputes it for the next entry.
     */
    public static boolean isEntryLocked = false;
    
    /**
     * Marks an entry whose data should come from ResourceCache; every failure path removes that
     * entry from the cache when caching is enabled.
     */
    public static boolean isInterrupted = false;
    
    /**
     * Id returned by EntryStore.getUnlockedId for the played entry. Above 0, state 110 enables
     * that entry and state 103 offers it to the player.
     */
    private static int actionFlags = 0;
    /**
     * Index of the unlock bit claimed by the last result. It offsets the reward ids shown in
     * states 108 and 109 and is cleared by resetSelection.
     */
    private static int unlockSlot = 0;
    
    /**
     * lastMode feeds flag 3, and currentTier selects which entry range flags 5 to 7 and 15 to 17
     * inspect.
     */
    public static int lastMode = 0, modeOption = 0, modeVariant = 0, currentTier = 0;
    public static int skin = 0, primaryVariant = 0, secondaryVariant = 0;
    
    /**
     * The entry being played. Its stageId keys the loaded data and cache, its names feed the
     * texts, and state 110 updates its best results.
     */
    public static LevelProgress currentEntry;
    
    /**
     * -1, or the last position in Palettes.indexList whose value equals the stage id; the lookup
     * loops do not stop at the first match.
     */
    public static int entryIndex = 0;
	/**
	 * Stage id whose data setup last finished preparing. Every failure sets it to -1, so the next
	 * setup cannot reuse partial data.
	 */
	public static int loadedEntryId;
	
	public static int playVolume = 60;
	
    /**
     * Enters state 100 and makes the stage data available before building the level. In premium
     * mode it reuses chunks already held for this stage. Otherwise it takes the cache path for an
     * interrupted entry, the palette lookup for a locked one, or downloads the chunks. Any failure
     * clears the chunks, dispatches state 59 and returns early. Outside premium mode it only looks
     * up the palette index and initialises the chunks.
     */
    public static void setup()
    {
        state = 100;
		
        CharSearch.sleep(500L);
		
		if(Display.premium)
		{
			entryIndex = -1;
			
			// A different stage invalidates the held chunks, so the reuse test below fails and a
			// fresh load follows.
			if(currentEntry.stageId != loadedEntryId)
				NetworkClient.chunks = null;
				
       		// Reuse needs the same stage, a chunk array and a non-null chunk 1.
       		boolean chunksLoaded = currentEntry.stageId == loadedEntryId && NetworkClient.chunks != null && NetworkClient.chunks[1] != null;
			
			if(!chunksLoaded)
			{
				// An interrupted entry never downloads. A cache miss aborts to state 59, and a
				// cache hit falls through to stage setup below.
				if(isInterrupted)
				{
					LoadingScreen.setContent(Loader.getString(570360359), null, null);
					
					if(!ResourceCache.contains(currentEntry.stageId))
					{
						ResourceCache.ready = true;
						
						NetworkClient.chunks = null;
						
						if(ResourceCache.cacheEnabled && isInterrupted)
						{
							ResourceCache.remove(currentEntry.stageId);
							ResourceCache.flush();
						}
						
						// Marks nothing as loaded, so the next setup takes a load path again.
						loadedEntryId = -1;
						
						GameFlow.dispatchState(59);
						
						return;
					}
				}
				else if(isEntryLocked && !GameFlow.paused)
				{
					// A locked entry outside pause loads nothing here; only its palette index is
					// looked up, with -1 when the stage id is absent.
					LoadingScreen.setContent(Loader.getString(570360359), null, null);
					
					entryIndex = -1;
        			
					for(int i = 0; i < Palettes.indexList.length; i++)
						if(Palettes.indexList[i] == currentEntry.stageId)
							entryIndex = i;
				}
				else
				{
					String statusText;
					
					// The status line under the loading title depends only on whether the game
					// flow is paused.
					if(GameFlow.paused)
					    statusText = Loader.getString(570360216);
					else
					    statusText = Loader.getString(570360232);
        			
    				LoadingScreen.setContent(Loader.getString(570360354), null, statusText);
        			
        			// Chunks are initialised, the chunk index is set back to 0 and the network job
        			// is set before the first downloadChunk call.
        			NetworkClient.initChunks();
        			
        			boolean done = false;
        			
        			NetworkClient.chunkIndex = 0;
        			
        			GameFlow.networkJob = 81;
        			
        			// Pulls chunks one at a time until downloadChunk reports completion. Any
        			// status other than 4 after a call aborts everything: the chunks and the
        			// loaded id are cleared, cache entries of an interrupted entry are deleted,
        			// and the method returns before any stage setup.
        			while(!done)
        			{
        				done = NetworkClient.downloadChunk();
        				
        				if(NetworkClient.status != 4)
        				{
        					NetworkClient.chunks = null;
        					
        					if(ResourceCache.cacheEnabled && isInterrupted)
        					{
        						ResourceCache.remove(currentEntry.stageId);
        						ResourceCache.flush();
        					}
        					
        					loadedEntryId = -1;
        					
        					GameFlow.dispatchState(59);
        					
        					return;
        				}
        			}
        			
        			// Chunks 0 and 1 are stored under the stage id, which lets a later interrupted
        			// setup find them through ResourceCache.contains.
        			ResourceCache.put(currentEntry.stageId, NetworkClient.chunks[0], NetworkClient.chunks[1]);
        		}
			}
        }
        else
        {
        	// Without premium no download happens: only the palette index is found and the chunks
        	// are initialised.
        	entryIndex = -1;
        	
			for(int i = 0; i < Palettes.indexList.length; i++)
        		if(Palettes.indexList[i] == currentEntry.stageId)
        			entryIndex = i;
        	
        	NetworkClient.initChunks();
        }
        
        // Reached only when no failure return was taken; stage and HUD preparation come before the
        // texts and animations below.
        Stage.prepare();
        Hud.init();
        
        entryTitle   = currentEntry.names[0];
        entrySubtitle= currentEntry.names[1];
        infoText      = Loader.getString(570360303);
        hintFormat    = Loader.getString(570360269);
		
        // Recorded only after a successful load, which is what the reuse test at the top relies
        // on.
        loadedEntryId = currentEntry.stageId;
		
		starAnim = new Constants(3, 0);
        starAnim.setAnimation(15);
		starAnim.updateBounds();
		        
        // Reads the star size from the shared bounds straight after updateBounds. Another load in
        // between would overwrite these values.
        starWidth  = Constants.bounds[4];
        starHeight = Constants.bounds[5];
        
        // The page layer is loaded before the overlay is created from the same layer 16.
        MapData.loadPageLayer(16, 0);
        
        overlay = new Constants(16, 0);
        
        overlay.play(1, true);
        
        // The overlay is centred on the screen once here, and is not moved again in the code
        // shown.
        overlay.setPosition(Display.centerX, Display.centerY);
    }
    
    public static void mainLoop()
    {
        // Hands control to the display loop, which drives the enterState, nextState and paint
        // calls.
        Display.runLoop();
    }
    
    /**
     * The developer edition's forced end of a song, failed (102) or complete (103): Stage ends it
     * on the next frame, as a song that fails or ends by itself. Outside a song it does nothing.
     */
    public static void setState(int st)
    {
        if(GameFlow.currentState == 101 && Stage.state == 0)
            Stage.state = (byte)(st == 102 ? 2 : 1);
    }
    
    /**
     * Sets state first, then runs the entry actions of st. Numbers without a case only change the
     * state field. isTransitioning is cleared at the end whatever st was.
     */
    public static void enterState(int st)
    {
        state = st;
        switch(st)
        {
            case 100:
            {
                // Sound stops before the loading screen appears.
                SoundPlayer.stopAll();
                
                Input.setSoftKeyLabels(0);
                
                fontHint = GameFlow.fontMedium;
                
                Cursors.resetState();
                
                String title = currentEntry.names[0];
                
                // When there are hints, the loading screen shows the entry title, a blank line and
                // one random hint.
                if(hintCount > 0)
                {
                	// CharSearch.randomBelow gets hintCount - 1, so the index is expected to stay within
                	// 0..hintCount-1. Without hints no loading text is set.
                	String text = title + "\n\n" + hints[CharSearch.randomBelow(hintCount - 1)];
                	
                	LoadingScreen.start(Loader.getString(570360359), text);
                }
                
                // nextState in state 100 waits until Display.tasks[5] is null again before it
                // offers confirmation.
                Display.startTask(5);
                break;
            }

            case 101:
                Cursors.resetState();
                
                // The right soft key pauses the song, as in the countdown (111).
                Input.setSoftKeyLabels(8);
                break;

            case 102:
                SoundPlayer.stopAll();
                
                // Failure and completion screens each start a loading text in the medium font and
                // set soft keys 1, then play a sound only when not muted.
                LoadState.startLoad(Loader.getString(570360371), GameFlow.fontMedium);
                
                Input.setSoftKeyLabels(1);
                
                if(!Display.soundMuted)
                {
                	SoundPlayer.stopAll();
                
                	SoundPlayer.play(184549913);
                }
                break;

            case 103:
                LoadState.startLoad(Loader.getString(570360330), GameFlow.fontMedium);
                
                Input.setSoftKeyLabels(1);
                
                if(!Display.soundMuted)
                {
                	SoundPlayer.stopAll();
                
                	SoundPlayer.play(184549857);
                }
                break;

            // Intro card: shows title, info and subtitle for 2500 time units, unless a resumed
            // transition keeps the running timer.
            case 104:
            {
            	if(!isTransitioning)
                	timer = 2500;
            	
            	String text = entryTitle + '\n' + infoText + '\n' + entrySubtitle;
            	
            	// Wraps to screen width into three char arrays (characters, line starts and line
            	// lengths) that paint reads for state 104.
            	ScrollList.rows = fontHint.wrapText(text, Display.screenWidth);
            	
            	Cursors.resetState();
            	
            	Input.setSoftKeyLabels(0);
            	
            	// Lays out the stage before its scenery is painted behind the intro text.
            	Stage.layout();
            	
                break;
            }
            
            case 105:
            	
            	Input.setSoftKeyLabels(0);
            	
            	// The countup from 0 and Stage.elapsed restart only on a fresh entry; a resumed
            	// entry continues where it was.
            	if(!isTransitioning)
            	{
            		timer = 0; 
            	
            		Stage.elapsed = 0;
            	}
            	
            	Cursors.resetState();
            	
            	if(!Display.soundMuted)
                {
                	SoundPlayer.stopAll();
                
                	SoundPlayer.play(184549785);
                }
            	
            	break;
            
            case 108:
            {
            	Cursors.resetState();
                
                // unlockSlot offsets the icon and text ids, so the unlock slot chosen in state 110
                // picks which reward is shown. Example: slot 2 uses 33554792.
                int[] icons = {33554790 + unlockSlot};
                
                int[] texts = {570360155 + unlockSlot};
                
                // Opens a one-item menu; confirming in state 108 moves on to state 109, which
                // shows the second page of the same reward.
                SelectionMenu.open(Loader.getString(570360346), icons, texts);
                
                Input.setSoftKeyLabels(1);
                
                break;
            }
            
            case 109:
            {
            	Cursors.resetState();
            	
            	// Same slot offset as state 108 on a second pair of id bases. Example: slot 1 uses
            	// 33554796 and 570360162.
            	int[] icons = {33554795 + unlockSlot};
                
                int[] texts = {570360161 + unlockSlot};
                
            	SelectionMenu.open(Loader.getString(570360321), icons, texts);
            	
            	Input.setSoftKeyLabels(1);
            	
            	break;
            }
            
            case 106:
            	
            	if(Display.achievementsEnabled)
            	{
            		// pick the lowest pending flag and show it
            		int i;
            		
            		// Example: a mask of binary 1010 stops at i = 1 and leaves binary 1000. With
            		// an empty mask the loop runs to i = 31.
            		for(i = 0; i < 31 && (newFlagsMask & 1<<i) == 0; i++);
            		
            		newFlagsMask &= ~(1<<i);
            		
            		newFlagsCount--;
            		
            		// The last two arguments give progress: with 3 flags awarded, the first one
            		// shown passes 3 - 2 = 1 and 3. Both ids are offset by the flag index.
            		Persistence.loadResources(570360081 + i, 33554736 + i, new boolean[]{true}, flagsUnlockedCount-newFlagsCount, flagsUnlockedCount);
        			Persistence.openMenu(Loader.getString(570360080));
            		
            		Input.setSoftKeyLabels(1);
            	}
            	
            	break;
            
            // Results are recorded only when result is 0. Sound, music and timer run on every
            // entry.
            case 110:
            	
            	SoundPlayer.stopAll();
            	
            	if(result == 0)
            	{
            		SaveGame.totalPlays++;
                
            		// Play counts are kept per selected row and column. The best combo keeps the
            		// larger of the stored and the current value.
            		SaveGame.playCounts[selectedRow][selectedColumn]++;
            		
            		if(SaveGame.bestCombo < Stage.maxCombo)
            			SaveGame.bestCombo = Stage.maxCombo;
            	
            		currentEntry.updateBest(selectedRow, selectedColumn, Stage.score, Stage.grade);
            	
            		newFlagsCount = 0;
            		
            		if(Display.achievementsEnabled)
            		{
            			// Each of the 31 flags not yet earned is checked, and each pass is written
            			// to SaveGame.achievements at once. Flag 30 comes last, so flags earned
            			// earlier in this pass already count toward it.
            			for(byte b = 0; b < 31; b++)
            			{
            				if(checkFlag(b))
            				{
            					newFlagsMask |= 1<<b;
            				
            					newFlagsCount++;
            					
            					SaveGame.achievements |= 1<<b;
            				}
            			}
            		}
            		
            		// Fixes the total for the progress shown in state 106, while newFlagsCount
            		// counts down as flags are shown.
            		flagsUnlockedCount = newFlagsCount;
            	
            		// An unlocked follow-up entry is enabled now, and state 103 offers it later
            		// through actionFlags.
            		actionFlags = EntryStore.getUnlockedId(currentEntry.stageId);
                
            		if(actionFlags > 0)
            			EntryStore.findEntryById(actionFlags).enabled = true;
            		
            		// Only the first play of a locked entry claims an unlock slot.
            		if(currentEntry.isLocked && currentEntry.playCount == 1)
            		{
            			// first free slot among the four unlock bits
            			int i;
            			
            			// Finds the lowest clear bit among unlock bits 0 to 3. If all four are
            			// set, i ends at 4 and nothing changes, so unlockSlot keeps its earlier
            			// value.
            			for(i = 0; i < 4 && (SaveGame.unlockBits & (1<<i)) != 0; i++);
            			
                		if(i < 4)
                		{	
                			unlockSlot = i;
                			
                			// Sets both the slot bit and a second bit 8 higher. Example: slot 1
                			// sets bits 1 and 9.
                			SaveGame.unlockBits |= 1<<i;
                			
                			SaveGame.unlockBits |= 1<<(i + 8);
                		}
            		}
            		
            		// One save after all counters, best results, achievements and unlock bits have
            		// been updated.
            		SaveGame.save();
            		
            		// Counted once: a result screen resumed after a pause does not count it again.
            		result = -1;
            	}
            	
            	if(!Display.soundMuted)
                {
            		SoundPlayer.stopAll();
            		
                	SoundPlayer.play(184549921);
                }
            	
            	// The result screen lasts 4000 time units before moving on to flags or to state
            	// 103.
            	if(!isTransitioning)
            		timer = 4000;
            	
            	break;
            
            case 111:
            	
            	// paint shows timer/1000 + 1, so starting at 2999 shows 3 first.
            	timer = defaultTimer - 1; 
            	
            	Cursors.resetState();
            	
            	Input.setSoftKeyLabels(8); 
            	
            	break;
        }
        
        isTransitioning = false;
    }
    
    /**
     * Called with the elapsed time delta. Returns the state to switch to, or 0 when nothing is
     * chosen. The pause key is read once at the start and shared by every case that tests it.
     */
    public static int nextState(int delta)
    {
        int newState = 0;
        
        final int current = GameFlow.currentState;
        
        boolean pausePressed = Input.wasHeld(2097152);
        
        switch (current)
        {
        	case 100:
        		
        		// A touch while loading is queued as action 16, so it confirms like the key.
        		if(InputState.pressed)
        			Input.queueAction(16);
        		
        		// Once loading reaches 100 and task 5 has finished, the footer appears and confirm
        		// starts the intro. While the task still runs, the loading screen is reset.
        		if(LoadingScreen.progress >= 100)
                {
            		if(null == Display.tasks[5])
            		{
            			LoadingScreen.footer = Loader.getString(570360202);
            			
            			LoadingScreen.progress = 100;
            			
            			Input.setSoftKeyLabels(1);
            			
            			if(Input.wasHeld(16) || Input.wasHeld(4194304))
                		{
            				// Set here as well, and enterState(104) sets it again unless
            				// isTransitioning is true.
            				timer = 2500;
                			
                			newState = 104;
                        }
            		}
            		else LoadingScreen.reset();
                }
        		
        		// Network status 0 during loading takes the same failure cleanup as setup, and
        		// also sets the pending return state to 47.
        		if(NetworkClient.status == 0)
                {
        			NetworkClient.chunks = null;
        			
        			if(ResourceCache.cacheEnabled && isInterrupted)
        			{
        				ResourceCache.remove(currentEntry.stageId);
        				ResourceCache.flush();
        			}
                	
                	loadedEntryId = -1;
            		
                	GameFlow.dispatchState(59);
                	
                	GameFlow.pendingReturnState = 47;
                }
        		
        		break;
        		
        	case 101:
        		
        		if(pausePressed || isTransitioning)
        		{
        			SoundPlayer.stopAll();
        			
        			newState = 29;
        		}
        		else
        		{
        			// Stage.advance decides how the song continues, and its answer is returned
        			// unless the song-time limit below overrides it.
        			int next = Stage.advance(delta);
        			
        			// A song played to its end is result 0, the one state 110 saves.
        			if(next == 110)
        				result = 0;
                
        			Hud.tick(delta);
        			
        			// With feature 2, song time adds up across frames. Reaching songTimeLimit
        			// shows the limit message in state 33 in place of Stage's choice. State 105
        			// resets the count at song start.
        			if(Display.features[2])
        			{
        				DemoLimits.songCount += delta;
        				
        				if(DemoLimits.songCount >= DemoLimits.songTimeLimit)
        				{
        					DemoLimits.currentMessage = DemoLimits.limitMessage;
        				
        					newState = 33;
        				}
        				else
        					newState = next;
        			}
        			
        			else
        				newState = next;
        		}
        		
        		break;
        	
        	case 102:
        		
        		if(Input.wasHeld(16) || Input.wasHeld(4194304))
        		{
        			newState = 47;
        			
        			if(!Display.soundMuted)
        				SoundPlayer.stopAll();
        		}
        		
        		break;
        	
        	case 110:
        	// Intro and result share one countdown, leaving only once timer drops below 0.
        	// Example: 2500 with delta 50 reaches 0 after 50 frames and leaves on the 51st.
        	case 104:
        		
        		if(pausePressed || isTransitioning)
        		{
        			newState = 29;
        			
        			if(!Display.soundMuted)
                    	SoundPlayer.stopAll();
        			
        			break;
        		}
        		
        		timer -= delta;

                if(timer < 0)
                {
                	if(current == 104)
                		newState = 105;
                	else if(current == 110)
                	{
                		// After a result, pending flags are shown first in state 106; without any,
                		// the flow goes to state 103.
                		if(newFlagsCount > 0)
                			newState = 106;
                		else
                			newState = 103;
                		
                		if(!Display.soundMuted)
                        	SoundPlayer.stopAll();
                	}
                }
                else
                {
                	if(current == 110)
                		overlay.update(delta);
                }
                
                break;
            
            case 105:
            	
            	if(pausePressed || isTransitioning)
        		{	
            		newState = 29;
        			
        			break;
        		}
            	
            	// Counts up, and Hud.animate receives the elapsed time and returns true once the
            	// intro animation is finished.
            	timer += delta;
            	
            	if(Hud.animate(timer))
            	{
            		// The song starts; with feature 2 its time count restarts from 0.
            		newState = 101;
            		
            		if(!Display.soundMuted)
                    	SoundPlayer.stopAll();
            		
            		if(Display.features[2])
            			DemoLimits.songCount = 0;
            	}
            	
            	break;
            
            case 108:
            	
            	// Confirm steps from the first reward page to the second, then from state 109 to
            	// state 47.
            	if(Input.wasHeld(16) || Input.wasHeld(4194304))
            		newState = 109;
            	
            	break;
            
            case 109:
            	
            	if(Input.wasHeld(16) || Input.wasHeld(4194304))
            		newState = 47;
            	
            	break;
            
            case 106:
            	
            	if(Input.wasHeld(16) || Input.wasHeld(4194304))
               	{
               		// State 106 loops back into itself so that enterState shows the next
               		// pending flag, until none are left.
               		if(newFlagsCount > 0)
               			newState = 106;
               		else
               			newState = 103;
               	}
            	
            	if(InputState.pressed)
            	{
            		// A tap inside the flag icon, centred on Persistence.centerX/centerY, counts as
            		// confirm.
            		if(Cursors.containsPoint(InputState.pointerX, InputState.pointerY, Persistence.centerX - Persistence.frames[0].getWidth()/2, Persistence.centerY - Persistence.frames[0].getHeight()/2, Persistence.frames[0].getWidth(), Persistence.frames[0].getHeight()))
            			Input.queueAction(16);
            	}
            	
            	break;
            
            case 111:
            	
            	// Pause or a transition leaves for 29. Otherwise the countdown ends in state 101
            	// with isTransitioning true, which enterState(101) clears again.
            	if(pausePressed || isTransitioning)
            	{	
            		newState = 29;
            		
            		break;
            	}
            	
            	timer -= delta;

                if(timer < 0)
                {
                	isTransitioning = true;
                	
                	newState = 101;
                }
            	
            	break;
            
            case 103:
            	
            	// While not muted, sound is stopped on every frame spent in state 103.
            	if(!Display.soundMuted)
                	SoundPlayer.stopAll();
            	
            	if(Input.wasHeld(16) || Input.wasHeld(4194304))
            	{
            		// A pending unlock reward (unlockSlot above 0) is shown first, through states
            		// 108 and 109. Slot 0 also leaves unlockSlot at 0 and so skips that path.
            		if(unlockSlot > 0)
            			newState = 108;
            		else
            		{
            			if(actionFlags > 0)
            			{
            				// Premium: switches to the offered entry, clears the pause and intro
            				// flags, then derives the lock and interrupt flags from the list
            				// counters of its row.
            				if(Display.premium)
                	        {
            					currentEntry = EntryStore.findEntryById(actionFlags);
            			
                	        	GameFlow.paused = false;
                	        	GameFlow.introPlaying = false;
            			
                	        	isEntryLocked = false;
                	        	
                	        	isInterrupted = false;
            					
                	        	entryIndex = -1;
            					
                	        	// Reads the status counters by currentEntryId, which findEntryById
                	        	// has just set to the row of the entry picked from actionFlags.
                	        	if(ScrollListScreen.itemExtras[currentEntryId] > 0)
                	        		isEntryLocked = true;
                	        	else
                	        		isEntryLocked = false;
                	        		
                	        	// Without caching, isInterrupted stays false from the reset above.
                	        	if(ResourceCache.cacheEnabled)
            					{
                	        		if(ScrollListScreen.itemMarks[currentEntryId] > 0)
                	        			isInterrupted = true;
            						else
            							isInterrupted = false;
            					}
            					
            					// Since && binds tighter than ||, dialog 63 is chosen only for
            					// device profile 0 or 2 with a locked, not interrupted entry whose
            					// itemExtras is exactly 1. Every other case uses dialog 30.
            					if(Display.deviceProfile != 0 && Display.deviceProfile != 2 || !isEntryLocked || isInterrupted || ScrollListScreen.itemExtras[currentEntryId] != 1)
            					{
            						// A free entry shows its names followed by a prompt line. This
            						// branch and dialog 63 also push state 47, which the
            						// locked-or-interrupted branch does not.
            						if(!isEntryLocked && !isInterrupted)
        	                        {
        	                        	StringBuffer promptDeposit = new StringBuffer();
        	                        	
        	                        	promptDeposit.append(currentEntry.names[0]);
        	                        	
        	                        	promptDeposit.append("\n");
        	                        	
        	                        	promptDeposit.append(currentEntry.names[1]);
        	                        	
        	                        	promptDeposit.append("\n");
        	                        	
        	                        	promptDeposit.append(Loader.getString(570360377));
        	                        	
        				        		// Dialog text is a title and a body joined by "|". Each
        				        		// branch sets the same next state 100 and after-dialog
        				        		// state 47.
        				        		GameFlow.pendingArgs[0] = new StringBuffer().append(Loader.getString(570360389)).append("|").append(promptDeposit).toString();
        				        		
        				        		GameFlow.nextState = 100;
        				        		
        				        		GameFlow.afterDialogState = 47;
        				        		
        				        		newState = 30;
        				        		
        				        		GameFlow.pushState(47);
        				        	}
        	                        else
        	                        {
        	                        	StringBuffer promptArmor = new StringBuffer();
        	                        	
        	                        	promptArmor.append(Loader.getString(570360385));
        	                        	
        	                        	promptArmor.append("\n");
        	                        	
        	                        	promptArmor.append(currentEntry.names[0]);
        	                        	
        	                        	promptArmor.append("\n");
        	                        	
        	                        	promptArmor.append(currentEntry.names[1]);
        	                        	
        	                        	GameFlow.pendingArgs[0] = new StringBuffer().append(Loader.getString(570360389)).append("|").append(promptArmor.toString()).toString();
        	                        	
        	                        	GameFlow.nextState = 100;
        	                        	
        	                        	GameFlow.afterDialogState = 47;
        	                        	
        	                        	newState = 30;
        	                        }
            					}
            					else
            					{
            						StringBuffer promptBoost = new StringBuffer();
            						
            						promptBoost.append(currentEntry.names[0]);
            						promptBoost.append("\n");
            						promptBoost.append(currentEntry.names[1]);
            						promptBoost.append("\n");
            						promptBoost.append(Loader.getString(570360380));
            						
				            		GameFlow.pendingArgs[0] = new StringBuffer().append(Loader.getString(570360389)).append("|").append(promptBoost).toString();
				            		
				            		GameFlow.nextState = 100;
				            		
				            		GameFlow.afterDialogState = 47;
				            		
				            		newState = 63;
				            		
				            		GameFlow.pushState(47);
            					}
                	        }
            				else
            				{
            					// Without premium there are no lock checks; the prompt has the
            					// same layout as the locked branch.
            					currentEntry = EntryStore.findEntryById(actionFlags);
	                        		
	                        	StringBuffer promptPlay = new StringBuffer();
	                        		
	                        	promptPlay.append(Loader.getString(570360385));
	                        		
	                        	promptPlay.append("\n");
	                        		
	                        	promptPlay.append(currentEntry.names[0]);
	                        		
	                        	promptPlay.append("\n");
	                        		
	                        	promptPlay.append(currentEntry.names[1]);
	                        		
				            	GameFlow.pendingArgs[0] = new StringBuffer().append(Loader.getString(570360389)).append("|").append(promptPlay.toString()).toString();
				            		
				            	GameFlow.nextState = 100;
				            		
				            	GameFlow.afterDialogState = 47;
				            		
				            	newState = 30;
            				}
            			}
            			else
            				newState = 47;
            		}
            	}
            	
            	break;
        }
        
        return newState;
    }

    public static void paint(Graphics g)
    {
        // The screen is cleared with colour 0 first, so state 100 shows only that background here.
        ClipStack.fillScreen(g, 0);
        switch (GameFlow.currentState)
        {	
            case 100:
            	
                break;
            
            case 101:
            	
            	Stage.paint(g);
            	
            	Hud.render(g, true);
            	
            	break;
            
            case 104:
            	{
            		Stage.paintScenery(g);
            		
            		Stage.paintStatic(g);
            		
            		Stage.paintReceptors(g);
            		
            		char[] chars = ScrollList.rows[0];
            		
            		char[] starts = ScrollList.rows[1];
            		
            		char[] lengths = ScrollList.rows[2];
            	
            		// Centres the block vertically. Example: 3 lines of height 12 around centerY
            		// 160 start at 160 - 36/2 = 142.
            		int yPos = Display.centerY - fontHint.getLineHeight() * starts.length / 2;
            	
            		for(int i = 0; i < starts.length; i += 1)
            		{
            			// Each line is drawn top-centred, clipped to the full screen, using its
            			// start and length from the wrapped rows.
            			fontHint.drawCharsClipped(g, chars, starts[i], lengths[i], Display.centerX, yPos, 0, 0, Display.screenWidth, Display.screenHeight, Graphics.TOP | Graphics.HCENTER);
            			       			
            			yPos += fontHint.getLineHeight();
            		}
            	}
            	break;
            
            case 105:
            	
            	Stage.paintScenery(g);
            	
            	Hud.drawIcon(g);
            	
            	Stage.paintStatic(g);
            	
            	Stage.paintReceptors(g);
            	
            	Hud.render(g, false);
            	
            	Stage.paintLanes(g);
            	
            	break;
            
            case 110:
            	
            	Stage.paintScenery(g);
            	
            	Hud.drawIcon(g);
            	
            	Stage.paintStatic(g);
            	
            	Stage.paintReceptors(g);
            	
            	Stage.paintCombo(g);
            	
            	Hud.render(g, false);
            	
            	overlay.draw(g);
            	
            	// The message line sits one small-font line height above the centre, above the
            	// stars.
            	GameFlow.fontSmall.drawStringAligned(g, Hud.messages[6], Display.centerX, Display.centerY-GameFlow.fontSmall.getLineHeight(), Graphics.TOP | Graphics.HCENTER);
            	
            	if(starAnim != null)
            	{
            		// Centres a row of Stage.grade stars. Example: 3 stars 10 px wide starting
            		// from centerX 120 have their first centre at 120 - 15 + 5 = 110.
            		int startX = Display.centerX - (Stage.grade * starWidth >> 1) + (starWidth >> 1);
            		
            		for(int i = 0; i < Stage.grade; i++)
            		{
            			// Stars sit half a star height plus 2 below the centre.
            			starAnim.paint(g, startX, Display.centerY + (starHeight>>1) + 2);
            			
            			startX += starWidth;
            		}
            	}
            	
            	break;
            
            case 111:	
            
            	Stage.paint(g);
                
            	Hud.render(g, false);
            	
            	// Example: timer 1500 shows 1500/1000 + 1 = 2; values 0 to 999 show 1.
            	fontHint.drawStringAligned(g, ListUtil.replace(hintFormat, "%0", "" + ((timer/1000) + 1)), Display.centerX, Display.centerY - Hud.textGap, Graphics.HCENTER | Graphics.VCENTER);
            
            	break;
        }
    }
    
    // key sequence that has to be pressed in order
    private static final int[] cheatSequence =
    {
    	0x1000, 0x4000, 0x40000
    };
    
    /**
     * Index of the next key expected in cheatSequence.
     */
    private static int cheatProgress = 0;
    
    /**
     * Does nothing on frames without keys. A matching key advances, and a full sequence plays a
     * sound and starts over. A wrong key restarts, counting it as step 1 if it is the first key.
     * Example: 0x1000, 0x1000, 0x4000, 0x40000 gives progress 1, 1, 2 and then the sound.
     */
    public static final void handleCheatKeys()
    {
    	if(Input.lastKeys == 0)
    		return;
    	
        if(Input.wasHeld(cheatSequence[cheatProgress]))
        {
        	cheatProgress++;
        	
            if(cheatProgress >= cheatSequence.length)
            {
            	cheatProgress = 0;
            	
            	SoundPlayer.play(184549822);
            }
        }
        else
        	cheatProgress = (Input.wasHeld(cheatSequence[0])) ? 1 : 0;
    }
    
    /**
     * Returns true only when flags are enabled, the flag is not yet set in SaveGame.achievements
     * and its condition holds. Conditions read the selected row and column, Stage results and
     * EntryStore best scores and grades. Cases the switch does not list return false.
     */
    private static boolean checkFlag(byte flagId)
    {
		if(Display.achievementsEnabled)
		{
			if((SaveGame.achievements & (1<<flagId)) != 0)
				return false;
		
			boolean pass = false;
			
			switch(flagId)
        	{
				case 0: pass = selectedColumn == 0; break;
				case 1: pass = selectedColumn == 1; break;
				
				case 2: pass = selectedColumn == 2; break;
					
				case 3:
					// Flag 3 records the mode in SaveGame as a side effect and passes once both
					// modes have been recorded, possibly across several plays.
					if(lastMode == 0) SaveGame.paused = true;
					if(lastMode == 1) SaveGame.gameOver = true;
					
					if(SaveGame.paused && SaveGame.gameOver)
						pass = true;
					break;
    
				case 4:
					// Passes when one entry has a positive best score in each of columns 0, 1 and
					// 2, in any rows.
					for(int i = 0; i < EntryStore.entries.length; i++)
					{
						LevelProgress entry = EntryStore.entries[i];
						boolean tab0 = false, tab1 = false, tab2 = false;

						for(int j = 0; j < entry.bestScores.length; j++)
						{
							if(entry.bestScores[j][0] > 0) tab0 = true;
							if(entry.bestScores[j][1] > 0) tab1 = true;
							if(entry.bestScores[j][2] > 0) tab2 = true;
						}

						if(tab0 && tab1 && tab2)
						{
							pass = true;
							break;
						}
					}
					break;
					
				case 5:
				{
					// Flags 5 to 7 count entries with any positive best score, in the index ranges
					// 0 to 6, 7 to 10 and 11 to 14 for tiers 1 to 3, and pass when exactly 2 such
					// entries exist.
					if(currentTier == 1 && currentEntry.stageId <= 9999)
					{
						int completed = 0;
						int limit = Math.min(7, EntryStore.entries.length);
						
						for(int i = 0; i < limit; i++)
						{
							LevelProgress entry = EntryStore.entries[i];
							boolean hasAny = false;
							
							for(int j = 0; j < entry.bestScores.length; j++)
							{
								if(entry.bestScores[j][0] > 0 || entry.bestScores[j][1] > 0 || entry.bestScores[j][2] > 0)
								{
									hasAny = true;
									break;
								}
							}
							
							if(hasAny) completed++;
						}
						if(completed == 2) pass = true;
					}
					break;
				}
				
				case 6:
				{
					if(currentTier == 2 && currentEntry.stageId <= 9999)
					{
						int completed = 0;
						for(int i = 7; i < 11; i++)
						{
							LevelProgress entry = EntryStore.entries[i];
							boolean hasAny = false;
							
							for(int j = 0; j < entry.bestScores.length; j++)
							{
								if(entry.bestScores[j][0] > 0 || entry.bestScores[j][1] > 0 || entry.bestScores[j][2] > 0)
								{
									hasAny = true;
									break;
								}
							}
							
							if(hasAny) completed++;
						}
						if(completed == 2) pass = true;
					}
					break;
				}
				
				case 7:
				{
					if(currentTier == 3 && currentEntry.stageId <= 9999)
					{
						int completed = 0;
						
						for(int i = 11; i < 15; i++)
						{
							LevelProgress entry = EntryStore.entries[i];
							boolean hasAny = false;
							
							for(int j = 0; j < entry.bestScores.length; j++)
							{
								if(entry.bestScores[j][0] > 0 || entry.bestScores[j][1] > 0 || entry.bestScores[j][2] > 0)
								{
									hasAny = true;
									break;
								}
							}
							if(hasAny) completed++;
						}
						if(completed == 2) pass = true;
					}
					break;
				}
				
				// Combo thresholds 50, 100 and 200 are checked separately, so one song can pass
				// several of them at once.
				case 8: if(Stage.maxCombo >= 50)  { pass = true; } break;
				case 9: if(Stage.maxCombo >= 100) { pass = true; } break;
				case 10: if(Stage.maxCombo >= 200) { pass = true; } break;
				case 11: if(Stage.phraseStreak >= 3) { pass = true; } break;
				
				case 12:
				// Flags 12 to 14 pass when any entry has best grade 5 in rows 0 to 2 of column 0,
				// 1 or 2 respectively.
				for(int i = 0; i < EntryStore.entries.length; i++)
				{
					LevelProgress e = EntryStore.entries[i];
					if(e.bestGrades[0][0] == 5 || e.bestGrades[1][0] == 5 || e.bestGrades[2][0] == 5)
					{	pass = true; break; }
				}
				break;
				
				case 13:
				for(int i = 0; i < EntryStore.entries.length; i++)
				{
					LevelProgress e = EntryStore.entries[i];
					if(e.bestGrades[0][1] == 5 || e.bestGrades[1][1] == 5 || e.bestGrades[2][1] == 5)
					{ pass = true; break; }
				}
				break;
				
				case 14:
				for(int i = 0; i < EntryStore.entries.length; i++)
				{
					LevelProgress e = EntryStore.entries[i];
					if(e.bestGrades[0][2] == 5 || e.bestGrades[1][2] == 5 || e.bestGrades[2][2] == 5)
					{ pass = true; break; }
				}
				break;
				
				case 15:
				{	
					// Flags 15 to 17 need every entry of their tier range to have a positive total
					// best score: 7, 4 and 4 entries.
					if(currentTier == 1 && currentEntry.stageId <= 9999)
					{	
						int completed = 0;
						
						for(int i = 0; i < 7; i++)
							if(EntryStore.entries[i].totalBestScore() > 0) completed++;
						
						if(completed == 7) pass = true;
					}
					break;
				}
				
				case 16:
				{
					if(currentTier == 2 && currentEntry.stageId <= 9999)
					{	
						int completed = 0;
						
						for(int i = 7; i < 11; i++)
							if(EntryStore.entries[i].totalBestScore() > 0) completed++;
						
						if(completed == 4) pass = true;
					}
					break;
				}
				
				case 17:
				{
					if(currentTier == 3 && currentEntry.stageId <= 9999)
					{	
						int completed = 0;
						
						for(int i = 11; i < 15; i++)
							if(EntryStore.entries[i].totalBestScore() > 0) completed++;
						
						if(completed == 4) pass = true;
					}
					break;
				}
				
				case 18:
				{
					// Flag 18 needs one entry with grade 5 in all three columns; flag 19 counts
					// such entries and passes at exactly 4.
					for(int i = 0; i < EntryStore.entries.length; i++)
					{
						LevelProgress entry = EntryStore.entries[i];
						boolean tab0 = false, tab1 = false, tab2 = false;
						
						for(int j = 0; j < entry.bestGrades.length; j++)
						{
							if(entry.bestGrades[j][0] == 5) tab0 = true;
							if(entry.bestGrades[j][1] == 5) tab1 = true;
							if(entry.bestGrades[j][2] == 5) tab2 = true;
						}
	
						if(tab0 && tab1 && tab2)
						{
							pass = true;
							break;
						}
					}
				}
				break;
				
				case 19:
				{
					int completed = 0;
					
					for(int i = 0; i < EntryStore.entries.length; i++)
					{
						LevelProgress entry = EntryStore.entries[i];
						boolean tab0 = false, tab1 = false, tab2 = false;
	
						for(int j = 0; j < entry.bestGrades.length; j++)
						{
							if(entry.bestGrades[j][0] == 5) tab0 = true;
							if(entry.bestGrades[j][1] == 5) tab1 = true;
							if(entry.bestGrades[j][2] == 5) tab2 = true;
						}
	
						if(tab0 && tab1 && tab2)
							completed++;
					}
					if(completed == 4) pass = true;
				}
				break;
				
				case 20:
					// Flags 20 to 25 look only at row 2. The first of each pair passes on one
					// entry with grade 5 in its column, and the second on exactly 4 such entries.
					for(int i = 0; i < EntryStore.entries.length; i++)
					{
						LevelProgress e = EntryStore.entries[i];
						if(e.bestGrades[2][0] == 5) { pass = true; break; }
					}
				break;
				
				case 21:
				{
					int completed = 0;
					for(int i = 0; i < EntryStore.entries.length; i++)
					{
						LevelProgress e = EntryStore.entries[i];
						if(e.bestGrades[2][0] == 5) completed++;
					}
					if(completed == 4) pass = true;
				}
				break;
				
				case 22:
					for(int i = 0; i < EntryStore.entries.length; i++)
					{
						LevelProgress e = EntryStore.entries[i];
						if(e.bestGrades[2][1] == 5) { pass = true; break; }
					}
				break;
				
				case 23: 
				{
					int completed = 0; 
					for(int i = 0; i < EntryStore.entries.length; i++)
					{
						LevelProgress e = EntryStore.entries[i];
						if(e.bestGrades[2][1] == 5) completed++;
					}
					if(completed == 4) pass = true; 
				}
				break;
				
				case 24:
					for(int i = 0; i < EntryStore.entries.length; i++)
					{	
						LevelProgress e = EntryStore.entries[i]; 
						if(e.bestGrades[2][2] == 5)
						{ pass = true; break; }
					}
				break;
				
				case 25: 
				{	
					int completed = 0;
					
					for(int i = 0; i < EntryStore.entries.length; i++)
					{	
						LevelProgress e = EntryStore.entries[i]; 
						if(e.bestGrades[2][2]==5) completed++;
					}
					if(completed == 4) pass = true; 
				}
				break;
				
				// Flags 26 to 29 need accuracy 100 with no missed notes, on columns 0 to 2 or on
				// row 2.
				case 26: if(selectedColumn == 0 && Stage.accuracy == 100 && Stage.missedNotes == 0) pass = true; break;
				case 27: if(selectedColumn == 1 && Stage.accuracy == 100 && Stage.missedNotes == 0) pass = true; break;
				case 28: if(selectedColumn == 2 && Stage.accuracy == 100 && Stage.missedNotes == 0) pass = true; break;
				case 29: if(selectedRow == 2 && Stage.accuracy == 100 && Stage.missedNotes == 0) pass = true; break;
				
				case 30:
				{
					int setCount = 0;
					
					// Counts bits 0 to 29 only, so flag 30 passes once all 30 other flags are
					// held.
					for(int bit = 0; bit < 30; bit++)
						if((SaveGame.achievements & (1<<bit)) != 0) setCount++;
					
					if(setCount == 30) pass = true;
				}
				break;
        	}
			return pass;
		}
		
		return false;
	}
    
    public static final boolean isFlagSet(int bitIndex)
    {
        // Reads the persisted bit directly, whether or not flags are enabled.
        if((SaveGame.achievements & (1<<bitIndex)) != 0)
            return true;
        
        return false;
    }
    
    /**
     * Clears the pending flags, the unlock slot and the follow-up entry, so state 103 cannot
     * replay rewards or offers from an earlier result.
     */
    public static void resetSelection()
    {
    	newFlagsCount      = 0;
    	newFlagsMask       = 0;
    	unlockSlot = 0;
    	actionFlags      = 0;
    }
}
