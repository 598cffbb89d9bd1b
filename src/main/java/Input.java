/**
 * Tracks keys as bit masks. handleKey ignores input when a requested orientation does not match
 * the canvas shape; otherwise it applies keyRemap pairs, maps the code through keyToAction and
 * clears that bit on release. On a press, soft keys become plus or minus commands whose priority
 * picks the queued action, and other keys set held bits and queue them in newKeys. update moves
 * newKeys into lastKeys each frame, so wasHeld sees what was queued before that call, and a
 * pointer release in a bottom corner square queues a soft-key action. setMirrored must run before
 * setSoftKeyLabels and paintSoftKeys, since it loads the icon sheet they read.
 */
public final class Input
{
	public static int lastKeys;
	public static int heldKeys;
	public static int newKeys;
	public static int leftSoftKey;
	public static int rightSoftKey;
	public static int fireKey;
	private static boolean mirrored;
	private static javax.microedition.lcdui.Command plusCommand;
	private static javax.microedition.lcdui.Command minusCommand;
	private static char[] leftLabel;
	private static char[] rightLabel;
	public static int softKeyHeight;
	public static SpriteImage softKeyImages;
	public static char[] leftAltLabel;
	public static char[] rightAltLabel;
	public static char[] okLabel;
	public static int leftIconIndex;
	public static int rightIconIndex;
	public static int leftMargin;
	public static int rightMargin;
	private static int plusPriority;
	private static int minusPriority;
	private static boolean keyRemapEnabled = true;
	public static int[] keyRemap = null;
	private static final char[] blankLabel = { ' ' };
	public static int iconHeight;
	public static int leftInset;
	public static int rightInset;
	public static int yOffset;
	public static boolean clearAll;
	public static int page;
	public static int credits;


	static
	{
		leftMargin = 0;
		rightMargin = 0;
		iconHeight = 0;
		leftInset = 0;
		rightInset = 0;
		yOffset = 0;
		clearAll = false;
	}

	public static void setMirrored(boolean b)
	{
		mirrored = b;

		if (mirrored)
		{
			plusPriority = 2;
			minusPriority = 1;
		}
		else
		{
			plusPriority = 1;
			minusPriority = 2;
		}

		softKeyImages = new SpriteImage(Loader.loadResource(33554917));
		softKeyHeight = softKeyImages.getHeight();
		okLabel = "OK".toCharArray();
		plusCommand = new javax.microedition.lcdui.Command("+", javax.microedition.lcdui.Command.SCREEN, plusPriority);
		minusCommand = new javax.microedition.lcdui.Command("-", javax.microedition.lcdui.Command.SCREEN, minusPriority);
	}

	public static void update()
	{
		lastKeys = newKeys;
		newKeys = 0;

		if (InputState.released)
		{
			int action = 0;
			int w = (softKeyImages != null) ? softKeyImages.getWidth() / 3 : 0;
			boolean posLeft = leftIconIndex != -1;
			boolean posRight = rightIconIndex != -1;

			if (mirrored)
			{
				boolean temp = posLeft;
				posLeft = posRight;
				posRight = temp;
			}

			if (posLeft && InputState.pointerX <= w && InputState.pointerY >= Display.screenHeight - w)
				action = mirrored ? 10485760 : 20971520;

			if (posRight && InputState.pointerX >= Display.screenWidth - w && InputState.pointerY >= Display.screenHeight - w)
				action = mirrored ? 20971520 : 10485760;

			if (action != 0)
				Input.queueAction(action);
		}
	}

	public static void handleKey(int keyCode, boolean pressed)
	{
		if (Display.orientation == null || (!Display.orientation.equals("landscape") || Display.canvas.getHeight() < Display.canvas.getWidth()) && (!Display.orientation.equals("portrait") || Display.canvas.getHeight() > Display.canvas.getWidth()))
		{
			if (keyRemapEnabled && keyRemap != null)
				for (int i = 0; i < keyRemap.length; i += 2)
					if (keyRemap[i] == keyCode)
					{
						keyCode = keyRemap[i + 1];
					}

			int gameKey = keyToAction(keyCode);

			if (Display.cheats && gameKey == 524288)
			{
				LevelScreen.setState(102);
			}

			if (!pressed)
			{
				clearHeld(gameKey);
			}
			else
			{
				boolean handled = false;

				int leftDirection = 1;
				int rightDirection = -1;

				if (mirrored)
				{
					leftDirection = -1;
					rightDirection = 1;
				}

				if (keyCode == leftSoftKey || keyCode == -leftSoftKey || keyCode == rightSoftKey || keyCode == -rightSoftKey)
				{
					int direction = keyCode == leftSoftKey || keyCode == -leftSoftKey ? leftDirection : rightDirection;

					javax.microedition.lcdui.Command cmd = direction == 1 ? plusCommand : minusCommand;
					char[] label = direction == 1 ? leftLabel : rightLabel;

					if (label != blankLabel)
						handleCommand(cmd);

					handled = true;
				}
				else
				{
					if (Display.volumeKeys && keyCode == Integer.MIN_VALUE)
					{
						SoundPlayer.adjustVolume(true);
						handled = true;
					}
					else if (Display.volumeKeys && keyCode == Integer.MIN_VALUE)
					{
						SoundPlayer.adjustVolume(false);
						handled = true;
					}
					else
					{
						handled = false;
					}
				}

				if (!handled)
				{
					if (keyCode == Input.fireKey)
						Input.queueAction(10485760);
					else
					{
						Input.setHeld(gameKey);
						Input.queueAction(gameKey);
					}
				}
			}
		}
	}

