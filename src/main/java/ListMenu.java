/*
 * Shows a scrollable, wrapping list of strings with an optional wrapped description, a tiled title
 * bar and a selection bar, all held in static fields so one list is active at a time. open reads
 * the list area from the Navigator layout and passes it to init, which resets the selection and
 * creates the sprites on first use. update runs each tick: it re-lays out through refresh when the
 * GameFlow state changes, and once Navigator.state is 1 it turns key presses and vertical drags
 * into moveSelection calls. paint draws the list and turns a tap on a row into a selection, while
 * moveSelection keeps index and topIndex consistent.
 */
import javax.microedition.lcdui.Graphics;

public final class ListMenu {

	/**
	 * While false, update and paint return at once; init sets it and nothing in this class sets it
	 * back to false.
	 */
	public static boolean enabled;

	public static String[] items;

	private static String title;

	private static String text;

	private static BitmapFont font;

	private static int screenX;

	private static int screenY;

	private static int width;

	private static int height;

	/**
	 * Rows shown at once, capped at itemCount; when the two are equal the list fits, so drag
	 * scrolling and the extra rows above and below are turned off.
	 */
	private static int visibleItems;

	/**
	 * Item drawn in the first visible row; moveSelection moves it so the selection stays inside
	 * the window.
	 */
	private static int topIndex;

	/**
	 * Selected item, kept in 0..items.length-1 by the modulo in moveSelection, so stepping past
	 * either end wraps around.
	 */
	public static int index;

	private static int itemCount;

	private static boolean dragging;

	// set when a drag scrolled the list, so the following release does not select an item
	private static boolean dragScrolled;

	private static boolean initialized;

	/**
	 * GameFlow state recorded at open; update compares it with the current state to decide when to
	 * call refresh.
	 */
	private static int state;

	private static Constants selectionPointer;

	/**
	 * Result of font.wrapText: [0] holds the characters, [1] each line's start and [2] each line's
	 * length, so [1].length is the line count.
	 */
	public static char[][] lineIndexes;

	/**
	 * Optional line drawn just above the list: top-left on screens at most 128 px wide, otherwise
	 * centred half a line higher.
	 */
	public static String softRelease;

	/**
	 * Drag anchor taken from InputState.pointerY. It moves forward only when a drag actually
	 * scrolls, so slow movement keeps adding up until it is worth a step.
	 */
	private static int dragAnchorY = 0;

	/**
	 * Time of the last drag update rather than of the anchor, so the speed in update is measured
	 * over a single tick.
	 */
	private static long dragTimestamp;

	// -- UI Constants --
	// Gap between list items on a 320px-tall reference screen; scaled proportionally
	private static int rowGap = 4 * Display.screenHeight / 320;

	private static Constants titleLeftCap;

	public static Constants titleRightCap;

	private static Constants titleTile;

	private static Constants ruleLeftCap;

	private static Constants ruleTile;

	private static Constants ruleRightCap;

	private static int ruleTileWidth = 0;

	private static int titleTileWidth = 0;

	/**
	 * Counts 0..20 once per paint and then wraps; the rows tested against it are hidden while it
	 * is below 10.
	 */
	private static int highlightTimer = 0;

	// -- Methods --
	public static void open(String[] items, String title) {
		// Opens with no description text and a fixed screen layout id.
		open(items, title, null, 50331912);
	}

	public static void open(String[] listItems, String listTitle, String listText, int screenId) {
		// Full-screen defaults handed to readBounds, which fills them from the layout's content
		// frame.
		int[] bounds;
		(bounds = new int[Navigator.indexCount])[0] = 0;
		bounds[Navigator.indexY] = 0;
		bounds[Navigator.indexWidth] = Display.screenWidth;
		bounds[Navigator.indexHeight] = Display.screenHeight - bounds[Navigator.indexY];
		Navigator.loadScreen(screenId);
		Navigator.selectLayer(Navigator.idleSequence);
		Navigator.readBounds(Navigator.contentFrame, bounds);
		Navigator.selectLayer(0);
		state = GameFlow.currentState;
		init(listItems, listTitle, listText, bounds[0], bounds[Navigator.indexY], bounds[Navigator.indexWidth], bounds[Navigator.indexHeight]);
	}

