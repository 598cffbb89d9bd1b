/*
 * Runs the per-frame update and drawing of several overlay screens and their shared touch buttons,
 * all through static state. update and render visit the same screens in the same order. The menu
 * list, name entry, saved-slot browser and load/results screen are handled inline, and the rest
 * are passed to their own update and paint. Taps on visible buttons, page arrows and the list
 * scrollbar become key bits or queued actions (256 up, 128 down, 64 previous, 32 next), so screens
 * treat touch and keys alike. initialize must run before resetState, which moves the four buttons
 * without null checks. One set of marquee fields serves every scrolling text.
 */
import javax.microedition.lcdui.Graphics;

public final class Cursors {
   /**
    * The four scrollbar sprites are loaded once by initialize. drawScrollbar draws nothing until
    * all four are non-null.
    */
   private static SpriteImage scrollTopArrow = null;
   private static SpriteImage scrollTrack = null;
   private static SpriteImage scrollBottomArrow = null;
   private static SpriteImage scrollThumb = null;
   /**
    * The four buttons are created by initialize. Each matching Visible flag gates both drawing in
    * render and the tap-to-key mapping in update.
    */
   public static Constants upButton;
   public static Constants downButton;
   public static Constants prevButton;
   public static Constants nextButton;
   public static boolean upButtonVisible = false;
   public static boolean downButtonVisible = false;
   public static boolean prevButtonVisible = false;
   public static boolean nextButtonVisible = false;
   public static Constants pageLeftButton;
   public static Constants pageRightButton;
   /**
    * Set by initArrows and cleared by resetState. It gates updating, tapping and drawing of the
    * two page buttons.
    */
   private static boolean arrowsVisible = false;
   /**
    * Marquee phases: 0 idle, 1 first pause, 2 scrolling left, 3 pause at the end, 4 scrolling
    * back. All drawMarqueeText calls share these fields, so two overflowing texts drawn in one
    * frame share one offset and timer.
    */
   private static int marqueeState;
   private static long marqueeTimestamp;
   private static int marqueeX;
   private static int marqueeSpeed;

   public static void initialize() {
      Loader.release(0);
      Loader.release(0);
      Loader.release(0);
      Loader.release(0);
      // Each button gets its own animation and starts at the origin. render later moves prev and
      // next under their layout items, and resetState parks all four at -1000.
      upButton = new Constants(3, 0);
      upButton.setAnimation(8);
      upButton.setPosition(0, 0);
      upButton.start();
      downButton = new Constants(3, 0);
      downButton.setAnimation(9);
      downButton.setPosition(0, 0);
      downButton.start();
      prevButton = new Constants(3, 0);
      prevButton.setAnimation(10);
      prevButton.setPosition(0, 0);
      prevButton.start();
      nextButton = new Constants(3, 0);
      nextButton.setAnimation(11);
      nextButton.setPosition(0, 0);
      nextButton.start();
      resetMarquee();
      // Loader.loading is held true only around the resource loads. The null checks mean a
      // repeated initialize keeps the sprites it already has.
      Loader.loading = true;
      if (scrollTopArrow == null) {
         scrollTopArrow = new SpriteImage(Loader.loadResource(33554817));
      }

      if (scrollTrack == null) {
         scrollTrack = new SpriteImage(Loader.loadResource(33554827));
      }

      if (scrollBottomArrow == null) {
         scrollBottomArrow = new SpriteImage(Loader.loadResource(33554850));
      }

      if (scrollThumb == null) {
         scrollThumb = new SpriteImage(Loader.loadResource(33554966));
      }

      Loader.loading = false;
   }

   public static void initArrows() {
      // The page buttons are created lazily, once, and start off-screen at -1000 until other code
      // positions them.
      if (pageLeftButton == null) {
         pageLeftButton = new Constants(3, 0);
         pageLeftButton.setAnimation(28);
         pageLeftButton.setPosition(-1000, -1000);
         pageLeftButton.start();
      }

      if (pageRightButton == null) {
         pageRightButton = new Constants(3, 0);
         pageRightButton.setAnimation(29);
         pageRightButton.setPosition(-1000, -1000);
         pageRightButton.start();
      }

      arrowsVisible = true;
   }

