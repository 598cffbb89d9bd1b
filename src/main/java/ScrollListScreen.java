/*
 * Shows a scrollable list of EntryStore entries in which the selected row expands into a strip of
 * three option icons, revealed by an animation after each move. show or refresh measure the
 * content frame and call setup, which fills per-entry premium states, loads icons and sets
 * topIndex so the selection is visible; update then handles keys and taps each frame, and paint
 * draws the rows. State is shared through static fields: paint records a tapped row in
 * pendingSelection and positions the option icons, and the next update consumes that row and
 * hit-tests those positions. Both update and paint return early until setup has run.
 */
import javax.microedition.lcdui.Graphics;

final class ScrollListScreen
{
	/**
	 * Loaded only in setup on premium devices with profile 0 or 2; paint draws it only for rows
	 * whose state is 2, and skips it while it is null.
	 */
	private static SpriteImage scrollBar;
	private static Constants scrollDownIcon;
	private static Constants scrollUpIcon;
	private static Constants cursorIcon;
	public static Constants ratioIcon;
	public static int gapWidth;
	public static Constants optionIcon1;
	public static Constants optionIcon2;
	public static Constants optionIcon3;
	private static Constants optionAltIcon1;
	private static Constants optionAltIcon2;
	private static Constants optionAltIcon3;
	private static Constants selectionIcon;
	public static int focusColumn;
	public static int selectedIndex;
	/**
	 * Currently revealed height of the selected row's expanded area, from 0 up to
	 * selectedRowHeight.
	 */
	private static int clipHeight;
	/**
	 * Milliseconds since the last move; it stops growing once it reaches 200.
	 */
	private static int scrollProgress;
	/**
	 * 0 once the expansion has finished, 1 after moving up, 2 after moving down; paint uses it to
	 * decide how the rows shift.
	 */
	private static int scrollDirection;
	/**
	 * The cursor icon's Constants.bounds[4] after updateBounds; paint adds 2 to it for the left
	 * indent of row text and uses it to centre the cursor icon on the label line.
	 */
	private static int rowHeight = 0;
	/**
	 * The selection icon's Constants.bounds[5]; it is the offset from a selected row's label line
	 * down to its option icons, and part of selectedRowHeight.
	 */
	public static int headerHeight = 0;
	private static int selectedRowHeight = 50;
	public static boolean initialized;
	private static int[][] itemData;
	/**
	 * Per-entry value of 0, 1 or 2 set in setup from cache and palette data; paint uses it to
	 * choose the option animations and to decide whether the cursor icon and scrollBar are drawn.
	 */
	private static int[] itemStates;
	public static int[] itemMarks;
	public static int[] itemExtras;
	private static BitmapFont font;
	private static String title;
	private static String hintText;
	private static String[] softLabels;
	private static int originX;
	private static int originY;
	private static int areaWidth;
	private static int areaHeight;
	private static int visibleCount;
	private static int topIndex;
	private static int itemTotal;
	/**
	 * -1 while no tap is waiting; paint sets it to a tapped row and the next update selects that
	 * row.
	 */
	private static int pendingSelection;