	// stores the list and its area, wraps the description text and creates the sprites once
	private static void init(String[] listItems, String listTitle, String listText, int x, int y, int areaWidth, int areaHeight) {
		Cursors.resetState();
		enabled = true;
		initialized = true;
		items = listItems;
		title = listTitle;
		font = GameFlow.fontSmall;
		screenX = x;
		screenY = y;
		width = areaWidth;
		height = areaHeight;
		text = listText;
		if (listText != null) {
			lineIndexes = font.wrapText(listText, areaWidth);
		} else {
			lineIndexes = null;
		}

		itemCount = listItems.length;
		// Rows that fit in the area. For example, a height of 200 with a line height of 16 and a
		// gap of 4 gives 10 rows. This is then capped at the item count, so visibleItems ==
		// itemCount means the whole list fits.
		visibleItems = areaHeight / (font.getLineHeight() + rowGap);
		visibleItems = Math.min(visibleItems, itemCount);
		topIndex = 0;
		index = 0;
		dragging = false;
		// Sprites are created on the first open only and are reused by later lists and by refresh.
		if (selectionPointer == null) {
			selectionPointer = new Constants(3, 0);
			selectionPointer.setAnimation(7);
			selectionPointer.rewind();
			selectionPointer.setPosition(0, 0);
		}

		if (titleLeftCap == null) {
			titleLeftCap = new Constants(3, 0);
			titleLeftCap.setAnimation(22);
			titleLeftCap.setPosition(0, 0);
		}
		if (titleTile == null) {
			titleTile = new Constants(3, 0);
			titleTile.setAnimation(21);
			titleTile.setPosition(0, 0);
		}
		if (titleRightCap == null) {
			titleRightCap = new Constants(3, 0);
			titleRightCap.setAnimation(23);
			titleRightCap.setPosition(0, 0);
		}

		// The title tile width is measured only once. bounds[4] is read right after updateBounds() so
		// that it holds this tile's size.
		if (titleTileWidth == 0) {
			titleTile.updateBounds();
			titleTileWidth = Constants.bounds[4];
		}

		// selection bar pieces
		if (ruleLeftCap == null) {
			ruleLeftCap = new Constants(3, 0);
			ruleLeftCap.setAnimation(18);
			ruleLeftCap.setPosition(0, 0);
			ruleTile = new Constants(3, 0);
			ruleTile.setAnimation(17);
			ruleTile.setPosition(0, 0);
			ruleRightCap = new Constants(3, 0);
			ruleRightCap.setAnimation(19);
			ruleRightCap.setPosition(0, 0);
		}

		// Unlike the title tile, the rule tile width is measured again on every init.
		ruleTile.updateBounds();
		ruleTileWidth = Constants.bounds[4];
		// The up and down arrows are switched on only for lists of two or more items; otherwise
		// they stay as Cursors.resetState left them.
		if (listItems.length > 1) {
			Cursors.upButtonVisible = true;
			Cursors.downButtonVisible = true;
		}
	}