	private static int keyToAction(int keyCode)
	{
		if ('0' == keyCode) return 1048576;
		if ('1' == keyCode) return 524288;
		if ('2' == keyCode) return 262400;
		if ('3' == keyCode) return 131072;
		if ('4' == keyCode) return 65600;
		if ('5' == keyCode) return 16810000;
		if ('6' == keyCode) return 16416;
		if ('7' == keyCode) return 8192;
		if ('8' == keyCode) return 4224;
		if ('9' == keyCode) return 2048;
		if ('#' == keyCode) return 1024;
		if ('*' == keyCode) return 512;
		int gameAction = 0;
		try
		{
			gameAction = Display.canvas.getGameAction(keyCode);
		}
		catch (Exception ex)
		{

		}

		switch (gameAction)
		{
			case javax.microedition.lcdui.Canvas.UP:
				return (LevelScreen.state == 101 && (GameFlow.currentState >= 100) && Display.cheats) ? 536870912 : 256;
			case javax.microedition.lcdui.Canvas.LEFT:
				return (LevelScreen.state == 101 && (GameFlow.currentState >= 100) && Display.cheats) ? 268435456 : 64;
			case javax.microedition.lcdui.Canvas.RIGHT:
				return (LevelScreen.state == 101 && (GameFlow.currentState >= 100) && Display.cheats) ? 33554432 : 32;
			case javax.microedition.lcdui.Canvas.DOWN:
				return (LevelScreen.state == 101 && (GameFlow.currentState >= 100) && Display.cheats) ? 67108864 : 128;
			case javax.microedition.lcdui.Canvas.FIRE:
				return (LevelScreen.state == 101 && (GameFlow.currentState >= 100) && Display.cheats) ? 134217728 : 16777232;
			case javax.microedition.lcdui.Canvas.GAME_A:
				return 8;
			case javax.microedition.lcdui.Canvas.GAME_B:
				return 4;
			case javax.microedition.lcdui.Canvas.GAME_C:
				return 2;
			case javax.microedition.lcdui.Canvas.GAME_D:
				return 1;
			default:
				return 1073741824;
		}
	}

	public static boolean isHeld(int gameKey)
	{
		if ((heldKeys & gameKey) != 0)
			return true;

		return false;
	}

	public static boolean wasHeld(int gameKey)
	{
		if ((lastKeys & gameKey) != 0)
			return true;

		return false;
	}

	public static void queueAction(int gameKey)
	{
		newKeys |= gameKey;
	}

	public static void setHeld(int gameKey)
	{
		if (gameKey == 0x400000 || gameKey == 0x200000)
			return;

		heldKeys |= gameKey;
	}

	public static void clearHeld(int gameKey)
	{
		if (!clearAll)
			heldKeys &= ~gameKey;
		else
			heldKeys = 0;
	}

	public static void handleCommand(javax.microedition.lcdui.Command c)
	{
		if (c != null)
		{
			int priority = c.getPriority();

			if (priority == plusPriority)
			{
				Input.queueAction(20971520);
				return;
			}
			else if (priority == minusPriority)
			{
				Input.queueAction(10485760);
				return;
			}
		}
	}

	public static void setSoftKeyLabels(int labelMask)
	{ /* set softkey icons */

		switch (labelMask & 5)
		{
			case 1:
				leftLabel = okLabel;
				leftIconIndex = 0;
				break;

			case 4:
				leftLabel = leftAltLabel;
				leftIconIndex = 0;
				break;

			default:
				leftLabel = blankLabel;
				leftIconIndex = -1;
				break;
		}

		switch (labelMask & 0xa)
		{
			case 2:
				rightLabel = rightAltLabel;
				rightIconIndex = 1;
				break;

			case 8:
				rightLabel = rightAltLabel;
				rightIconIndex = 2;
				yOffset = 0;
				rightInset = 0;
				break;

			default:
				rightLabel = blankLabel;
				rightIconIndex = -1;
				break;
		}

		// A nonzero iconHeight enables paintSoftKeys, which uses the sheet height as the icon
		// height.
		iconHeight = softKeyImages.getHeight();
	}

	public static void paintSoftKeys(javax.microedition.lcdui.Graphics graphics)
	{
		/* draw softkey icons */
		if (iconHeight > 0)
		{
			ClipStack.resetClip(graphics);
			int w = softKeyImages.getWidth() / 3;
			int iconIndex = mirrored ? Input.rightIconIndex : Input.leftIconIndex;

			if (iconIndex != -1)
			{
				softKeyImages.drawRegion(graphics, w * iconIndex, w, iconHeight, leftMargin + leftInset, Display.screenHeight - iconHeight - yOffset, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
			}

			iconIndex = mirrored ? Input.leftIconIndex : Input.rightIconIndex;

			if (iconIndex != -1)
			{
				softKeyImages.drawRegion(graphics, w * iconIndex, w, iconHeight, Display.screenWidth - w - rightMargin - rightInset, Display.screenHeight - iconHeight - yOffset, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
			}
		}
	}

}