   public static void update(int elapsed) {
      ListMenu.update(elapsed);
      ScrollList.update(elapsed);
      if (MenuScreen.visible) {
         Navigator.update(elapsed);
         // Held up (256) moves the list one row up, stopped at 0. Held down (128) moves it one row
         // down, stopped at entryCount - visibleRows. For example, 12 entries and 5 visible rows
         // give a highest offset of 7.
         if (Input.wasHeld(256)) {
            MenuScreen.scrollOffset--;
            MenuScreen.scrollOffset = Math.max(0, MenuScreen.scrollOffset);
            // The click sound plays only when sound is unmuted and ready. stopAll first keeps
            // repeated key presses from overlapping the sound.
            if (!Display.soundMuted && GameFlow.soundReady) {
               SoundPlayer.stopAll();
               SoundPlayer.play(0);
            }
         } else if (Input.wasHeld(128)) {
            MenuScreen.scrollOffset = Math.min(++MenuScreen.scrollOffset, MenuScreen.entryCount - MenuScreen.visibleRows);
            if (!Display.soundMuted && GameFlow.soundReady) {
               SoundPlayer.stopAll();
               SoundPlayer.play(0);
            }
         }

         // 64 and 32 page through ScoreTableLoader.entries with wraparound; with pageCount 3,
         // going back from 0 lands on 2. Each page change reloads the list from that entry's
         // labels and values.
         if (Input.wasHeld(64)) {
            if (--MenuScreen.currentIndex < 0) {
               MenuScreen.currentIndex = MenuScreen.pageCount - 1;
            }

            MenuScreen.setEntries(ScoreTableLoader.entries[MenuScreen.currentIndex].labels, ScoreTableLoader.entries[MenuScreen.currentIndex].values);
            if (!Display.soundMuted && GameFlow.soundReady) {
               SoundPlayer.stopAll();
               SoundPlayer.play(0);
            }
         } else if (Input.wasHeld(32)) {
            if (++MenuScreen.currentIndex >= MenuScreen.pageCount) {
               MenuScreen.currentIndex = 0;
            }

            MenuScreen.setEntries(ScoreTableLoader.entries[MenuScreen.currentIndex].labels, ScoreTableLoader.entries[MenuScreen.currentIndex].values);
            if (!Display.soundMuted && GameFlow.soundReady) {
               SoundPlayer.stopAll();
               SoundPlayer.play(0);
            }
         }

         // A press inside the list records its y in dragAnchorY as the drag anchor. The drag is handled
         // only while the list has more entries than visible rows.
         if (InputState.pressed) {
            if (containsPoint(InputState.pointerX, InputState.pointerY, MenuScreen.screenX, MenuScreen.screenY, MenuScreen.screenWidth, MenuScreen.screenHeight)) {
               MenuScreen.dragAnchorY = InputState.pointerY;
               MenuScreen.pressedInList = true;
            } else {
               MenuScreen.pressedInList = false;
            }
         } else if (InputState.pointerDown && MenuScreen.pressedInList && MenuScreen.visibleRows != MenuScreen.entryCount) {
            int dragDelta;
            // A drag scrolls one row once the pointer is more than one line height from the
            // anchor, and dragging down scrolls up. The anchor then moves exactly one line height
            // toward the pointer, so the rest carries over. With line height 10, anchor 100 and
            // pointer 125, the list scrolls one row and the anchor becomes 110. Next frame the
            // delta is 15, so it scrolls again and the anchor becomes 120. At most one row moves
            // per frame.
            if (Math.abs(dragDelta = InputState.pointerY - MenuScreen.dragAnchorY) > MenuScreen.font.getLineHeight()) {
               if (dragDelta > 0) {
                  MenuScreen.scrollOffset--;
                  MenuScreen.scrollOffset = Math.max(0, MenuScreen.scrollOffset);
               } else {
                  MenuScreen.scrollOffset = Math.min(++MenuScreen.scrollOffset, MenuScreen.entryCount - MenuScreen.visibleRows);
               }

               MenuScreen.dragAnchorY += dragDelta / Math.abs(dragDelta) * MenuScreen.font.getLineHeight();
            }
         }
      }

      Banner.update(elapsed);
      LoadingScreen.update(elapsed);
      if (NameEntry.active) {
         Navigator.update(elapsed);
         // 32 and 64 move the name cursor right and left, wrapping at both ends of nameChars.
         if (Input.wasHeld(32)) {
            if (++NameEntry.cursor >= NameEntry.nameChars.length) {
               NameEntry.cursor = 0;
            }
         } else if (Input.wasHeld(64)) {
            if (--NameEntry.cursor < 0) {
               NameEntry.cursor = NameEntry.nameChars.length - 1;
            }
         } else if (Input.wasHeld(128)) {
            // 128 steps the letter up from A to Z, and 256 steps it down. Past the end a slot
            // becomes a space, and a space becomes A (going up) or Z (going down). Slot 0 skips
            // the space and wraps straight between A and Z, so the first character is never blank.
            if (NameEntry.nameChars[NameEntry.cursor] == ' ') {
               NameEntry.nameChars[NameEntry.cursor] = 65;
            } else if (NameEntry.nameChars[NameEntry.cursor] == 'Z') {
               if (NameEntry.cursor != 0) {
                  NameEntry.nameChars[NameEntry.cursor] = ' ';
               } else {
                  NameEntry.nameChars[NameEntry.cursor] = 65;
               }
            } else {
               NameEntry.nameChars[NameEntry.cursor]++;
            }
         } else if (Input.wasHeld(256)) {
            if (NameEntry.nameChars[NameEntry.cursor] == ' ') {
               NameEntry.nameChars[NameEntry.cursor] = 90;
            } else if (NameEntry.nameChars[NameEntry.cursor] == 'A') {
               if (NameEntry.cursor != 0) {
                  NameEntry.nameChars[NameEntry.cursor] = ' ';
               } else {
                  NameEntry.nameChars[NameEntry.cursor] = 90;
               }
            } else {
               NameEntry.nameChars[NameEntry.cursor]--;
            }
         }
      }

      if (Persistence.loaded) {
         // State 5 is a slide between slots. When advance reports it finished, the pending mode is
         // applied: 2 selects the next index and 1 the previous. The label is then rewrapped to
         // screen width and mode returns to 0. Until then only the four arrow sprites animate.
         if (Navigator.state == 5) {
            if (Navigator.currentScreen.advance(elapsed)) {
               Navigator.setState(1);
               if (Persistence.mode == 2) {
                  Persistence.selectedIndex = Persistence.nextIndex(Persistence.selectedIndex);
               } else if (Persistence.mode == 1) {
                  Persistence.selectedIndex = Persistence.prevIndex(Persistence.selectedIndex);
               }

               ListMenu.lineIndexes = GameFlow.fontMedium.wrapText(Persistence.labels[Persistence.selectedIndex], Display.screenWidth);
               Persistence.mode = 0;
            } else {
               Persistence.downSpriteOn.update(elapsed);
               Persistence.upSpriteOn.update(elapsed);
               Persistence.rightSpriteOn.update(elapsed);
               Persistence.leftSpriteOn.update(elapsed);
            }
         } else {
            Navigator.update(elapsed);
         }

         // Slot switching needs at least two slots. A new slide starts only while mode is 0, so a
         // key pressed during a slide is ignored. Right (32) uses transition sequence 4 and left
         // (64) uses 2.
         if (Persistence.slotCount > 1) {
            if (Input.wasHeld(32) && Persistence.mode == 0) {
               Navigator.transitionSequence = 4;
               Navigator.setState(5);
               Persistence.mode = 2;
               Persistence.updateArrows();
            } else if (Input.wasHeld(64) && Persistence.mode == 0) {
               Navigator.transitionSequence = 2;
               Navigator.setState(5);
               Persistence.mode = 1;
               Persistence.updateArrows();
            }
         }
      }

      SelectionMenu.update(elapsed);
      if (LoadState.active) {
         Navigator.update(elapsed);
      }

      ScrollListScreen.update(elapsed);
      // These null checks let update run before initialize has created the buttons.
      if (prevButton != null) {
         prevButton.update(elapsed);
      }

      if (nextButton != null) {
         nextButton.update(elapsed);
      }

      if (upButton != null) {
         upButton.update(elapsed);
      }

      if (downButton != null) {
         downButton.update(elapsed);
      }

      // Touches near a visible button count as the matching key press.
      if (InputState.pressed && downButton != null && upButton != null) {
         // updateBounds fills the shared static Constants.bounds, so each button's values must be
         // read right after its own call. Indices 0 and 1 are the left and top, 4 and 5 the width
         // and height.
         downButton.updateBounds();
         int left = Constants.bounds[0];
         int top = Constants.bounds[1];
         int width = Constants.bounds[4];
         int height = Constants.bounds[5];
         // The tap area is the button's bounds grown by 8 pixels on every side. A button at left
         // 100 with width 20 accepts x from 92 to 128. A hidden button never reacts to taps.
         if (downButtonVisible && containsPoint(InputState.pointerX, InputState.pointerY, left - 8, top - 8, width + 16, height + 16)) {
            // ORing the bit into newKeys makes the tap look like a fresh key press to code that
            // reads newKeys later in the frame.
            Input.newKeys |= 128;
         }

         upButton.updateBounds();
         left = Constants.bounds[0];
         top = Constants.bounds[1];
         width = Constants.bounds[4];
         height = Constants.bounds[5];
         if (upButtonVisible && containsPoint(InputState.pointerX, InputState.pointerY, left - 8, top - 8, width + 16, height + 16)) {
            Input.newKeys |= 256;
         }

         prevButton.updateBounds();
         left = Constants.bounds[0];
         top = Constants.bounds[1];
         width = Constants.bounds[4];
         height = Constants.bounds[5];
         if (prevButtonVisible && containsPoint(InputState.pointerX, InputState.pointerY, left - 8, top - 8, width + 16, height + 16)) {
            Input.newKeys |= 64;
         }

         nextButton.updateBounds();
         left = Constants.bounds[0];
         top = Constants.bounds[1];
         width = Constants.bounds[4];
         height = Constants.bounds[5];
         if (nextButtonVisible && containsPoint(InputState.pointerX, InputState.pointerY, left - 8, top - 8, width + 16, height + 16)) {
            Input.newKeys |= 32;
         }
      }

      if (arrowsVisible && pageRightButton != null && pageLeftButton != null) {
         pageLeftButton.update(elapsed);
         pageRightButton.update(elapsed);
         if (InputState.pressed) {
            pageLeftButton.updateBounds();
            int left = Constants.bounds[0];
            int top = Constants.bounds[1];
            int width = Constants.bounds[4];
            int height = Constants.bounds[5];
            // Unlike the four buttons, the page arrows use their exact bounds with no margin. Left
            // maps to 64 and right to 32.
            if (containsPoint(InputState.pointerX, InputState.pointerY, left, top, width, height)) {
               Input.newKeys |= 64;
            }

            pageRightButton.updateBounds();
            left = Constants.bounds[0];
            top = Constants.bounds[1];
            width = Constants.bounds[4];
            height = Constants.bounds[5];
            if (containsPoint(InputState.pointerX, InputState.pointerY, left, top, width, height)) {
               Input.newKeys |= 32;
            }
         }
      }
   }