	// handle key and touch input
	public static void update(int delta) {
		if (!enabled) {
			return;
		}
		// initialized is true only until the end of the first update after init, so a state change
		// is not acted on in that tick; refresh calls init, which sets it again.
		if (GameFlow.currentState != state && !initialized) {
			refresh();
			state = GameFlow.currentState;
		}

		Navigator.update(delta);
		if (Navigator.state != 1) {
			return;
		}
		selectionPointer.update(delta);
		// Key steps wrap, so from index 0 moveSelection(index - 1) selects the last item and
		// scrolls the window to show it.
		if (Input.wasHeld(256)) {
			moveSelection(index - 1);
			if (!Display.soundMuted) {
				if (GameFlow.soundReady) {
					SoundPlayer.stopAll();
					SoundPlayer.play(0);
				}
			}
		} else if (Input.wasHeld(128)) {
			moveSelection(index + 1);
			if (!Display.soundMuted) {
				if (GameFlow.soundReady) {
					SoundPlayer.stopAll();
					SoundPlayer.play(0);
				}
			}
		}

		// A press starts a drag only inside the list area; a press outside cancels any drag, so
		// later movement is ignored.
		if (InputState.pressed) {
			if (Cursors.containsPoint(InputState.pointerX, InputState.pointerY, screenX, screenY, width, height)) {
				dragAnchorY = InputState.pointerY;
				dragTimestamp = System.currentTimeMillis();
				dragging = true;
			} else {
				dragging = false;
			}
		} else {
			if (InputState.pointerDown && dragging) {
				int dragDistance = InputState.pointerY - dragAnchorY;
				if (visibleItems != itemCount) {
					long now = System.currentTimeMillis();
					// Drag speed in pixels per second. For example, 30 px in 100 ms gives speed = 300,
					// and steps = 300 * 30 / 2500 = 3.
					int speed = Math.abs(dragDistance) * 1000 / (int) Math.max(1, now - dragTimestamp);

					dragTimestamp = now;
					if (Math.abs(dragDistance) > 0) {
						if (dragDistance > 0) {

							// Scroll up
							if (index != topIndex) {
								// The selection first jumps to the top visible row, so each
								// moveSelection(index - 1) leaves the window and pulls it up one
								// row, or wraps it to the end from the top.
								index = topIndex;
							}
							int steps;
							// A slow move gives no step; for example, 10 px in 200 ms gives speed
							// 50, and 50 * 10 / 2500 = 0.
							if ((steps = speed * Math.abs(dragDistance) / 2500) != 0) {
								dragAnchorY += dragDistance;
								dragScrolled = true;
							}

							for (int step = 0; step < steps; ++step) {
								moveSelection(index - 1);
							}
							// The click plays on every tick that has movement, even one that
							// produced no step.
							if (!Display.soundMuted) {
								if (GameFlow.soundReady) {
									SoundPlayer.stopAll();
									SoundPlayer.play(0);
								}
							}
						} else {
							int bottomItem = (topIndex + visibleItems - 1) % items.length;
							// Scroll down
							if (index != bottomItem) {
								// Mirror of the upward case: starting from the bottom visible row,
								// each moveSelection(index + 1) pushes the window down one row.
								index = bottomItem;
							}
							int steps;
							if ((steps = speed * Math.abs(dragDistance) / 2500) != 0) {
								dragAnchorY += dragDistance;
								dragScrolled = true;
							}

							for (int step = 0; step < steps; ++step) {
								moveSelection(index + 1);
							}
							if (!Display.soundMuted) {
								if (GameFlow.soundReady) {
									SoundPlayer.stopAll();
									SoundPlayer.play(0);
								}
							}
						}
					}
				} else if (Math.abs(dragDistance) > font.getLineHeight()) {
					dragScrolled = true;
				}
			}
		}
		if (initialized) {
			initialized = false;
		}
	}

