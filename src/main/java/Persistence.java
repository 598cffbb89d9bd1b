/**
 * Holds static state for a paged picker. loadResources keeps one slot when pgMin is not -1 and
 * pgMax slots otherwise, loading images, labels and arrow sprites with 50 ms pauses, and must run
 * before openMenu, which resets the selection, wraps the first label and rewinds the arrows. paint
 * does nothing until openMenu sets loaded. It draws the selected slot and, with two or more slots,
 * neighbours found by wrapping prevIndex and nextIndex over frames. It also draws a counter
 * (pageOffset, or selectedIndex + 1 when pageOffset is -1, over pageCount) and the wrapped label
 * lines. unload drops the images and sprites.
 */
final class Persistence
{
	public static boolean loaded;
	public static int centerX;
	public static int centerY;
	public static SpriteImage[] frames;
	private static int pageOffset;
	private static int pageCount;
	private static boolean[] enabledSlots;
	private static SpriteImage disabledImage;
	private static SpriteImage focusImage;
	public static String[] labels;
	public static int selectedIndex;
	public static int slotCount;
	private static String title;
	public static int mode;
	public static Constants leftSpriteOn;
	public static Constants upSpriteOn;
	public static Constants rightSpriteOn;
	public static Constants downSpriteOn;
	private static Constants leftSpriteOff;
	private static Constants rightSpriteOff;

	public static void openMenu(String title)
	{
		Cursors.resetState();

		selectedIndex = 0;
		Persistence.title = title;

		ListMenu.lineIndexes = GameFlow.fontMedium.wrapText(labels[selectedIndex], Display.screenWidth);

		updateArrows();

		loaded = true;
		mode = 0;
		Cursors.initArrows();

		Navigator.loadScreen(50331917);
	}

	public static void paint(javax.microedition.lcdui.Graphics graphics)
	{
		if (!loaded)
			return;

		ClipStack.resetClip(graphics);
		graphics.setColor(0);
		ClipStack.fillScreen(graphics, 0);
		Navigator.paint(graphics);
		ListMenu.drawTitle(graphics, title);

		int idx = selectedIndex;

		if (mode == 0)
		{
			FrameAnimation fa = Navigator.getItemBounds(4);

			if (fa.visible)
			{
				centerX = fa.getX() + fa.getVisibleWidth() / 2;
				centerY = fa.getY() + fa.getVisibleHeight() / 2;

				if (slotCount == 1)
					focusImage.draw(graphics, centerX, centerY, javax.microedition.lcdui.Graphics.HCENTER | javax.microedition.lcdui.Graphics.VCENTER, 0);

				SpriteImage img = (enabledSlots[idx] || slotCount == 1) ? frames[idx] : disabledImage;
				img.draw(graphics, centerX, centerY, javax.microedition.lcdui.Graphics.HCENTER | javax.microedition.lcdui.Graphics.VCENTER, 0);
			}
		}
		else
		{
			FrameAnimation fa = Navigator.getItemBounds(22);

			if (fa.visible)
			{
				centerX = fa.getX() + fa.getVisibleWidth() / 2;
				centerY = fa.getY() + fa.getVisibleHeight() / 2;

				if (enabledSlots[idx])
					downSpriteOn.paint(graphics, centerX, centerY);
				else
					rightSpriteOn.paint(graphics, centerX, centerY);
			}
		}

		if (slotCount > 1)
		{
			FrameAnimation fa = Navigator.getItemBounds(6);
			idx = prevIndex(idx);

			if (fa.visible)
			{
				centerX = fa.getX() + fa.getVisibleWidth() / 2;
				centerY = fa.getY() + fa.getVisibleHeight() / 2;

				Constants on = enabledSlots[idx] ? upSpriteOn : leftSpriteOn;
				Constants off = enabledSlots[idx] ? leftSpriteOff : rightSpriteOff;

				if (mode == 1)
					on.paint(graphics, centerX, centerY);
				else
					off.paint(graphics, centerX, centerY);
			}

			fa = Navigator.getItemBounds(8);

			if (fa.visible)
			{
				centerX = fa.getX() + fa.getVisibleWidth() / 2;
				centerY = fa.getY() + fa.getVisibleHeight() / 2;
				idx = prevIndex(idx);

				if (enabledSlots[idx])
					leftSpriteOff.paint(graphics, centerX, centerY);
				else
					rightSpriteOff.paint(graphics, centerX, centerY);
			}

			if (mode == 1)
			{
				fa = Navigator.getItemBounds(21);
				centerX = fa.getX() + fa.getVisibleWidth() / 2;
				centerY = fa.getY() + fa.getVisibleHeight() / 2;
				idx = prevIndex(idx);

				if (enabledSlots[idx])
					leftSpriteOff.paint(graphics, centerX, centerY);
				else
					rightSpriteOff.paint(graphics, centerX, centerY);
			}

			idx = nextIndex(selectedIndex);

			fa = Navigator.getItemBounds(7);

			if (fa.visible)
			{
				centerX = fa.getX() + fa.getVisibleWidth() / 2;
				centerY = fa.getY() + fa.getVisibleHeight() / 2;

				Constants on = enabledSlots[idx] ? upSpriteOn : leftSpriteOn;
				Constants off = enabledSlots[idx] ? leftSpriteOff : rightSpriteOff;

				if (mode == 2)
					on.paint(graphics, centerX, centerY);
				else
					off.paint(graphics, centerX, centerY);
			}

			idx = nextIndex(idx);
			fa = Navigator.getItemBounds(9);

			if (fa.visible)
			{
				centerX = fa.getX() + fa.getVisibleWidth() / 2;
				centerY = fa.getY() + fa.getVisibleHeight() / 2;

				if (enabledSlots[idx])
					leftSpriteOff.paint(graphics, centerX, centerY);
				else
					rightSpriteOff.paint(graphics, centerX, centerY);
			}

			if (mode == 2)
			{
				fa = Navigator.getItemBounds(21);
				centerX = fa.getX() + fa.getVisibleWidth() / 2;
				centerY = fa.getY() + fa.getVisibleHeight() / 2;
				idx = nextIndex(idx);

				if (enabledSlots[idx])
					leftSpriteOff.paint(graphics, centerX, centerY);
				else
					rightSpriteOff.paint(graphics, centerX, centerY);
			}

			fa = Navigator.getItemBounds(18);

			if (fa.visible)
			{
				Cursors.pageLeftButton.setPosition(fa.getX() + fa.getVisibleWidth() / 2, fa.getY() + fa.getVisibleHeight() / 2);
			}

			fa = Navigator.getItemBounds(19);

			if (fa.visible)
			{
				Cursors.pageRightButton.setPosition(fa.getX() + fa.getVisibleWidth() / 2, fa.getY() + fa.getVisibleHeight() / 2);
			}

		}

		FrameAnimation fa = Navigator.getItemBounds(15);

		if (fa.visible)
		{
			GameFlow.fontSmall.drawStringAligned(graphics, ((pageOffset == -1) ? selectedIndex + 1 : pageOffset) + "/" + pageCount, Display.centerX, fa.getY(), javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.HCENTER);
		}

		fa = Navigator.getItemBounds(3);

		if (fa.visible)
		{
			int y = fa.getY();
			// lineIndexes holds the text, then the start and end offsets of each line. One line
			// is drawn per start offset.
			char[] drawBuf = ListMenu.lineIndexes[0];
			char[] startVec = ListMenu.lineIndexes[1];
			char[] endVec = ListMenu.lineIndexes[2];

			for (int i = 0; i < ListMenu.lineIndexes[1].length; ++i)
			{
				GameFlow.fontMedium.drawCharsClipped(graphics, drawBuf, startVec[i], endVec[i], Display.centerX, y, fa.getX(), fa.getY(), Display.screenWidth, Display.screenHeight, javax.microedition.lcdui.Graphics.HCENTER);
				y += GameFlow.fontMedium.getLineHeight();
			}
		}
	}