   public static void render(Graphics g) {
      ListMenu.paint(g);
      ScrollList.paint(g);
      int lineHeight;
      // Layout items are looked up by their ids. Each block draws only when its item is visible,
      // and a hidden item leaves the y values below at 0.
      if (MenuScreen.visible) {
         lineHeight = MenuScreen.font.getLineHeight();
         ClipStack.resetClip(g);
         ClipStack.fillScreen(g, 1516846);
         Navigator.paint(g);
         ListMenu.drawTitle(g, MenuScreen.title);
         int buttonY = 0;
         int hintY = 0;
         FrameAnimation bounds;
         if ((bounds = Navigator.getItemBounds(15)).visible) {
            hintY = bounds.getY();
            GameFlow.fontSmall.drawStringAligned(g, MenuScreen.playerName, MenuScreen.screenX, hintY, Graphics.TOP | Graphics.LEFT);
            GameFlow.fontSmall.drawStringAligned(g, MenuScreen.statusText, MenuScreen.screenX + MenuScreen.screenWidth, hintY, Graphics.TOP | Graphics.RIGHT);
         }

         if ((bounds = Navigator.getItemBounds(9)).visible) {
            // buttonY is the centre line of the small-font footer text. It places the marquee and,
            // further down, the prev and next buttons.
            buttonY = bounds.getY() + GameFlow.fontSmall.getLineHeight() / 2;
            drawMarqueeText(g, MenuScreen.footerText, bounds.getX(), buttonY, bounds.getVisibleWidth(), GameFlow.fontSmall, Graphics.HCENTER | Graphics.VCENTER);
            if (MenuScreen.currentIndex != MenuScreen.startIndex) {
               LevelProgress progress = EntryStore.findEntryById(ScoreTableLoader.entries[MenuScreen.currentIndex].id);
               int textBottom = buttonY + (GameFlow.fontSmall.getLineHeight() >> 1);
               // Icons sit halfway between the footer text's bottom and the hint row. With buttonY
               // 50, line height 12 and hintY 80, textBottom is 56 and iconY is 56 + (24 >> 1) =
               // 68. Subtraction binds before the shift.
               int iconY = textBottom + (hintY - textBottom >> 1);

               // Each row of bestScores can show up to three icons, at the left, the centre and
               // the right. Every row uses the same positions, so a later row draws over an
               // earlier one.
               for(int i = 0; i < progress.bestScores.length; i++) {
                  if (progress.bestScores[i][0] > 0) {
                     ScrollListScreen.optionIcon1.setPosition(bounds.getX() + ScrollListScreen.headerHeight / 2, iconY);
                     ScrollListScreen.optionIcon1.draw(g);
                  }

                  if (progress.bestScores[i][1] > 0) {
                     ScrollListScreen.optionIcon2.setPosition(Display.centerX, iconY);
                     ScrollListScreen.optionIcon2.draw(g);
                  }

                  if (progress.bestScores[i][2] > 0) {
                     ScrollListScreen.optionIcon3.setPosition(bounds.getX() + bounds.getVisibleWidth() - ScrollListScreen.headerHeight / 2, iconY);
                     ScrollListScreen.optionIcon3.draw(g);
                  }
               }
            }
         }

         if ((bounds = Navigator.getItemBounds(13)).visible) {
            prevButton.setPosition(bounds.getX() + bounds.getVisibleWidth() / 2, buttonY);
         }

         if ((bounds = Navigator.getItemBounds(14)).visible) {
            nextButton.setPosition(bounds.getX() + bounds.getVisibleWidth() / 2, buttonY);
         }

         if ((bounds = Navigator.getItemBounds(17)).visible) {
            GameFlow.fontSmall.drawString(g, "#" + MenuScreen.prefixText, MenuScreen.screenX, bounds.getY());
         }

         if ((bounds = Navigator.getItemBounds(10)).visible) {
            // screenX and screenWidth are written back to MenuScreen here. The drag hit test in
            // update therefore follows the layout from the last render.
            MenuScreen.screenX = bounds.getX();
            int y = bounds.getY();
            MenuScreen.screenWidth = bounds.getVisibleWidth();

            // Each visible row draws the label in the large font, the entry just after the label's
            // width, and the value right-aligned. Rows are one line height apart plus 5 pixels,
            // with no extra gap after the last row.
            for(int row = MenuScreen.scrollOffset; row < MenuScreen.scrollOffset + MenuScreen.visibleRows; row++) {
               GameFlow.fontLarge.drawString(g, MenuScreen.itemLabels[row], MenuScreen.screenX, y);
               int labelWidth = GameFlow.fontLarge.stringWidth(MenuScreen.itemLabels[row]);
               MenuScreen.font.drawStringAligned(g, MenuScreen.entries[row], MenuScreen.screenX + labelWidth, y, Graphics.TOP | Graphics.LEFT);
               GameFlow.fontLarge.drawStringAligned(g, new StringBuffer().append(MenuScreen.entryValues[row]).append("").toString(), MenuScreen.screenX + MenuScreen.screenWidth, y, Graphics.TOP | Graphics.RIGHT);
               y += lineHeight;
               if (row != MenuScreen.scrollOffset + MenuScreen.visibleRows - 1) {
                  y += 5;
               }
            }

            if (MenuScreen.entries == null || MenuScreen.entries.length == 0) {
               MenuScreen.font.drawStringAligned(g, MenuScreen.helpText, Display.centerX, y, Graphics.TOP | Graphics.HCENTER);
            }

            if (MenuScreen.entryCount > MenuScreen.visibleRows) {
               // The thumb position is a percentage of the scrollable range. Offset 3 of 12 - 5
               // gives 300 / 7 = 42, and offset 7 gives 100. The divisor is positive because of
               // the check above.
               drawScrollbar(g, MenuScreen.scrollOffset * 100 / (MenuScreen.entryCount - MenuScreen.visibleRows));
            }
         }
      }

      Banner.paint(g);
      LoadingScreen.paint(g);
      NameEntry.paint(g);
      Persistence.paint(g);
      SelectionMenu.paint(g);
      if (LoadState.active) {
         lineHeight = LoadState.font.getLineHeight();
         // readBounds fills rect for a layout item and reports whether the item is visible.
         // rect[0] is x, and the indexY, indexWidth and indexHeight fields give the other slots.
         int[] rect = new int[Navigator.indexCount];
         ClipStack.fillScreen(g, 1516846);
         Navigator.paint(g);
         ListMenu.drawTitle(g, LoadState.title);
         if (Navigator.readBounds(14, rect)) {
            // This offset centres the two subtitle lines vertically in the box. A height of 40
            // with line heights 16 and 12 gives (40 - 28) >> 1 = 6.
            int offset = rect[Navigator.indexHeight] - (GameFlow.fontMedium.getLineHeight() + GameFlow.fontSmall.getLineHeight()) >> 1;
            drawMarqueeText(g, LoadState.subtitleA, 0, rect[Navigator.indexY] + offset, Display.screenWidth, GameFlow.fontSmall, Graphics.HCENTER);
            GameFlow.fontMedium.drawStringAligned(g, LoadState.subtitleB, Display.centerX, rect[Navigator.indexY] + GameFlow.fontSmall.getLineHeight() + offset, Graphics.HCENTER);
         }

         if (Navigator.readBounds(9, rect)) {
            GameFlow.fontMedium.drawStringAligned(g, LoadState.headerText, rect[0] + rect[Navigator.indexWidth] / 2, rect[Navigator.indexY], Graphics.HCENTER);
         }

         if (Navigator.readBounds(10, rect)) {
            GameFlow.fontMedium.drawStringAligned(g, LoadState.footerText, rect[0] + rect[Navigator.indexWidth] / 2, rect[Navigator.indexY], Graphics.HCENTER);
         }

         if (Navigator.readBounds(Navigator.contentFrame, rect)) {
            // Stage state 1 shows three result rows: score with grade, max combo, and accuracy.
            // State 2 shows a single progress row.
            if (Stage.state == 1) {
               int y = rect[Navigator.indexY] + (LoadState.font.getLineHeight() >> 1);
               LoadState.font.drawStringAligned(g, LoadState.stageLabel, rect[0], y, Graphics.VCENTER);
               GameFlow.fontLarge.drawStringAligned(g, Integer.toString(Stage.score), rect[0] + LoadState.font.stringWidth(LoadState.stageLabel), y, Graphics.VCENTER);
               int right = rect[0] + rect[Navigator.indexWidth];
               GameFlow.fontLarge.drawStringAligned(g, "\\" + Stage.grade, right, y, Graphics.VCENTER | Graphics.RIGHT);
               // The ratio icon sits to the left of the right-aligned grade text, with a gap of
               // gapWidth.
               int iconX = right - (GameFlow.fontLarge.stringWidth("\\" + Stage.grade) + ScrollListScreen.gapWidth);
               ScrollListScreen.ratioIcon.setPosition(iconX, y);
               ScrollListScreen.ratioIcon.draw(g);
               y += lineHeight;
               LoadState.font.drawStringAligned(g, LoadState.stageLabelAlt, rect[0], y, Graphics.VCENTER);
               GameFlow.fontLarge.drawStringAligned(g, Integer.toString(Stage.maxCombo), rect[0] + LoadState.font.stringWidth(LoadState.stageLabelAlt), y, Graphics.VCENTER);
               y += lineHeight;
               LoadState.font.drawStringAligned(g, LoadState.stageLabelBonus, rect[0], y, Graphics.VCENTER);
               int labelWidth = LoadState.font.stringWidth(LoadState.stageLabelBonus);
               // The accuracy row reads, for example, "87% (13/15)" when hitRows is 13 and
               // missedRows is 2.
               GameFlow.fontLarge.drawStringAligned(g, new StringBuffer().append(Stage.accuracy).append("% (").append(Stage.hitRows).append("/").append(Stage.hitRows + Stage.missedRows).append(")").toString(), rect[0] + labelWidth, y, Graphics.VCENTER);
            } else if (Stage.state == 2) {
               int y = rect[Navigator.indexY] + (LoadState.font.getLineHeight() >> 1);
               LoadState.font.drawStringAligned(g, LoadState.progressLabel, rect[0], y, Graphics.VCENTER);
               GameFlow.fontLarge.drawStringAligned(g, LoadState.progressText, rect[0] + LoadState.font.stringWidth(LoadState.progressLabel), y, Graphics.VCENTER);
            }
         }
      }

      ScrollListScreen.paint(g);
      // The touch buttons are drawn after every screen so they stay on top.
      if (downButtonVisible) {
         downButton.draw(g);
      }

      if (upButtonVisible) {
         upButton.draw(g);
      }

      if (prevButtonVisible) {
         prevButton.draw(g);
      }

      if (nextButtonVisible) {
         nextButton.draw(g);
      }

      if (arrowsVisible && pageRightButton != null && pageLeftButton != null) {
         pageRightButton.draw(g);
         pageLeftButton.draw(g);
      }

   }