	/**
	 * Creates each icon only while its field is null, so repeated calls keep the existing
	 * instances. Three of them also call updateBounds and read Constants.bounds to derive
	 * rowHeight, gapWidth and headerHeight, which setup, countVisibleItems and paint depend on, so
	 * this must run before them.
	 */
	public static void initIcons()
	{
		if (cursorIcon == null)
		{
			cursorIcon = new Constants(3, 0);
			cursorIcon.setAnimation(12);
			cursorIcon.setPosition(0, 0);
			cursorIcon.updateBounds();
			rowHeight = Constants.bounds[4];
		}
		if (scrollUpIcon == null)
		{
			scrollUpIcon = new Constants(3, 0);
			scrollUpIcon.setAnimation(14);
			scrollUpIcon.setPosition(0, 0);
		}
		if (scrollDownIcon == null)
		{
			scrollDownIcon = new Constants(3, 0);
			scrollDownIcon.setAnimation(13);
			scrollDownIcon.setPosition(0, 0);
		}
		if (ratioIcon == null)
		{
			ratioIcon = new Constants(3, 0);
			ratioIcon.setAnimation(15);
			ratioIcon.setPosition(0, 0);
			ratioIcon.updateBounds();
			// Half the ratio icon's bounds[4] plus 2, so 20 gives 12; paint leaves this gap
			// between the grade text and the ratio icon.
			gapWidth = (Constants.bounds[4] >> 1) + 2;
		}
		if (optionIcon1 == null)
		{
			optionIcon1 = new Constants(3, 0);
			optionIcon1.setAnimation(30);
			optionIcon1.setPosition(0, 0);
		}
		if (optionIcon2 == null)
		{
			optionIcon2 = new Constants(3, 0);
			optionIcon2.setAnimation(31);
			optionIcon2.setPosition(0, 0);
		}
		if (optionIcon3 == null)
		{
			optionIcon3 = new Constants(3, 0);
			optionIcon3.setAnimation(32);
			optionIcon3.setPosition(0, 0);
		}
		if (optionAltIcon1 == null)
		{
			optionAltIcon1 = new Constants(3, 0);
			optionAltIcon1.setAnimation(33);
			optionAltIcon1.setPosition(0, 0);
		}
		if (optionAltIcon2 == null)
		{
			optionAltIcon2 = new Constants(3, 0);
			optionAltIcon2.setAnimation(34);
			optionAltIcon2.setPosition(0, 0);
		}
		if (optionAltIcon3 == null)
		{
			optionAltIcon3 = new Constants(3, 0);
			optionAltIcon3.setAnimation(35);
			optionAltIcon3.setPosition(0, 0);
		}
		if (selectionIcon == null)
		{
			selectionIcon = new Constants(3, 0);
			selectionIcon.setAnimation(36);
			selectionIcon.setPosition(0, 0);
			selectionIcon.updateBounds();
			headerHeight = Constants.bounds[5];
		}
	}

	/**
	 * Loads the list's screen layout, reads the content frame's visible box while the idle layer
	 * is selected, restores layer 0, then runs setup with no item data.
	 */
	public static void show(String title, BitmapFont font)
	{
		int[] bounds;
		bounds = new int[Navigator.indexCount];
		bounds[0] = 0;
		// Fallback area of full width less 10 and the lower four fifths less the soft keys; every
		// slot is then replaced by the frame box below.
		bounds[Navigator.indexY] = Display.screenHeight / 5;
		bounds[Navigator.indexWidth] = Display.screenWidth - 10;
		bounds[Navigator.indexHeight] = ((Display.screenHeight << 2) / 5 - Input.softKeyHeight);
		Navigator.loadScreen(50331913);
		Navigator.selectLayer(Navigator.idleSequence);
		FrameAnimation bbox;
		bbox = Navigator.getItemBounds(Navigator.contentFrame);
		bounds[0] = bbox.getX();
		bounds[Navigator.indexY] = bbox.getY();
		bounds[Navigator.indexWidth] = bbox.getVisibleWidth();
		bounds[Navigator.indexHeight] = bbox.getVisibleHeight();
		Navigator.selectLayer(0);
		setup(null, title, font, bounds[0], bounds[Navigator.indexY], bounds[Navigator.indexWidth], bounds[Navigator.indexHeight]);
	}