	public static int nextIndex(int idx)
	{
		return (idx + 1) % frames.length;
	}

	public static int prevIndex(int idx)
	{
		if (--idx < 0)
			return frames.length - 1;

		return idx;
	}

	public static void loadResources(int textId, int baseImgId, boolean[] slots, int pgMin, int pgMax)
	{
		try
		{
			try
			{
				Thread.sleep(50);
			}
			catch (java.lang.Exception ex)
			{

			}


			pageCount = pgMax;
			pageOffset = pgMin;

			if (pgMin != -1)
				pgMax = 1;

			try
			{
				Thread.sleep(50);
			}
			catch (java.lang.Exception ex)
			{

			}


			slotCount = pgMax;
			frames = new SpriteImage[pgMax];
			labels = new String[pgMax];
			enabledSlots = slots;
			Loader.loading = true;
			disabledImage = new SpriteImage(Loader.loadResource(33554767));
			focusImage = new SpriteImage(Loader.loadResource(33554768));

			try
			{
				Thread.sleep(50);
			}
			catch (java.lang.Exception ex)
			{

			}


			for (int i = 0; i < pgMax; ++i)
			{
				frames[i] = new SpriteImage(Loader.loadResource(baseImgId + i));

				if (textId == -1)
					labels[i] = null;
				else
					labels[i] = Loader.getString(textId + i);
			}

			try
			{
				Thread.sleep(50);
			}
			catch (java.lang.Exception ex)
			{

			}


			Loader.loading = false;
			upSpriteOn = new Constants(3, 0);
			upSpriteOn.play(37, false);
			downSpriteOn = new Constants(3, 0);
			downSpriteOn.play(38, false);

			try
			{
				Thread.sleep(50);
			}
			catch (java.lang.Exception ex)
			{

			}


			leftSpriteOn = new Constants(3, 0);
			leftSpriteOn.play(39, false);
			rightSpriteOn = new Constants(3, 0);
			rightSpriteOn.play(40, false);

			try
			{
				Thread.sleep(50);
			}
			catch (java.lang.Exception ex)
			{

			}


			leftSpriteOff = new Constants(3, 0);
			leftSpriteOff.play(37, false);
			rightSpriteOff = new Constants(3, 0);
			rightSpriteOff.play(39, false);

			try
			{
				Thread.sleep(50);
			}
			catch (java.lang.Exception ex)
			{

			}

		}
		catch (java.lang.Exception ex)
		{
			ex.printStackTrace();
		}

	}

	public static void unload()
	{
		disabledImage = null;
		focusImage = null;

		for (int i = 0; i < frames.length; ++i)
		{
			frames[i] = null;
		}

		frames = null;
		leftSpriteOn = null;
		upSpriteOn = null;
		rightSpriteOn = null;
		downSpriteOn = null;
		leftSpriteOff = null;
		rightSpriteOff = null;
		ListMenu.lineIndexes = null;
	}

	public static void updateArrows()
	{
		upSpriteOn.rewind();
		leftSpriteOn.rewind();
		downSpriteOn.rewind();
		rightSpriteOn.rewind();

		if (!Display.soundMuted && GameFlow.soundReady)
		{
			SoundPlayer.stopAll();
			SoundPlayer.play(0);
		}
	}

}