   /**
    * Hides every screen and parks all buttons at -1000. The four main buttons are dereferenced
    * without checks, so initialize must have run first.
    */
   public static void resetState() {
      ListMenu.enabled = false;
      ScrollList.active = false;
      MenuScreen.visible = false;
      Banner.active = false;
      LoadingScreen.visible = false;
      NameEntry.active = false;
      Persistence.loaded = false;
      SelectionMenu.active = false;
      LoadState.active = false;
      ScrollListScreen.initialized = false;
      Input.leftInset = -1000;
      Input.rightInset = -1000;
      upButton.setPosition(-1000, -1000);
      downButton.setPosition(-1000, -1000);
      prevButton.setPosition(-1000, -1000);
      nextButton.setPosition(-1000, -1000);
      if (pageLeftButton != null) {
         pageLeftButton.setPosition(-1000, -1000);
      }

      if (pageRightButton != null) {
         pageRightButton.setPosition(-1000, -1000);
      }

      downButtonVisible = false;
      upButtonVisible = false;
      prevButtonVisible = false;
      nextButtonVisible = false;
      arrowsVisible = false;
      resetMarquee();
   }

   /**
    * All four edges are inclusive, so the box spans width + 1 pixels. With x 10 and width 5, px
    * from 10 to 15 is inside.
    */
   public static boolean containsPoint(int px, int py, int x, int y, int width, int height) {
      if (px <= x + width && px >= x && py <= y + height && py >= y) {
         return true;
      }

      return false;
   }