	private static void setup(int[][] itemData, String title, BitmapFont font, int originX, int originY, int areaWidth, int areaHeight)
	{
	Cursors.resetState();
	initialized = true;

	// Premium builds get per-entry arrays sized to EntryStore, reallocated on every setup. Without
	// the cache, itemStates and itemMarks stay 0 until the palette data below sets states.
	if (Display.premium)
	{
		itemStates = new int[EntryStore.entries.length];
		itemExtras = new int[EntryStore.entries.length];
		itemMarks = new int[EntryStore.entries.length];
			if (ResourceCache.cacheEnabled)
			{
				for (int i = 0; i < itemMarks.length; i++)
				{
				// Entries whose stage is not cached get 0; cached ones get 2 on device profiles 0
				// and 2, and 1 on any other profile.
				if (ResourceCache.indexOf(EntryStore.entries[i].stageId) == -1)
					{
							itemStates[i] = 0;
							itemMarks[i] = 0;
						continue;
					}
					if (Display.deviceProfile != 0 && Display.deviceProfile != 2)
					{
							itemStates[i] = 1;
							itemMarks[i] = 1;
					}
					else
					{
							itemStates[i] = 2;
							itemMarks[i] = 2;
					}
				}
			}

			// Palette resources add to the cache result: a matching entry keeps a nonzero state
			// from the cache, while its itemExtras slot takes the palette's value. Zero ids are
			// skipped.
			for (int i = 0; i < Palettes.resourceIdsA.length; i++)
			{
				if (Palettes.resourceIdsA[i] == 0) continue;

				for (int j = 0; j < itemExtras.length; j++)
				{
				if (EntryStore.entries[j].stageId != Palettes.indexList[i]) continue;

				// the resource type sits in the upper bits of the id
				if ((Palettes.resourceIdsA[i] & 0x1F000000) == 167772160)
				{
					// The masked type value tested here maps to 2, and every other nonzero id maps
					// to 1.
					if (itemStates[j] == 0)
							itemStates[j] = 2;
						itemExtras[j] = 2;
				}
				else
				{
					if (itemStates[j] == 0)
							itemStates[j] = 1;
						itemExtras[j] = 1;
					}
				}
			}
		}

	ScrollListScreen.itemData = itemData;
	ScrollListScreen.title = title;
		ScrollListScreen.font = font;
		ScrollListScreen.originX = originX;
		ScrollListScreen.originY = originY;
		ScrollListScreen.areaWidth = areaWidth;
		ScrollListScreen.areaHeight = areaHeight;
	initIcons();
	itemTotal = EntryStore.entries.length;
		// Expanded area height is headerHeight plus two lines plus 8, so 20 + 2 * 16 + 8 = 60.
		selectedRowHeight = headerHeight + (ScrollListScreen.font.getLineHeight() << 1) + 8;

		// A saved selection past the end, such as after the list has shrunk, restarts at the top.
		if (selectedIndex >= itemTotal)
		{
			topIndex = 0;
			selectedIndex = 0;
		}

		visibleCount = countVisibleItems(topIndex);
		visibleCount = Math.min(visibleCount, itemTotal);

		// scroll until the selection lies inside the visible window, the selection's row alone when
		// no row fits
		while (selectedIndex > topIndex + Math.max(visibleCount, 1) - 1 || selectedIndex < topIndex)
		{
			// Example: selection 7, top 0, 5 visible rows: the top moves one step at a time to 3,
			// where 3 + 5 - 1 = 7. The count is recomputed each step because named rows take more
			// space.
			if (selectedIndex > topIndex + Math.max(visibleCount, 1) - 1)
				topIndex++;
			else
				topIndex--;
			visibleCount = countVisibleItems(topIndex);
			visibleCount = Math.min(visibleCount, itemTotal);
		}

		// Starts at full height; update recomputes it from scrollProgress on every frame.
		clipHeight = selectedRowHeight;
	Cursors.prevButtonVisible = true;
	Cursors.nextButtonVisible = true;
	pendingSelection = -1;

	if (Display.premium && (Display.deviceProfile == 0 || Display.deviceProfile == 2))
		scrollBar = new SpriteImage(Loader.loadResource(33554929));
	hintText = Loader.getString(570360326);
	softLabels = (new String[]
	{
		Loader.getString(570360068),
		Loader.getString(570360069),
		Loader.getString(570360070)
	});
	}

