/*
 * Static single-instance carousel menu that shows one sprite item at a time, with an optional
 * label, framed by a Navigator screen. open() loads the item sprites and labels and resets
 * selection state. update() starts a Navigator transition (state 5) when a direction key is held
 * and records the pending move. The selection changes only when the transition animation reports
 * its end, after which state goes back to 1. paint() draws the current item in item bounds 5 and,
 * during a transition, the destination item in bounds 10; it then places the page arrows and draws
 * the title.
 */
import javax.microedition.lcdui.Graphics;

final class SelectionMenu {

    public static boolean active;

    private static int cursorX;

    private static int cursorY;

    private static SpriteImage[] items;

    private static String[] labels;

    /**
     * Indexed by selected; entries are set true only for positions that received a label in
     * open(), and the rest stay false.
     */
    public static boolean[] itemEnabled;

    public static int selected = 0;

    private static int itemCount = 0;

    private static String title;

    /**
     * 0 means no move, 1 previous and 2 next; a non-zero value blocks new key moves until the
     * transition ends and the move is applied.
     */
    private static int pendingMove;

    /**
     * 32 aligns items to the bottom of their bounds; any other value centres them vertically.
     * open() sets 2.
     */
    public static int alignment;


    /**
     * spriteIds gives the item sprites and sets the item count; labelIds gives the label strings and
     * may be null, in which case no labels are drawn.
     */
    public static void open(String title, int[] spriteIds, int[] labelIds) {
        SelectionMenu.title = title;
        SelectionMenu.items = new SpriteImage[spriteIds.length];
        SelectionMenu.itemEnabled = new boolean[spriteIds.length];
        Loader.loading = true;
        for (int i = 0; i < SelectionMenu.items.length; i++) {
            byte[] data = Loader.loadResource(spriteIds[i]);
            SelectionMenu.items[i] = new SpriteImage(data);
        }
        labels = null;
        if (labelIds != null) {
            labels = new String[labelIds.length];
            for (int i = 0; i < labelIds.length; i++) {
                labels[i] = Loader.getString(labelIds[i]);
                SelectionMenu.itemEnabled[i] = true;
            }
        }
        Loader.loading = false;
        active = true;
        Navigator.loadScreen(50331919);
        // Page arrows are set up only when there is more than one item to page through.
        if (SelectionMenu.items.length > 1) {
            Cursors.initArrows();
        }
        selected = 0;
        itemCount = SelectionMenu.items.length;
        pendingMove = 0;
        alignment = 2;
    }

    public static void update(int dt) {
        if (!active) {
            return;
        }
        if (Navigator.state == 5) {
            // advance returns true once the transition animation reaches its end, which is when
            // the recorded move is applied.
            if (Navigator.currentScreen.advance(dt)) {
                Navigator.setState(1);
                if (pendingMove == 2) {
                    selected = nextIndex(selected);
                } else if (pendingMove == 1) {
                    selected = previousIndex(selected);
                }
                pendingMove = 0;
            }
        } else {
            Navigator.update(dt);
        }
        if (itemCount > 1) {
            // Key mask 32 starts a move to the next item with transition sequence 4, and mask 64 a
            // move to the previous item with sequence 2; both play sound 0 unless sound is muted
            // or not ready.
            if (Input.wasHeld(32) && pendingMove == 0) {
                Navigator.transitionSequence = 4;
                Navigator.setState(5);

                pendingMove = 2;
                if (!Display.soundMuted && GameFlow.soundReady) {
                    SoundPlayer.stopAll();
                    SoundPlayer.play(0);
                }
            } else if (Input.wasHeld(64) && pendingMove == 0) {
                Navigator.transitionSequence = 2;
                Navigator.setState(5);

                pendingMove = 1;
                if (!Display.soundMuted && GameFlow.soundReady) {
                    SoundPlayer.stopAll();
                    SoundPlayer.play(0);
                }
            }
            // Soft-key set 3 is shown for an enabled item and set 2 otherwise; this is updated
            // only when the menu has more than one item.
            if (itemEnabled[selected]) {
                Input.setSoftKeyLabels(3);
            } else {
                Input.setSoftKeyLabels(2);
            }
        }
        if (InputState.pressed) {
            // The hit test uses cursorX and cursorY from the last paint, so a tap on the drawn
            // item's rectangle queues action 16.
            if (Cursors.containsPoint(InputState.pointerX, InputState.pointerY, cursorX, cursorY,
                    items[selected].getWidth(), items[selected].getHeight())) {
                Input.queueAction(16);
            }
        }
    }