	public static void paint(Graphics g) {
		if (!enabled) {
			return;
		}
		if (highlightTimer < 20) {
			highlightTimer++;
		} else {
			highlightTimer = 0;
		}
		// Rows and description lines are centred on x = width / 2.
		int textX = width >> 1;
		int lineHeight = font.getLineHeight();
		ClipStack.fillScreen(g, 1516846);
		Navigator.paint(g);
		drawTitle(g, title);
		int[] bounds;
		// Nothing below the title is drawn unless the layout has a content frame.
		if (!Navigator.readBounds(Navigator.contentFrame, bounds = new int[Navigator.indexCount])) {
			return;
		}

		int y = bounds[Navigator.indexY];
		if (visibleItems == itemCount) {
			y += height
					- (lineIndexes != null ? (lineHeight + rowGap) * lineIndexes[1].length + lineHeight : 0)
					- (visibleItems - 1) * (lineHeight + rowGap) - lineHeight >> 1;
		}

		// wrapped description text
		if (lineIndexes != null) {
			char[] chars = lineIndexes[0];
			char[] starts = lineIndexes[1];
			char[] lengths = lineIndexes[2];

			// Description lines are spaced by the list font's line height with no row gap, and one
			// blank line follows the block.
			for (int i = 0; i < lineIndexes[1].length; i++) {
				GameFlow.fontMedium.drawCharsClipped(g, chars, starts[i], lengths[i], textX, y, screenX, screenY,
						Display.screenWidth, Display.screenHeight, Graphics.TOP | Graphics.HCENTER);
				y += lineHeight;
			}
			y += lineHeight;
		}

		if (softRelease != null) {
			if (Display.screenWidth <= 128) {
				GameFlow.fontMedium.drawStringAligned(g, softRelease, 0, y - lineHeight, Graphics.TOP | Graphics.LEFT);
			} else {
				GameFlow.fontMedium.drawStringAligned(g, softRelease, Display.centerX, y - (lineHeight * 3 / 2), Graphics.HCENTER | Graphics.VCENTER);
			}
		}

		// The up arrow sits half a line above the top of the list.
		Cursors.upButton.setPosition(textX, y - (lineHeight >> 1));
		// a tap on a visible item selects it
		if (InputState.released) {
			if (!dragScrolled) {
				int itemY = y;

				// Hit boxes are lineHeight + rowGap tall and start at the list top, matching the
				// visible rows drawn below.
				for (int row = topIndex; row < topIndex + visibleItems; ++row) {
					if (Cursors.containsPoint(InputState.pointerX, InputState.pointerY, screenX, itemY, width,
							lineHeight + rowGap)) {
						// The row wraps with the same modulo used for drawing, and index is set
						// before the key bits are ORed in, so whatever reads Input.newKeys sees
						// the tapped row.
						index = (row + items.length) % items.length;

						// reuse keymask logic
						Input.newKeys |= 4194320;
						break;
					}

					itemY += lineHeight;
					if (row != topIndex + visibleItems - 1) {
						itemY += rowGap;
					}
				}
			} else {
				// A release after a scrolling drag only clears the flag, so the next tap selects
				// again.
				dragScrolled = false;
			}
		}

		int listHeight = visibleItems * (lineHeight + rowGap);
		int clipX = screenX;
		int clipY = y;
		g.setClip(clipX, clipY, width, listHeight);
		int footerY = y + listHeight + (lineHeight >> 1);
		// a scrolling list draws one extra row above and below the visible ones
		int fitsAll = visibleItems == itemCount ? 1 : 0;
		int firstRow = topIndex - (fitsAll != 0 ? 0 : 1);
		int endRow = topIndex + visibleItems + (fitsAll != 0 ? 0 : 1);
		int top = topIndex;
		int rowY = y - (fitsAll != 0 ? 0 : lineHeight + rowGap);
		// The clip is lifted so the selection bar and pointer draw without the list clip; it is
		// restored before the item text.
		g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
		// The bar is at least half the screen wide and grows to fit a longer selected item.
		int barWidth = Math.max(font.stringWidth(items[index]), Display.centerX);

		// The row offset counts from firstRow because rowY starts at firstRow's position; when
		// scrolling, both shift up one row, so the bar still lands on the selected visible row.
		drawRule(g, Display.centerX - barWidth / 2, rowY + (index - firstRow) * (lineHeight + rowGap), barWidth,
				font);
		selectionPointer.paint(g, 0, rowY + (lineHeight >> 1) + (index - firstRow) * (lineHeight + rowGap));
		g.setClip(clipX, clipY, width, listHeight);

		if (GameFlow.currentState != 18 || top != Display.highlightIndex || highlightTimer >= 10) {
			font.drawStringAligned(g, items[top], textX, rowY, Graphics.TOP | Graphics.HCENTER);
		}

		for (int row = firstRow; row < endRow; ++row) {
			int itemIndex = (row + items.length) % items.length;
			// In GameFlow state 18, the loop row equal to Display.highlightIndex is drawn only
			// while highlightTimer is at least 10, which makes it blink.
			if (GameFlow.currentState != 18 || row != Display.highlightIndex || highlightTimer >= 10) {
				font.drawStringAligned(g, items[itemIndex], textX, rowY, Graphics.TOP | Graphics.HCENTER);
			}

			// No gap follows the last row, matching the hit-test spacing.
			rowY += lineHeight;
			if (row != endRow - 1) {
				rowY += rowGap;
			}
		}

		g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
		// The down arrow sits half a line below the bottom of the list.
		Cursors.downButton.setPosition(textX, footerY);
	}

	public static int getSelectedIndex() {
		return index;
	}

	public static String getSelectedItem() {
		// Returns an empty string when no list has been opened.
		return items != null ? items[index] : "";
	}

	/**
	 * Public entry to moveSelection; a jump of more than one item always moves the window.
	 */
	public static void select(int target) {
		moveSelection(target);
	}

