public final class MenuScreen
{
	public static boolean visible;
	public static String[] itemLabels;
	public static String[] entries;
	public static int[] entryValues;
	public static BitmapFont font;
	public static String title;
	public static int screenX;
	public static int screenY;
	public static int screenWidth;
	public static int screenHeight;
	public static int visibleRows;
	public static int scrollOffset;
	public static int entryCount;
	public static int currentIndex;
	public static int pageCount;
	public static int startIndex;
	public static int dragAnchorY;
	public static boolean pressedInList;
	public static String playerName;
	public static String statusText;
	public static String prefixText;
	public static String footerText;
	public static String helpText;

	/**
	 * The pending layer must be selected before item 10's bounds are read; layer 0 is restored
	 * afterwards.
	 */
	public static void show(String title, BitmapFont font)
	{
		Navigator.loadScreen(50331918);
		Navigator.selectLayer(Navigator.idleSequence);
		FrameAnimation bounds;
		bounds = Navigator.getItemBounds(10);
		showWithBounds(title, font, bounds.getX(), bounds.getY(), bounds.getVisibleWidth(), bounds.getVisibleHeight());
		Navigator.selectLayer(0);
	}

	/**
	 * Insets the list 10 px on each side, so x=0 and width=240 give screenX=10 and
	 * screenWidth=220.
	 */
	static void showWithBounds(String title, BitmapFont font, int x, int y, int width, int height)
	{
	Cursors.resetState();
		visible = true;
		MenuScreen.font = font;
		MenuScreen.title = title;
		screenX = x + 10;
		screenY = y;
		screenWidth = width - 20;
		screenHeight = height;
		// This must run after font and screenHeight are set, because setEntries uses them to size
		// the rows.
		setEntries(ScoreTableLoader.entries[currentIndex].labels, ScoreTableLoader.entries[currentIndex].values);

		// rank labels "#01 " .. "#10 " are built once
		if (itemLabels == null)
		{
			itemLabels = new String[10];

		for (int i = 0; i < itemLabels.length; i++)
			{
				itemLabels[i] = (i + 1) < 10 ? ("#0" + (i + 1)) : ("#" + (i + 1));
				String[] labels = itemLabels;
				int index = i;
				labels[index] = labels[index] + " ";
			}
		}

	ScrollListScreen.initIcons();
	Cursors.prevButtonVisible = true;
	Cursors.nextButtonVisible = true;
	helpText = Loader.getString(570360206);
	}

	public static void setEntries(String[] newEntries, int[] newValues)
	{
		entries = newEntries;
		entryValues = newValues;
		entryCount = entries.length;
		// Each row takes the line height plus 5 px, so height 200 and line height 15 give 10 rows,
		// capped at entryCount.
		visibleRows = (screenHeight / (font.getLineHeight() + 5));
		visibleRows = Math.min(visibleRows, entryCount);
		scrollOffset = 0;
		playerName = SaveGame.playerName;

	// A zero moves value shows the same string as both status and prefix.
	if (ScoreTableLoader.entries[currentIndex].moves == 0)
	{
		statusText = Loader.getString(570360256);
		prefixText = Loader.getString(570360256) + " ";
	}
	else
	{
		prefixText = new StringBuffer().append(ScoreTableLoader.entries[currentIndex].score).append(" ").toString();
		statusText = new StringBuffer().append(ScoreTableLoader.entries[currentIndex].moves).append("").toString();
	}

	footerText = null;
	int requiredStage;
	requiredStage = ScoreTableLoader.entries[currentIndex].id;

	// a disabled matching stage replaces the footer with the locked text
	for (int i = 0; i < EntryStore.entries.length; i++)
		{
			// Only the first entry with the matching stage is checked; the loop breaks after it
			// whether or not it is enabled.
			if (requiredStage != EntryStore.entries[i].stageId) continue;

		if (!EntryStore.entries[i].enabled)
				footerText = Loader.getString(570360326);
			break;
		}

	// With no locked text set, the footer falls back to the score entry's title.
	if (footerText == null)
			footerText = ScoreTableLoader.entries[currentIndex].title;

	Cursors.resetMarquee();
	}
}