    public static void paint(Graphics g) {
        if (!active) {
            return;
        }
        Navigator.paint(g);
        FrameAnimation it = Navigator.getItemBounds(5);
        cursorX = it.getX() + (it.getVisibleWidth() / 2);
        cursorY = it.getY();
        int idx = selected;
        int minY = 0;
        // In state 51, when the display is not busy, minY keeps the item below the title cap's
        // height; item 1 gets back a tenth of its height, 5 pixels for a 50-pixel sprite.
        if (GameFlow.currentState == 51 && !Display.isBusy()) {
            ListMenu.titleRightCap.updateBounds();
            minY = Constants.bounds[5];
            if (idx == 1) {
                minY -= (items[idx].getHeight() / 10);
            }
        }
        if (it.visible) {
            cursorX -= (items[selected].getWidth() / 2);
            if (alignment == 32) {
                // Bottom alignment places the item's bottom at the bounds' bottom, and centring
                // adds half the spare height (100 visible minus 60 item gives +20); either way
                // minY acts as a floor.
                cursorY = Math.max(cursorY + it.getVisibleHeight() - items[selected].getHeight(), minY);
            } else {
                cursorY += Math.max((it.getVisibleHeight() - items[selected].getHeight()) >> 1, minY);
            }
            items[selected].draw(g, cursorX, cursorY);
            if (labels != null && selected < labels.length) {
                GameFlow.fontSmall.drawStringAligned(g, labels[selected], Display.centerX,
                        Display.screenHeight - GameFlow.fontSmall.getLineHeight() - (GameFlow.fontSmall.getLineHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
            }
        }
        FrameAnimation bounds = Navigator.getItemBounds(10);
        if (bounds.visible) {
            // Bounds 10 show the item being moved to, so idx is stepped in the pending direction
            // before drawing.
            if (pendingMove == 1) {
                idx = previousIndex(idx);
            }
            if (pendingMove == 2) {
                idx = nextIndex(idx);
            }
            if (GameFlow.currentState == 51 && !Display.isBusy()) {
                ListMenu.titleRightCap.updateBounds();
                minY = Constants.bounds[5];
                if (idx == 1) {
                    minY -= (items[idx].getHeight() / 10);
                }
            }
            cursorX = bounds.getX() + (bounds.getVisibleWidth() / 2);
            cursorX -= (items[idx].getWidth() / 2);
            cursorY = bounds.getY();
            if (alignment == 32) {
                cursorY = Math.max(cursorY + bounds.getVisibleHeight() - items[idx].getHeight(), minY);
            } else {
                cursorY += Math.max((bounds.getVisibleHeight() - items[idx].getHeight()) >> 1, minY);
            }
            items[idx].draw(g, cursorX, cursorY);
        }
        if (items.length > 1) {
            bounds = Navigator.getItemBounds(11);
            if (bounds.visible) {
                Cursors.pageLeftButton.setPosition(bounds.getX() + (bounds.getVisibleWidth() / 2), bounds.getY() + (bounds.getVisibleHeight() / 2));
            }
            bounds = Navigator.getItemBounds(12);
            if (bounds.visible) {
                Cursors.pageRightButton.setPosition(bounds.getX() + (bounds.getVisibleWidth() / 2), bounds.getY() + (bounds.getVisibleHeight() / 2));
            }
        }
        ListMenu.drawTitle(g, title);
    }

    private static int nextIndex(int idx) {
        // Wraps past the last item, so with 3 items, 2 goes to 0.
        return (idx + 1) % items.length;
    }

    private static int previousIndex(int current) {
        int idx = current - 1;
        if (idx < 0) {
            // Wraps below zero to the last index.
            return items.length - 1;
        }
        return idx;
    }

    /**
     * Drops the sprite references so they can be collected; the arrays and the active flag are
     * kept.
     */
    public static void release() {
        for (int i = 0; i < items.length; i++) {
            items[i] = null;
        }
        if (labels != null) {
            labels = null;
        }
    }

    /**
     * Resets the Navigator layout only while the menu is active, and leaves the active flag set.
     */
    public static void dismiss() {
        if (active) {
            Navigator.resetLayout();
        }
    }
}
