/*
 * Drives the in-stage HUD from static state: init creates the sprite elements and computes their
 * layout, animate slides them in from off-screen start positions, tick advances animations and
 * handles pointer presses, adjustGauge moves a 0 to 100 gauge on hits and misses, and render draws
 * lanes, bars, score, combo, timed messages and a debug overlay. Every method reads fields that
 * init fills, so init has to run first; relayout recomputes positions from the current Display and
 * Stage values.
 */
import javax.microedition.lcdui.Graphics;

public final class Hud
{
  private static Constants laneLeft;
  private static Constants laneRight;
  private static Constants laneMid;
  private static Constants topBar;
  private static Constants extraBar;
  private static Constants hitCircle;
  public static Constants energyBar;
  private static Constants comboMeter;
  private static Constants ratingIcon;
  private static Constants counter;
  /**
   * Horizontal span the gauge maps onto, taken from laneLeft's measured width minus one.
   */
  private static int travelRange;
  public static int phase = 0;
  private static int gauge;
  /**
   * Shift of laneRight from laneStartX: 0 at gauge 50, negative above it. For example, travelRange
   * 99 at gauge 100 gives (50 - 100) * 99 / 100 = -49.
   */
  private static int gaugeOffset;
  /**
   * A miss moves the gauge twice as far as a hit.
   */
  private static int gainRate = 2;
  private static int lossRate = 4;
  private static int laneStartX;
  private static int laneY;
  private static int counterX;
  private static int barRowY;
  private static int barRowX;
  private static int counterY;
  private static int comboX;
  private static int comboY;
  private static int topBarX;
  private static int topBarY;
  private static SpriteImage titleLabel;
  /**
   * Percent of screen width and height for the top bar's final position.
   */
  private static int xRatio = 2;
  private static int yRatio = 2;
  private static int laneInset = 2;
  public static int textGap = 20;
  /**
   * Off-screen x positions that animate moves the matching elements from.
   */
  private static int laneFromX;
  private static int barRowFromX;
  private static int counterFromX;
  private static int topBarFromX;
  private static int barHeight;
  private static int barWidth;
  private static int barY;
  private static int barX;
  /**
   * Width in pixels of the energy bar that render leaves visible through its clip.
   */
  private static int barFill = 0;
  private static BitmapFont scoreFont;
  private static BitmapFont comboFont;
  public static String[] messages;
  private static String currentText;
  private static String subText;
  /**
   * Milliseconds left for the current message; tick counts it down and render shows the text while
   * it is above zero.
   */
  private static int messageTimer = 0;
  private static int messageDuration = 1500;
  private static int comboMilestone = 0;
  public static boolean showLanes = true;
  public static boolean showPlayfield = true;
  public static boolean showTopBar = true;
  public static boolean showBottomBar = true;
  private static Constants statusIcon;
  public static int ratingOffset = 0;
  /**
   * Time since init, which tick stops advancing at 5000; render uses the first 3000 ms for the
   * intro cue.
   */
  private static long elapsedMillis = 0L;
  private static boolean showIntroCue = true;
  