	/**
	 * Runs once per frame with the elapsed time. At most one key is handled per frame: first the
	 * code that moves the selection up, then the one that moves it down, then the two that move
	 * the focus column.
	 */
	public static void update(int delta)
	{
		if (!initialized)
		{
			return;
		}

		Navigator.update(delta);

		// Moving up resets the reveal so the new row expands from 0; the window scrolls by one
		// only when the selection leaves its top.
		if (Input.wasHeld(256) && selectedIndex > 0)
		{
			selectedIndex--;
			if (selectedIndex < topIndex)
				topIndex--;
			visibleCount = countVisibleItems(topIndex);
			clipHeight = 0;
			scrollProgress = 0;
			scrollDirection = 1;
		if (!Display.soundMuted && GameFlow.soundReady)
			{
				SoundPlayer.stopAll();
				SoundPlayer.play(0);
			}	Cursors.resetMarquee();
		}
		else if (Input.wasHeld(128) && selectedIndex < itemTotal - 1)
		{
			selectedIndex++;
			// When the selection passes the bottom, the top advances by one and then by however
			// many rows the new window lost, so the selection stays the last visible row. Example:
			// top 0 with 4 rows and selection 4: top becomes 1, the window from 1 fits only 3, so
			// top becomes 2 and rows 2 to 4 show.
			if (selectedIndex >= topIndex + visibleCount)
			{
				topIndex++;
				int newVisible;

			newVisible = countVisibleItems(topIndex);
				topIndex += visibleCount - newVisible;
				visibleCount = newVisible;
			}
			clipHeight = 0;
			scrollProgress = 0;
			scrollDirection = 2;
		if (!Display.soundMuted && GameFlow.soundReady)
			{
				SoundPlayer.stopAll();
				SoundPlayer.play(0);
			}	Cursors.resetMarquee();
		}
		else if (Input.wasHeld(64))
		{
			// The focus column is clamped to 0..2, one value per option icon.
			focusColumn--;
			focusColumn = Math.max(0, focusColumn);		if (!Display.soundMuted && GameFlow.soundReady)
				{
					SoundPlayer.stopAll();
					SoundPlayer.play(0);
				}
			}
		else if (Input.wasHeld(32))
			{
				focusColumn++;
				focusColumn = Math.min(focusColumn, 2);		if (!Display.soundMuted && GameFlow.soundReady)
					{
						SoundPlayer.stopAll();
						SoundPlayer.play(0);
					}
				}

			// Soft key set 3 for an enabled selected entry and set 2 otherwise; the length check
			// keeps an empty list from being indexed.
			if (EntryStore.entries.length > 0 && EntryStore.entries[selectedIndex].enabled)
		{
			Input.setSoftKeyLabels(3);
		}
		else
		{
			Input.setSoftKeyLabels(2);
		}

	Cursors.upButtonVisible = true;
	Cursors.downButtonVisible = true;

	// The up and down buttons are hidden at the first and last entry.
	if (selectedIndex == 0)
				Cursors.upButtonVisible = false;
	if (selectedIndex == itemTotal - 1)
				Cursors.downButtonVisible = false;

		// Progress stops once it reaches 200, so it can overshoot by part of one delta.
		if (scrollProgress < 200)
		{
			scrollProgress += delta;
		}

		// Uses last frame's clipHeight, so the direction clears one frame after the row has fully
		// opened.
		if (clipHeight >= selectedRowHeight)
		{
			scrollDirection = 0;
		}

		int ratio;

		// expands the selected row over 200 ms in 10-bit fixed point
		ratio = Widget.normalizeRatio(scrollProgress, 0, 200);
		// Shifting by 10 on both sides keeps fractional precision through the interpolation; the
		// result is whole pixels of revealed height.
		clipHeight = (Animation.lerp(0, selectedRowHeight << 10, ratio) >> 10);

		// A row tapped during the last paint becomes the selection here; the reveal state is left
		// unchanged.
		if (pendingSelection >= 0)
		{
			selectedIndex = pendingSelection;		pendingSelection = -1;		if (!Display.soundMuted && GameFlow.soundReady)
				{
					SoundPlayer.stopAll();
					SoundPlayer.play(0);
				}	Cursors.resetMarquee();
			}

	// Each option icon's bounds are refreshed into Constants.bounds just before its hit test, from
	// the position set by the last paint. A tap on the focused icon queues action 16, and a tap on
	// another icon only moves the focus there; the sound plays in both cases.
	if (InputState.pressed)
		{
			optionIcon1.updateBounds();

		if (Cursors.containsPoint(InputState.pointerX, InputState.pointerY, Constants.bounds[0], Constants.bounds[1], Constants.bounds[4], Constants.bounds[5]))
			{
			if (focusColumn == 0)
					Input.queueAction(16);
				else
					focusColumn = 0;			if (!Display.soundMuted && GameFlow.soundReady)
					{
						SoundPlayer.stopAll();
						SoundPlayer.play(0);
					}
				}	optionIcon2.updateBounds();

		if (Cursors.containsPoint(InputState.pointerX, InputState.pointerY, Constants.bounds[0], Constants.bounds[1], Constants.bounds[4], Constants.bounds[5]))
			{
			if (focusColumn == 1)
					Input.queueAction(16);
				else
					focusColumn = 1;			if (!Display.soundMuted && GameFlow.soundReady)
					{
						SoundPlayer.stopAll();
						SoundPlayer.play(0);
					}
				}	optionIcon3.updateBounds();

		if (Cursors.containsPoint(InputState.pointerX, InputState.pointerY, Constants.bounds[0], Constants.bounds[1], Constants.bounds[4], Constants.bounds[5]))
			{
			if (focusColumn == 2)
					Input.queueAction(16);
				else
					focusColumn = 2;			if (!Display.soundMuted && GameFlow.soundReady)
					{
						SoundPlayer.stopAll();
						SoundPlayer.play(0);
					}
				}	}}