   public static void resetMarquee() {
      marqueeState = 0;
      marqueeX = 0;
      // With the speed at 65536, the marquee divisors work out to 100 while scrolling left and 20
      // while scrolling back.
      marqueeSpeed = 65536;
   }

   // Text wider than the box pauses, scrolls left to its end, pauses, then scrolls back inside a clip.
   public static void drawMarqueeText(Graphics g, String text, int x, int y, int width, BitmapFont font, int anchor) {
      // y is first moved to the text's top edge so the clip rectangle and the drawing share one
      // top.
      int textWidth = font.stringWidth(text);
      if ((anchor & Graphics.VCENTER) > 0) {
         y -= font.getLineHeight() >> 1;
      } else if ((anchor & Graphics.BOTTOM) > 0) {
         y -= font.getLineHeight();
      }

      // Text that fits is drawn in place, centred when HCENTER is set, and the marquee state is
      // left alone. A box 100 wide with text 60 wide shifts x by 20.
      if (textWidth <= width) {
         if ((anchor & Graphics.HCENTER) > 0) {
            x += width - textWidth >> 1;
         }

         font.drawString(g, text, x, y);
      } else {
         // pushClip saves the caller's clip before setClip narrows it to one line of the box, and
         // popClip restores it.
         ClipStack.pushClip(g);
         long now;
         switch(marqueeState) {
         case 0:
            // Phase 0 pins the text to the box's left edge and starts the 2000 ms opening pause.
            marqueeX = x;
            if (textWidth > width) {
               marqueeTimestamp = Display.currentTime;
               marqueeState = 1;
            }
            break;
         case 1:
            if ((now = Display.currentTime) - marqueeTimestamp > 2000L) {
               marqueeState = 2;
               marqueeTimestamp = now;
            }
            break;
         case 2:
            now = Display.currentTime;
            int scrollStep = 100 * marqueeSpeed >> 16;
            // The move is the time since the phase began, divided by the step. The timestamp is
            // not reset each frame in this phase.
            marqueeX = (int)((long)marqueeX - (now - marqueeTimestamp) / (long)scrollStep);
            // Scrolling stops when the text's right edge reaches the box's right edge. With x 0,
            // width 100 and text width 160, marqueeX is clamped to -60.
            if (marqueeX + textWidth < x + width) {
               marqueeX = x + width - textWidth;
               marqueeState = 3;
               marqueeTimestamp = now;
            }
            break;
         case 3:
            if ((now = Display.currentTime) - marqueeTimestamp > 2000L) {
               marqueeState = 4;
               marqueeTimestamp = now;
            }
            break;
         case 4:
            now = Display.currentTime;
            int returnStep = 20 * marqueeSpeed >> 16;
            marqueeX = (int)((long)marqueeX + (now - marqueeTimestamp) / (long)returnStep);
            // Once the text is back past the left edge, the marquee resets to phase 0, which snaps
            // it to x and starts the cycle again.
            if (marqueeX > x) {
               resetMarquee();
            }
         }

         g.setClip(x, y, width, font.getLineHeight());
         font.drawString(g, text, marqueeX, y);
         ClipStack.popClip(g);
      }
   }