  public static void init()
  {
    MapData.loadTables();
    
    // Resetting here lets a repeated init start from a half-full gauge with no message showing.
    gauge = 50;
    barFill = 0;
    messageTimer = 0;
    currentText = null;
    subText = null;
    phase = 0;
    
    MapData.loadPageLayer(2, 0);
    MapData.loadPageLayer(2, 4);
    MapData.loadPageLayer(2, 6);
    MapData.loadPageLayer(2, 7);
    MapData.loadPageLayer(2, 5);
    MapData.loadPageLayer(2, 8);
    MapData.loadPageLayer(2, 9);
    MapData.loadPageLayer(2, 10);
    
    topBar = new Constants(2, 0);
    topBar.setAnimation(3);
    topBar.setFrameIndex(0);
    topBar.start();
    
    extraBar = new Constants(2, 0);
    extraBar.play(5, false);
    extraBar.setFrameIndex(0);
    extraBar.stop();
    extraBar.start();
    
    topBarX = Display.screenWidth * xRatio / 100 + ratingOffset;
    topBarY = Display.screenHeight * yRatio / 100;
    // The top bar starts 55 pixels off the left edge; lanes and the bar row start 55 past the
    // right edge.
    topBarFromX = -55;
    topBar.setPosition(topBarFromX, topBarY);
    if (extraBar != null) {
      extraBar.setPosition(topBarFromX, topBarY);
    }
    laneLeft = new Constants(2, 0);
    laneLeft.setAnimation(0);
    laneLeft.setFrameIndex(1);
    laneMid = new Constants(2, 0);
    laneMid.setAnimation(1);
    laneRight = new Constants(2, 0);
    laneRight.setAnimation(2);
    laneRight.setFrameIndex(0);
    // Constants.bounds is read right after updateBounds(), so its values belong to the element
    // measured last; keep each updateBounds() directly before its bounds reads.
    laneLeft.updateBounds();
    travelRange = Constants.bounds[4] - 1;
    laneMid.updateBounds();
    int laneH = Constants.bounds[5];
    // The lane is centred so its right half ends laneInset percent from the right edge. For
    // example, width 240 and lane width 60 give 240 * 98 / 100 - 30 = 205.
    laneStartX = Display.screenWidth * (100 - laneInset) / 100 - (Constants.bounds[4] >> 1);
    laneY = topBarY + (laneH >> 1);
    

    // With gauge at 50 here, gaugeOffset starts at 0.
    gauge = 50;
    gaugeOffset = (50 - gauge) * travelRange / 100;
    
    laneFromX = Display.screenWidth + 55;
    laneLeft.setPosition(laneFromX, laneY);
    laneMid.setPosition(laneFromX, laneY);
    laneRight.setPosition(laneFromX + gaugeOffset, laneY);
    

    hitCircle = new Constants(2, 0);
    hitCircle.setAnimation(6);
    energyBar = new Constants(2, 0);
    energyBar.setAnimation(7);
    comboMeter = new Constants(2, 0);
    comboMeter.play(9, true);
    ratingIcon = new Constants(2, 0);
    ratingIcon.setAnimation(10);
    
    energyBar.updateBounds();
    barHeight = Constants.bounds[5];
    barWidth = Constants.bounds[4];
    barRowX = laneStartX;
    // The bar row sits 4 pixels below the lanes' bottom, with its centre half a bar height lower.
    barRowY = (laneY + (laneH >> 1) + 4 + (barHeight >> 1));
    
    // barX is the bar's right edge; the fill clip in render and the combo meter in setBarFill both
    // extend left from it.
    barX = (barRowX + (barWidth >> 1));
    // barY is the top edge; an odd height moves it up one pixel. For example, row 50 and height 7
    // give 50 - 3 - 1 = 46.
    barY = (barRowY - (barHeight >> 1) - (barHeight % 2 == 0 ? 0 : 1));
    comboY = barRowY;
    barRowFromX = Display.screenWidth + 55;
    
    hitCircle.setPosition(barRowFromX, barRowY);
    energyBar.setPosition(barRowFromX, barRowY);
    ratingIcon.setPosition(barRowFromX, barRowY);
    
    counter = new Constants(2, 0);
    counter.setAnimation(11);
    counter.setFrameIndex(0);
    counterX = Stage.marginLeft + Stage.originX;
    counterY = Stage.marginTop + Stage.originY;
    counterFromX = Display.screenWidth + 26;
    counter.setPosition(counterFromX, counterY);
    if (Stage.lockMultiplier)
    {
      counter.setFrameIndex(9);
      counter.setFrameIndex(7);
    }
    scoreFont = new BitmapFont(144117052141994498L);
    comboFont = new BitmapFont(144117417214214580L);
    
    // Index order matters: setMessage fills a %0 placeholder in entry 0, showStartMessage uses
    // entry 5 and every miss uses entry 8.
    messages = new String[] { Loader.getString(570360397), Loader.getString(570360399), Loader.getString(570360320), Loader.getString(570360274), Loader.getString(570360287), Loader.getString(570360243), Loader.getString(570360296), Loader.getString(570360260), Loader.getString(570360276) };
    


    statusIcon = new Constants(2, 0);
    statusIcon.setAnimation(15);
    statusIcon.updateBounds();
    titleLabel = new SpriteImage(Loader.loadResource(33554901));
    
    // showIntroCue is not reset here, so once cleared the hint text stays hidden on later inits
    // while the title label still blinks.
    elapsedMillis = 0;
  }
  
