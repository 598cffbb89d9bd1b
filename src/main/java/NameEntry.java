/*
 * Edits a six-character player name. open copies SaveGame.playerName into nameChars, pads it with
 * spaces and centres the row of slots. paint draws each slot with an underscore and places the
 * four arrow buttons around the cursor slot, and getName returns the six characters, padding
 * included.
 */
import javax.microedition.lcdui.Graphics;

final class NameEntry {
    public static boolean active;
    private static BitmapFont font;
    static char[] nameChars;
    private static int startX;
    static int baseY;
    private static int charWidth;
    private static int charSpacing;
    static int cursor;

    static void open(String title, String subtitle, int x, int y, int width, int height, int baseY, BitmapFont font) {
        Cursors.resetState();
        ScrollList.init(title, subtitle, font, x, y, width, height);
        active = true;
        NameEntry.font = font;
        nameChars = new char[6];
        if (SaveGame.playerName == null) {
            SaveGame.playerName = "PLAYER";
        }

        // playerName must be at most six characters, because getChars copies all of it into the
        // six-slot array.
        SaveGame.playerName.getChars(0, SaveGame.playerName.length(), nameChars, 0);

        for(int i = SaveGame.playerName.length(); i < nameChars.length; ++i) {
            nameChars[i] = ' ';
        }

        charWidth = font.charWidth('W');
        charSpacing = 2;
        cursor = 0;
        // Centres six slots with 2-pixel gaps; e.g. charWidth 10 and screenWidth 240 give (240 -
        // (60 + 10)) / 2 = 85.
        startX = (Display.screenWidth - (charWidth * nameChars.length + charSpacing * (nameChars.length - 1))) / 2;
        NameEntry.baseY = baseY;
        Cursors.downButtonVisible = true;
        Cursors.upButtonVisible = true;
        Cursors.prevButtonVisible = true;
        Cursors.nextButtonVisible = true;
    }

    public static void paint(Graphics g) {
        if (!active) {
            return;
        }

        ClipStack.resetClip(g);
        Navigator.paint(g);

        ListMenu.drawTitle(g, Loader.getString(570360241));
        int nextX;
        int cursorX = nextX = startX;

        for(int i = 0; i < nameChars.length; ++i) {
            if (i == cursor) {
                cursorX = nextX;
            }

            // The underscore is drawn 3 pixels below the character baseline, marking each slot
            // even when it holds a space.
            NameEntry.font.drawStringAligned(g, "_", nextX, baseY + 3, Graphics.BOTTOM | Graphics.HCENTER);
            NameEntry.font.drawStringAligned(g, String.valueOf(nameChars[i]), nextX, baseY, Graphics.BOTTOM | Graphics.HCENTER);
            nextX += charWidth + charSpacing;
        }

        Cursors.upButton.setPosition(cursorX, baseY - NameEntry.font.getLineHeight() - 6);
        Cursors.downButton.setPosition(cursorX, baseY + 6);
        Cursors.upButtonVisible = true;
        Cursors.downButtonVisible = true;
        Cursors.prevButton.setPosition(startX - charWidth, baseY - NameEntry.font.getLineHeight() / 2);
        // After the loop nextX is one slot past the last character, so the next button sits right
        // of the row and the previous button one character width left of startX.
        Cursors.nextButton.setPosition(nextX, baseY - NameEntry.font.getLineHeight() / 2);
    }




    /**
     * Gets the name that has been entered by the user, which is always 
     * 6 characters.
     */
    public static String getName() {
        return String.valueOf(nameChars);
    }
}