   private static void drawScrollbar(Graphics g, int percent) {
      if (scrollThumb != null && scrollTrack != null && scrollTopArrow != null && scrollBottomArrow != null) {
         int[] rect = new int[Navigator.indexCount];
         if (Navigator.readBounds(Navigator.scrollbarFrame, rect)) {
            // The arrows are drawn 10 pixels left of the frame's centre line. The track is tiled
            // in 19-pixel steps down the frame's height, the top arrow sits 19 pixels above the
            // frame, and the bottom arrow sits just below it.
            int arrowX = rect[0] + rect[Navigator.indexWidth] / 2 - 10;
            int topY = rect[Navigator.indexY] - 19;
            int bottomY = rect[Navigator.indexY] + rect[Navigator.indexHeight];

            for(int offset = 0; offset < rect[Navigator.indexHeight]; offset += 19) {
               scrollTrack.draw(g, rect[0] + rect[Navigator.indexWidth] / 2, rect[Navigator.indexY] + offset, Graphics.TOP | Graphics.HCENTER);
            }

            scrollTopArrow.draw(g, arrowX, topY);
            scrollBottomArrow.draw(g, arrowX, bottomY);
            // The thumb travels over height - 19 pixels. With height 100 and 50 percent, it sits
            // 40 pixels down.
            int thumbOffset = percent * (rect[Navigator.indexHeight] - 19) / 100;
            scrollThumb.draw(g, rect[0] + rect[Navigator.indexWidth] / 2, rect[Navigator.indexY] + thumbOffset, Graphics.TOP | Graphics.HCENTER);
            // Enlarged touch areas around the arrows.
            arrowX -= 48;
            topY -= 16;
            bottomY -= 40;
            // A tap in the top area queues up (256) and a tap in the bottom area queues down
            // (128). Each area is 77 by 67 pixels.
            if (InputState.pressed) {
               if (containsPoint(InputState.pointerX, InputState.pointerY, arrowX, topY, 77, 67)) {
                  Input.queueAction(256);
               }

               if (containsPoint(InputState.pointerX, InputState.pointerY, arrowX, bottomY, 77, 67)) {
                  Input.queueAction(128);
               }

            }
         }
      }
   }