	/**
	 * Draws the background, frame and title, then visibleCount rows from topIndex, top to bottom,
	 * each starting where the previous one ended. Only the frame and title are drawn if the
	 * content frame has no bounds.
	 */
	public static void paint(Graphics graphics)
	{
		if (!initialized)
		{
			return;
		}

		int[] bounds;
		bounds = new int[Navigator.indexCount];
		int fontHeight = font.getLineHeight();


		ClipStack.resetClip(graphics);
		ClipStack.fillScreen(graphics, 0x17252E);
		Navigator.paint(graphics);
		ListMenu.drawTitle(graphics, title);

		if (!Navigator.readBounds(Navigator.contentFrame, bounds))
		{
			return;
		}

	int currentY;
	currentY = bounds[Navigator.indexY];
	int offsetX;
	offsetX = rowHeight + 2;
	int maxWidth;
	maxWidth = areaWidth;

	for (int row = topIndex; row < topIndex + visibleCount; row++)
		{
		LevelProgress entry;
		entry = EntryStore.entries[row];
		int drawY;
		drawY = currentY;

			// Moving down or settled: the selected label starts lower by the hidden part and
			// slides up while the next row drops by the revealed part, so rows below move by
			// selectedRowHeight in total. Example: height 60 with 15 revealed: label +45, next row
			// +15.
			if (scrollDirection == 2 || scrollDirection == 0)
			{
			if (selectedIndex == row)
				drawY += selectedRowHeight - clipHeight;
			if (selectedIndex + 1 == row)
				drawY += clipHeight;
			}

		if (entry.hasName)
		{
			String tag;
			tag = entry.names[3];
			// A tag equal to this literal is shown as ??? instead.
			if (tag.equals("\""))
				tag = "???";
				GameFlow.fontSmall.drawStringAligned(graphics, tag, Display.centerX, drawY, Graphics.TOP | Graphics.HCENTER);
				drawY += GameFlow.fontSmall.getLineHeight();
		}

		if (selectedIndex == row)
			{
			ListMenu.drawRule(graphics, originX + offsetX, drawY, maxWidth - offsetX, font);
			// The option icons are shared, so only the selected row sets them: animations 33 to 35
			// for state 0, and 30 to 32 otherwise.
			if (Display.premium)
			{
				if (itemStates[row] == 0)
				{
					optionIcon1.setAnimation(33);
					optionIcon2.setAnimation(34);
					optionIcon3.setAnimation(35);
			}
				else
			{
				optionIcon1.setAnimation(30);
				optionIcon2.setAnimation(31);
				optionIcon3.setAnimation(32);
			}
		}
		}

		// The cursor icon marks rows with a nonzero state; when feature 2 is set, only rows below
		// DemoLimits.songLimit get it.
		if (Display.premium && itemStates[row] != 0 && (!Display.features[2] || Display.features[2] && row < DemoLimits.songLimit))
		{
			cursorIcon.paint(graphics, originX, drawY + font.getLineHeight() / 2 - rowHeight / 2);

		if (itemStates[row] == 2 && scrollBar != null)
			scrollBar.draw(graphics, originX, drawY + font.getLineHeight() / 2);
		}

		if (entry.enabled)
		{
		// Only the selected label scrolls as a marquee; the others are clipped to the row width,
		// and the clip is restored afterwards.
		if (selectedIndex == row)
				Cursors.drawMarqueeText(graphics, entry.names[0], originX + offsetX, drawY, maxWidth - offsetX, font, Graphics.TOP | Graphics.LEFT);
			else
			{
				ClipStack.pushClip(graphics);
				graphics.setClip(originX + offsetX, drawY, maxWidth - offsetX, font.getLineHeight());
			font.drawStringAligned(graphics, entry.names[0], originX + offsetX, drawY, Graphics.TOP | Graphics.LEFT);
				ClipStack.popClip(graphics);
			}
		}
		else
		{
		// Disabled entries show hintText in place of a name.
		font.drawStringAligned(graphics, hintText, originX + offsetX, drawY, Graphics.TOP | Graphics.LEFT);
		}

		// Hit-tests the label line at its drawn position; the row is applied by the next update,
		// not here.
		if (InputState.pressed && (Cursors.containsPoint(InputState.pointerX, InputState.pointerY, originX, drawY, areaWidth, font.getLineHeight())))
			{
			pendingSelection = row;
			}
		drawY += font.getLineHeight();

			// expanded option row of the selected entry, clipped while it animates
			if (selectedIndex == row)
			{
				ClipStack.pushClip(graphics);
				// The clip height follows the reveal, so the icons and text below the label appear
				// from the top down.
				graphics.setClip(0, drawY, Display.screenWidth, clipHeight);
				int optionY;
				optionY = drawY + headerHeight;
				// Prev and next buttons flank three option icons placed at one third, the centre
				// and two thirds of the screen width; the selection icon is drawn first, under the
				// focused one.
				Cursors.prevButton.setPosition(Display.screenWidth / 5, optionY);
			if (focusColumn == 0)
				{
				selectionIcon.setPosition(Display.screenWidth / 3, optionY);
					selectionIcon.draw(graphics);
				}
				optionIcon1.setPosition(Display.screenWidth / 3, optionY);
				optionIcon1.draw(graphics);
			if (focusColumn == 1)
				{
				selectionIcon.setPosition(Display.centerX, optionY);
					selectionIcon.draw(graphics);
				}
				optionIcon2.setPosition(Display.centerX, optionY);
				optionIcon2.draw(graphics);
			if (focusColumn == 2)
				{
				selectionIcon.setPosition((Display.screenWidth << 1) / 3, optionY);
					selectionIcon.draw(graphics);
				}
				optionIcon3.setPosition((Display.screenWidth << 1) / 3, optionY);
				optionIcon3.draw(graphics);
				Cursors.nextButton.setPosition((Display.screenWidth << 2) / 5, optionY);
				int labelY;
				labelY = optionY + fontHeight;
				font.drawStringAligned(graphics, softLabels[focusColumn], originX + offsetX, labelY, Graphics.TOP | Graphics.LEFT);

			// Unless the last level mode is 1, shows the best score and grade for
			// LevelScreen.selectedRow and the focused column. The score is left-aligned 75 px past
			// the text indent, and the grade is right-aligned at the area's edge.
			if (LevelScreen.lastMode != 1)
				{
					String rankStr;
					rankStr = "\\" + EntryStore.entries[row].bestGrades[LevelScreen.selectedRow][focusColumn];
					int rankStrPos;
					rankStrPos = originX + areaWidth;		GameFlow.fontLarge.drawStringAligned(graphics, " " + EntryStore.entries[row].bestScores[LevelScreen.selectedRow][focusColumn], originX + offsetX + 50 + 25, labelY, Graphics.TOP | Graphics.LEFT);
					GameFlow.fontLarge.drawStringAligned(graphics, rankStr, rankStrPos, labelY, Graphics.TOP | Graphics.RIGHT);
					// Steps left by the grade's width plus gapWidth so the ratio icon sits just
					// before the grade, half a large-font line down.
					rankStrPos -= (GameFlow.fontLarge.stringWidth(rankStr) + gapWidth);
					ratioIcon.setPosition(rankStrPos, labelY + (GameFlow.fontLarge.getLineHeight() >> 1));
					ratioIcon.draw(graphics);
			}

				int lineY;
				// Dashed rule below the labels: 6 px dashes every 8 px, from the text indent to
				// the area's right edge.
				lineY = labelY + (fontHeight + 2);
				graphics.setColor(0, 106, 133);
				int x;
				x = originX + offsetX;

			while (x < originX + areaWidth)
				{
					graphics.fillRect(x, lineY, 6, 2);
					x += 8;
			}

				ClipStack.popClip(graphics);
			}
		// 8 px gap between rows, left out after the last visible one, matching the per-row cost in
		// countVisibleItems.
		if (row != topIndex + visibleCount - 1)
				drawY += 8;

		// Moving up: the selected label stays in place and the reveal grows below it, while the
		// next row is pushed by the rest, again selectedRowHeight in total.
		if (scrollDirection == 1)
		{
			if (selectedIndex == row)
				drawY += clipHeight;
			if (selectedIndex + 1 == row)
				drawY += selectedRowHeight - clipHeight;
		}

			currentY = drawY;
		}

		// The arrow buttons sit just above the list and at its bottom edge.
		Cursors.upButton.setPosition(Display.centerX, originY - 8);
		Cursors.downButton.setPosition(Display.centerX, originY + areaHeight);
	}