  public static void tick(int tdelta)
  {
    if (extraBar != null) {
      extraBar.update(tdelta);
    }
    if (energyBar != null) {
      energyBar.update(tdelta);
    }
    if (comboMeter != null) {
      comboMeter.update(tdelta);
    }
    // The timer may go below zero; only a positive value shows a message.
    if (messageTimer > 0) {
      messageTimer -= tdelta;
    }
    // A press inside the top-right third of the screen sets LevelScreen.isTransitioning.
    if (InputState.pressed)
    {
      // Re-measure right before the test because Constants.bounds holds whatever element was
      // measured last; a press on the status icon queues action 512.
      statusIcon.updateBounds();
      if (Cursors.containsPoint(InputState.pointerX, InputState.pointerY, Constants.bounds[0], Constants.bounds[1], Constants.bounds[4], Constants.bounds[5])) {
        Input.queueAction(512);
      }
      int thirdW = Display.screenWidth / 3;
      int thirdH = Display.screenHeight / 3;
      if (Cursors.containsPoint(InputState.pointerX, InputState.pointerY, Display.screenWidth - thirdW, 0, thirdW, thirdH)) {
        LevelScreen.isTransitioning = true;
      }
    }
    // Counting stops once 5000 is reached, well past the 3000 ms that render checks.
    if (elapsedMillis < 5000L) {
      elapsedMillis += tdelta;
    }
  }
  
  public static void adjustGauge(boolean add)
  {
    if (add)
    {
      if (gauge < 100)
      {
        // Crossing 33 upward sets phase 2; the else-if lets one call handle only one threshold
        // crossing.
        if ((gauge < 33) && (gauge + gainRate >= 33))
        {
          laneLeft.setFrameIndex(1);
          phase = 2;
        }
        else if ((gauge < 66) && (gauge + gainRate >= 66))
        {
          laneLeft.setFrameIndex(2);
        }
        // Clamped at 100; for example, 99 + 2 gives 100.
        if ((gauge += gainRate) >= 100) {
          gauge = 100;
        }
        gaugeOffset = (50 - gauge) * travelRange / 100;
        // laneRight's x tracks the gauge; animate and snapToFinal add the same gaugeOffset.
        laneRight.posX = (laneStartX + gaugeOffset);
      }
      // Only a combo of exactly 25 restarts extraBar, and only if it has stopped.
      if ((extraBar != null) && (Stage.combo == 25)) {
        if (!extraBar.isPlaying()) {
          extraBar.play(5, false);
        }
      }
      // Every 50th combo shows message 0 with this count and sets Stage.characterState to 2.
      if ((Stage.combo != 0) && (Stage.combo % 50 == 0))
      {
        comboMilestone = Stage.combo;
        setMessage(0, -1);
        Stage.characterState = 2;
        return;
      }
    }
    else if (!add)
    {
      // Every miss shows message 8, even when the gauge is already empty.
      setMessage(8, -1);
      if (gauge > 0)
      {
        // Crossing 33 downward sets phase 1; unlike the hit path, both thresholds are checked
        // independently.
        if ((gauge >= 33) && (gauge - lossRate < 33))
        {
          laneLeft.setFrameIndex(0);
          phase = 1;
        }
        if ((gauge >= 66) && (gauge - lossRate < 66))
        {
          laneLeft.setFrameIndex(1);
        }
        // Clamped at 0; for example, 2 - 4 gives 0.
        if ((gauge -= lossRate) < 0) {
          gauge = 0;
        }
        gaugeOffset = (50 - gauge) * travelRange / 100;
        laneRight.posX = (laneStartX + gaugeOffset);
      }
      else if (gauge == 0)
      {
        // The miss that brings gauge to 0 does not end the stage; only a later miss at 0 can, and
        // only while lastMode is 0.
        if (LevelScreen.lastMode == 0) {
          Stage.state = 2;
        }
      }
      // A miss stops the extraBar animation that a combo of 25 started.
      if (extraBar != null) {
        if (extraBar.isPlaying()) {
          extraBar.stop();
        }
      }
    }
  }
  