	/**
	 * Sets index to target wrapped into range and scrolls only when needed: a jump of more than
	 * one always scrolls, and a step of one scrolls only if the wrapped target is outside the
	 * window. For example, with 10 items, 4 visible, topIndex 0 and index 3, target 4 is not
	 * visible; 4 >= 4 and 4 > 3, so topIndex = 4 - 4 + 1 = 1.
	 */
	private static void moveSelection(int target) {
		int needsScroll = 0;
		if (Math.abs(index - target) > 1) {
			needsScroll = 1;
		} else if (visibleItems != itemCount) {
			// Window rows are wrapped before comparing, so a window that reaches past the last
			// item still matches.
			int wrapped = (target + items.length) % items.length;
			needsScroll = 1;
			int row = topIndex;

			while (row < topIndex + visibleItems) {
				if ((row + items.length) % items.length == wrapped) {
					needsScroll = 0;
					break;
				}

				++row;
			}
		}

		int newIndex = (target + items.length) % items.length;
		if (needsScroll != 0) {
			// Moving down, or wrapping from the top to the end, puts the target on the last
			// visible row, and moving up puts it on the first; for example, index 0 to -1 with 10
			// items and 4 visible gives newIndex 9 and topIndex 6.
			if (newIndex >= visibleItems) {
				if (newIndex > index) {
					topIndex = newIndex - visibleItems + 1;
				} else {
					topIndex = newIndex;
				}
			} else if (newIndex == 0) {
				topIndex = 0;
			} else {
				topIndex = Math.max(--topIndex, 0);
			}
		}

		index = newIndex;
	}

	/**
	 * Relies on the title sprites and titleTileWidth set up in init, so a list must have been
	 * opened first, also when LoadingScreen calls this. Tiles run in titleTileWidth steps while
	 * the offset is below barWidth, the caps are drawn afterwards over both ends, and the text is
	 * centred on top.
	 */
	public static void drawTitle(Graphics g, String titleText) {
		if (titleText == null) {
			return;
		}
		int[] bounds;
		if (!Navigator.readBounds(Navigator.titleFrame, bounds = new int[Navigator.indexCount])) {
			return;
		}

		int barWidth = Math.max(Display.centerX, GameFlow.fontSmall.stringWidth(titleText));
		int left = Display.centerX - barWidth / 2;
		int top = bounds[Navigator.indexY];

		for (int offset = 0; offset < barWidth; offset += titleTileWidth) {
			titleTile.setPosition(left + offset, top);
			titleTile.draw(g);
		}

		// draw begin/end tile
		titleLeftCap.setPosition(left, top);
		titleLeftCap.draw(g);
		titleRightCap.setPosition(left + barWidth, top);
		titleRightCap.draw(g);
		GameFlow.fontSmall.drawStringAligned(g, titleText, Display.centerX, top, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Needs init to have run. Tiles go at ruleTileWidth steps, then one more tile flush with the
	 * right end so the bar ends at x + ruleWidth; for example, width 100 and tile 30 give tiles at
	 * 0, 30, 60 and 70. The caps are drawn last, half a line below y.
	 */
	public static void drawRule(Graphics g, int x, int y, int ruleWidth, BitmapFont lineFont) {
		int barY = y + (lineFont.getLineHeight() >> 1);

		for (int offset = 0; offset < ruleWidth - ruleTileWidth; offset += ruleTileWidth) {
			ruleTile.paint(g, x + offset, barY);
		}

		ruleTile.paint(g, x + ruleWidth - ruleTileWidth, barY);
		ruleLeftCap.paint(g, x, barY);
		ruleRightCap.paint(g, x + ruleWidth, barY);
	}

	/**
	 * Re-reads the content frame after Navigator.resetLayout and rebuilds the list through init,
	 * which resets index to 0. The saved selection is then restored with moveSelection; for a
	 * saved index of 2 or more, the jump from 0 moves the window.
	 */
	public static void refresh() {
		if (enabled) {
			int[] bounds;
			(bounds = new int[Navigator.indexCount])[0] = 0;
			bounds[Navigator.indexY] = 0;
			bounds[Navigator.indexWidth] = Display.screenWidth;
			bounds[Navigator.indexHeight] = Display.screenHeight - bounds[Navigator.indexY];
			Navigator.resetLayout();
			Navigator.selectLayer(Navigator.idleSequence);
			Navigator.readBounds(Navigator.contentFrame, bounds);
			int selected = index;
			init(items, title, text, bounds[0], bounds[Navigator.indexY], bounds[Navigator.indexWidth], bounds[Navigator.indexHeight]);
			moveSelection(selected);
		}
	}
}