	// counts the rows from start that fit beside the expanded selected row
	private static int countVisibleItems(int start)
	{
		int available = areaHeight - selectedRowHeight - font.getLineHeight();
		int count = 0;

		available -= font.getLineHeight() + 8;

		while (available > 0 && start + count < EntryStore.entries.length)
		{
			LevelProgress entry = EntryStore.entries[start + count];

			available -= font.getLineHeight() + 8;

			if (entry.hasName)
				available -= GameFlow.fontSmall.getLineHeight();

			cursorIcon.updateBounds();

			if (available > -Constants.bounds[5])
				count++;			}

		return count;
	}

	/**
	 * Reruns the layout after Navigator.resetLayout, keeping the current item data, title and
	 * font. Selection and top row carry over, but setup rebuilds the per-entry arrays. Does
	 * nothing before setup has run.
	 */
	public static void refresh()
		{
			if (initialized)
			{
				int[] bounds;
				bounds = new int[Navigator.indexCount];
				bounds[0] = 0;
				bounds[Navigator.indexY] = Display.screenHeight / 5;
				bounds[Navigator.indexWidth] = Display.screenWidth - 10;
				bounds[Navigator.indexHeight] = ((Display.screenHeight << 2) / 5 - Input.softKeyHeight);
				Navigator.resetLayout();
				Navigator.selectLayer(Navigator.idleSequence);
				FrameAnimation bbox;
				bbox = Navigator.getItemBounds(Navigator.contentFrame);
				bounds[0] = bbox.getX();
				bounds[Navigator.indexY] = bbox.getY();
				bounds[Navigator.indexWidth] = bbox.getVisibleWidth();
				bounds[Navigator.indexHeight] = bbox.getVisibleHeight();
				Navigator.selectLayer(0);
				setup(itemData, title, font, bounds[0], bounds[Navigator.indexY], bounds[Navigator.indexWidth], bounds[Navigator.indexHeight]);
	}
}
}