  public static void refreshIcon(boolean showProgress)
  {
    if (showProgress)
    {
      // Progress 0 selects the last frame; otherwise the progress picks tenths of it. For example,
      // max 20 at progress 3 gives 6.
      int frame = Stage.multiplierProgress == 0 ? counter.size() - 1 : Stage.multiplierProgress * ((counter.size() - 1) / 10);
      
      counter.setFrameIndex(frame);
      // At progress 0, updateIconFrame replaces the last frame just set with the multiplier frame
      // when the multiplier is 1 to 4.
      if (Stage.multiplierProgress == 0) {
        updateIconFrame();
      }
    }
    else
    {
      // Without progress the counter resets to frame 0, then the multiplier frame applies.
      counter.setFrameIndex(0);
      updateIconFrame();
    }
  }
  
  public static void setBarFill(int progress)
  {
    // For example, barWidth 80 at progress 50 gives 40 pixels.
    barFill = (progress * barWidth / 100);
    // The combo meter follows the left end of the fill only from 50 or during fever; otherwise its
    // position stays as it was.
    if (progress >= 50) {
      comboX = (barX - barFill);
      comboMeter.setPosition(comboX, comboY);
    }
    else if (Stage.feverActive)
    {
      comboX = (barX - barFill);
      comboMeter.setPosition(comboX, comboY);
    }
  }
  
  public static void showStartMessage()
  {
    updateIconFrame();
    setMessage(5, -1);
  }
  
  public static void clearBar()
  {
    updateIconFrame();
    barFill = 0;
  }
  
  public static void setMessage(int main, int sub)
  {
    if (main == 0) {
      // Message 0 carries a %0 placeholder that becomes comboMilestone.
      currentText = ListUtil.replace(messages[main], "%0", "" + comboMilestone);
    } else {
      currentText = messages[main];
    }
    // A sub index of -1 means no second line.
    if (sub != -1) {
      subText = messages[sub];
    } else {
      subText = null;
    }
    // Each call restarts the 1500 ms display time.
    messageTimer = messageDuration;
  }
  
  // slides the HUD elements in from off-screen over 750 ms
  public static boolean animate(int elapsed)
  {
    // Returns true once the slide is over and every element sits at its final place.
    if (elapsed > 750)
    {
      snapToFinal();
      return true;
    }
    // For example, elapsed 375 gives 50, and lanes moving from 295 to 205 land at 295 + (205 -
    // 295) * 50 / 100 = 250.
    int percent = elapsed * 100 / 750;
    

    int newX = laneFromX + (laneStartX - laneFromX) * percent / 100;
    laneLeft.setPosition(newX, laneY);
    
    laneRight.setPosition(newX + gaugeOffset, laneY);
    laneMid.setPosition(newX, laneY);
    

    // The bar row moves with the lanes' x, since its final barRowX equals laneStartX.
    hitCircle.setPosition(newX, barRowY);
    energyBar.setPosition(newX, barRowY);
    ratingIcon.setPosition(newX, barRowY);
    int topBarPos = topBarFromX + (topBarX - topBarFromX) * percent / 100;
    topBar.setPosition(topBarPos, topBarY);
    if (extraBar != null) {
      extraBar.setPosition(topBarPos, topBarY);
    }
    int counterPos = counterFromX + (counterX - counterFromX) * percent / 100;
    counter.setPosition(counterPos, counterY);
    
    // The displayed score counts up from startScore toward targetScores[0] in step with the slide.
    Stage.displayScore = (Stage.startScore + (Stage.targetScores[0] - Stage.startScore) * percent / 100);
    
    return false;
  }
  
  public static void drawIcon(Graphics g)
  {
    counter.draw(g);
  }
  