   /**
    * Rebuilds the layout of every active screen. The name entry is reopened, and its characters
    * are saved and put back so the typed name survives.
    */
   public static void refreshAll() {
      ListMenu.refresh();
      if (NameEntry.active) {
         Navigator.resetLayout();
         char[] savedChars = NameEntry.nameChars;
         NameEntry.open(ScrollList.title, ScrollList.label, ScrollList.x, ScrollList.y, ScrollList.width, ScrollList.height, NameEntry.baseY, ScrollList.font);
         NameEntry.nameChars = savedChars;
      }

      if (!NameEntry.active) {
         ScrollList.relayout();
      }

      if (MenuScreen.visible) {
         Navigator.resetLayout();
         Navigator.selectLayer(Navigator.idleSequence);
         FrameAnimation bounds = Navigator.getItemBounds(10);
         // The list is shown 10 pixels wider than its layout item on each side.
         MenuScreen.showWithBounds(MenuScreen.title, MenuScreen.font, bounds.getX() - 10, bounds.getY(), bounds.getVisibleWidth() + 20, bounds.getVisibleHeight());
      }

      LoadingScreen.refresh();
      if (Persistence.loaded) {
         Navigator.resetLayout();
         ListMenu.lineIndexes = GameFlow.fontMedium.wrapText(Persistence.labels[Persistence.selectedIndex], Display.screenWidth);
      }

      // The selection menu is always dismissed, even when it is not active.
      SelectionMenu.dismiss();
      if (LoadState.active) {
         Navigator.resetLayout();
      }

      ScrollListScreen.refresh();
   }
}
