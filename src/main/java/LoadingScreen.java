/*
 * Shows a loading screen with a title bar, centred wrapped body text, a footer and a progress bar
 * that fills from 0 to 100 over 2000 ticks of the deltas given to update. start loads the bar
 * sprites and layout and resets the timer, setContent replaces the texts, update advances time,
 * and paint draws it all, using ListMenu.drawTitle for the title.
 */
import javax.microedition.lcdui.Graphics;

final class LoadingScreen {
  public static boolean visible;

  private static String title;

  private static String text;

  private static BitmapFont font;

  public static int progress;

  /**
   * Sum of deltas since start or reset; drives progress.
   */
  private static int elapsedTicks;

  private static int loadingAnimFrameIndex;

  private static int loadingAnimTimeTicks;

  private static Constants emptyBar;

  private static Constants filledBar;

  public static String footer;

  private static String[] lines;

  public static void start(String titleText, String bodyText) {
    Cursors.resetState();
    visible = true;
    title = titleText;
    font = GameFlow.fontMedium;
    loadingAnimTimeTicks = 0;
    loadingAnimFrameIndex = 0;
    GameFlow.fontSmall.stringWidth(title);
    MapData.loadPageLayer(5, 0);
    emptyBar = new Constants(5, 0);
    emptyBar.setAnimation(0);
    filledBar = new Constants(5, 0);
    filledBar.setAnimation(1);
    Navigator.loadScreen(50331915);
    progress = 0;
    elapsedTicks = 0;
    setContent(titleText, bodyText, null);
  }

  public static void update(int delta) {
    if (!visible) {
      return;
    }
    Navigator.update(delta);

    // Steps loadingAnimFrameIndex through 0..3, one step per 200 ticks.
    if ((loadingAnimTimeTicks += delta) >= 200) {
      loadingAnimTimeTicks = 0;
      loadingAnimFrameIndex = (loadingAnimFrameIndex + 1) % 4;
    }
    // progress runs from 0 to 100 over 2000 ticks
    progress = Animation.lerp(0, 100 << 10, Widget.normalizeRatio(elapsedTicks, 0, 2000)) >> 10;
    // Time is added after progress is computed, so the first update after start shows 0.
    elapsedTicks += delta;
  }

  public static void paint(Graphics g) {
    if (!visible) return;

    Navigator.paint(g);

    ListMenu.drawTitle(g, title);

    // text lines are centered between item 6 and the progress bar
    if (Navigator.state == 1) {
      FrameAnimation upperItem;
      linesTop = (upperItem = Navigator.getItemBounds(6)).getY() + upperItem.height;
      FrameAnimation barItem = Navigator.getItemBounds(5);
      // linesHeight is half the block height, so the block is centred on the midpoint of the gap;
      // for example, a gap from 100 to 180 and 4 lines of 16 give linesTop 140 - 32 = 108.
      linesTop = linesTop + (barItem.getY() - linesTop >> 1) - linesHeight;
    } else {
      linesTop = -1000;
    }

    // draw progress bar
    FrameAnimation progressItem = Navigator.getItemBounds(5);
    if (emptyBar != null && filledBar != null && progressItem.visible) {
      emptyBar.setPosition(Display.screenWidth, progressItem.getY() + (progressItem.getVisibleHeight() / 2));
      emptyBar.draw(g);

      ClipStack.pushClip(g);
      // The filled bar is cut to progress percent of the screen width, so 40 on a 240 px screen
      // shows 96 px; the push and pop restore the clip afterwards.
      g.setClip(0, progressItem.getY(), progress * Display.screenWidth / 100, progressItem.getVisibleHeight());
      filledBar.setPosition(Display.screenWidth, progressItem.getY() + (progressItem.getVisibleHeight() / 2));
      filledBar.draw(g);
      ClipStack.popClip(g);
    }


    // text lines
    if (lines != null) {
      for (int line = 0; line < lines.length; ++line) {
        font.drawStringAligned(g, lines[line], Display.centerX, linesTop + font.getLineHeight() * line, Graphics.TOP | Graphics.HCENTER);
      }
    }

    // footer
    if (footer != null) {
      font.drawStringAligned(g, footer, Display.centerX, Display.screenHeight - (font.getLineHeight() << 1), Graphics.TOP | Graphics.HCENTER);
    }
  }

  /**
   * A null title or text keeps the current one, but the footer is always replaced, so null clears
   * it; text wrapping needs start to have set font first.
   */
  public static void setContent(String newTitle, String newText, String newFooter) {
    if (newTitle != null) {
      title = newTitle;
      GameFlow.fontSmall.stringWidth(title);
    }

    if (newText != null) {
      text = newText;
      char[][] wrapped = GameFlow.fontMedium.wrapText(newText, Display.screenWidth);
      String[] wrappedLines = new String[wrapped[1].length];
      char[] chars = wrapped[0];
      char[] starts = wrapped[1];
      char[] lengths = wrapped[2];

      for (int line = 0; line < wrapped[1].length; ++line) {
        wrappedLines[line] = String.valueOf(chars, starts[line], lengths[line]);
      }

      lines = wrappedLines;
      linesHeight = font.getLineHeight() * (lines.length >> 1);
    }

    footer = newFooter;
  }

/**
 * Top of the text block, recomputed on each paint; -1000 keeps the text off screen until
 * Navigator.state is 1.
 */
private static int linesTop;

/**
 * Half the height of the wrapped text block, set in setContent.
 */
private static int linesHeight;



/**
 * Restarts the progress bar from 0 without touching the texts or sprites.
 */
public static void reset() {
    progress = 0;
    elapsedTicks = 0;
}

public static void refresh() 
{ 
  // Re-lays out the screen and wraps the stored body text again; passing null as the footer clears
  // it.
  if (visible) { Navigator.resetLayout(); setContent( null, text, null ); } }
}