  public static void render(Graphics g, boolean fullRender)
  {
    if (showLanes)
    {
      laneLeft.draw(g);
      laneRight.draw(g);
      // laneMid is drawn twice per frame, here at laneLeft's place and later at hitCircle's, so it
      // is repositioned before each draw.
      laneMid.setPosition(laneLeft.posX, laneLeft.posY);
      laneMid.draw(g);
    }
    if (showBottomBar) {
      extraBar.draw(g);
      // The score is right-aligned in the top bar, where this bar is drawn too; the combo goes
      // just under it.
      extraBar.updateBounds();
      drawCombo(g, Constants.bounds[2], Constants.bounds[3] + (comboFont.getLineHeight() >> 1));
    }
    if (showTopBar) {
      topBar.draw(g);
      // Re-measured because the shared bounds may still hold extraBar's values.
      topBar.updateBounds();
      drawScore(g, Constants.bounds[2], (Constants.bounds[1] + Constants.bounds[3]) >> 1);
    }
    if (showPlayfield)
    {
      hitCircle.draw(g);
      // The clip exposes only the barFill pixels left of barX, so the bar appears to fill
      // leftward; the full-screen clip is restored right after so later draws are not cut.
      g.setClip(barX - barFill, barY, barFill, barHeight);
      energyBar.draw(g);
      g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
      
      ratingIcon.draw(g);
      laneMid.setPosition(hitCircle.posX, hitCircle.posY);
      laneMid.draw(g);
      if (Stage.energy >= 50) {
        comboMeter.draw(g);
      } else if (Stage.feverActive) {
        comboMeter.draw(g);
      }
      // The soft key image width is divided into three equal parts, and both the call and the hint
      // text position use that part width.
      int softKeyImageWidth = Input.softKeyImages.getWidth() / 3;
      int softKeyImageHeight = Input.softKeyImages.getHeight();
      Input.softKeyImages.drawRegion(g, softKeyImageWidth * 2, softKeyImageWidth, softKeyImageHeight, barX + softKeyImageWidth * 2, barY + 2 * barHeight, Graphics.TOP | Graphics.RIGHT);
      if (elapsedMillis < 3000L)
      {
        // The title label blinks during the first 3 seconds, showing from 251 to 749 ms of each
        // second.
        if ((elapsedMillis % 1000L < 750L) && (elapsedMillis % 1000L > 250L)) {
          titleLabel.draw(g, barX, barY + 2 * barHeight, Graphics.TOP | Graphics.RIGHT);
        }
        if (showIntroCue) {
          LevelScreen.fontHint.drawStringAligned(g, Loader.getString(570360323), barX - softKeyImageWidth - 5, barY + 2 * barHeight + softKeyImageHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
        }
      }
      else
      {
        // Once cleared, nothing in this class sets showIntroCue back to true.
        showIntroCue = false;
      }
      if (Stage.energy >= 50) {
        statusIcon.setAnimation(14);
      } else {
        statusIcon.setAnimation(15);
      }
      statusIcon.setPosition(Stage.marginRight + Stage.originX, Stage.marginBottom + Stage.originY);
      statusIcon.draw(g);
    }
    // Messages draw only on full renders, though tick still counts their time down.
    if ((messageTimer > 0) && 
      (fullRender))
    {
      LevelScreen.fontHint.drawStringAligned(g, currentText, Display.centerX, Display.bottomY - textGap, Graphics.HCENTER | Graphics.VCENTER);
      if (subText != null) {
        LevelScreen.fontHint.drawStringAligned(g, subText, Display.centerX, Display.bottomY - textGap + LevelScreen.fontHint.getLineHeight(), Graphics.HCENTER | Graphics.VCENTER);
      }
    }
    if (Stage.debugToggle)
    {
      g.setColor(65280);
      g.drawString("BaseScore: " + Stage.baseScore, 10, 60, 0);
      g.drawString("Hit notes: " + Stage.hitNotes, 10, 75, 0);
      g.drawString("Missed notes: " + Stage.missedNotes, 10, 90, 0);
      // Stage.grade is written here only while the debug overlay is drawn.
      if (Stage.score > Stage.perfectScore) {
        Stage.grade = 5;
      } else if (Stage.score > Stage.excellentScore) {
        Stage.grade = 4;
      } else if (Stage.score > Stage.greatScore) {
        Stage.grade = 3;
      } else if (Stage.score > Stage.goodScore) {
        Stage.grade = 2;
      } else {
        Stage.grade = 1;
      }
      g.drawString("Current Star rating: " + Stage.grade, 10, 105, 0);
      // fpsTenths holds tenths, so 157 prints as 15.7.
      g.drawString("FPS: " + String.valueOf(GameFlow.fpsTenths / 10) + "." + String.valueOf(GameFlow.fpsTenths % 10), 10, Display.screenHeight - 20, 0);
    }
  }
  
  public static void drawScore(Graphics g, int cx, int cy)
  {
    scoreFont.drawStringAligned(g, "" + Stage.score, cx, cy, Graphics.VCENTER | Graphics.RIGHT);
  }
  
  public static void drawCombo(Graphics g, int cx, int cy)
  {
    // The combo count is hidden below 25.
    if (Stage.combo >= 25) {
      comboFont.drawStringAligned(g, "" + Stage.combo, cx, cy, Graphics.VCENTER | Graphics.RIGHT);
    }
  }
  
  private static void snapToFinal()
  {
    laneLeft.setPosition(laneStartX, laneY);
    laneRight.setPosition(laneStartX + gaugeOffset, laneY);
    laneMid.setPosition(laneStartX, laneY);
    topBar.setPosition(topBarX, topBarY);
    if (extraBar != null) {
      extraBar.setPosition(topBarX, topBarY);
    }
    energyBar.setPosition(barRowX, barRowY);
    hitCircle.setPosition(barRowX, barRowY);
    // comboX keeps the value setBarFill last set, or 0 before any call.
    comboMeter.setPosition(comboX, comboY);
    ratingIcon.setPosition(barRowX, barRowY);
    counter.setPosition(counterX, counterY);
  }
  
  private static void updateIconFrame()
  {
    // A multiplier outside 1..4 leaves the current sequence playing.
    if (Stage.feverActive) {
      if (Stage.multiplier == 1) {
        counter.setFrameIndex(5);
      } else if (Stage.multiplier == 2) {
        counter.setFrameIndex(8);
      } else if (Stage.multiplier == 3) {
        counter.setFrameIndex(9);
      } else if (Stage.multiplier == 4) {
        counter.setFrameIndex(10);
      }
    } else {
      if (Stage.multiplier == 1) {
        counter.setFrameIndex(0);
      } else if (Stage.multiplier == 2) {
        counter.setFrameIndex(4);
      } else if (Stage.multiplier == 3) {
        counter.setFrameIndex(6);
      } else if (Stage.multiplier == 4) {
        counter.setFrameIndex(7);
      }
    }
  }
  
  public static void relayout()
  {
    topBarX = Display.screenWidth * xRatio / 100 + ratingOffset;
    topBarY = Display.screenHeight * yRatio / 100;
    
    // Only the lanes are re-measured; barWidth and barHeight keep their init values.
    laneMid.updateBounds();
    int laneH = Constants.bounds[5];
    laneStartX = Display.screenWidth * (100 - laneInset) / 100 - (Constants.bounds[4] >> 1);
    laneY = topBarY + (laneH >> 1);
    
    barRowX = laneStartX;
    barRowY = (laneY + (laneH >> 1) + 4 + (barHeight >> 1));
    barX = (barRowX + (barWidth >> 1));
    barY = (barRowY - (barHeight >> 1) - (barHeight % 2 == 0 ? 0 : 1));
    comboY = barRowY;
    counterX = Stage.marginLeft + Stage.originX;
    counterY = Stage.marginTop + Stage.originY;
    // Elements are moved only when LevelScreen.state is above 105; otherwise only the stored
    // targets change.
    if (LevelScreen.state > 105) {
      snapToFinal();
    }
  }
}
