/*
 * Measures, draws and line-wraps text either through a platform Font or through a bitmap glyph
 * sheet, chosen once in the constructor from a 64-bit descriptor. In bitmap mode, load fills
 * per-glyph metric arrays and a sorted charCodes table. findGlyph maps a character through that
 * table to a glyphIndexes entry: positive for drawable main glyphs, negative for advance-only
 * extra glyphs, 0 for unknown characters. charWidth is the width rule that stringWidth,
 * rangeWidth, wrapText and the anchoring in drawCharsClipped all build on, so changing it moves
 * measuring and drawing together. Drawing saves the Graphics clip on ClipStack, narrows the clip
 * per glyph, and restores the saved clip at the end.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    static {
        "čČžŽůŮřŘéÉàÀóÓçÇãÃáÁúÚíÍñÑâÂêÊîÎôÔûÛöÖèÈòÒüÜäÄõÕùÙìÌ".toCharArray();
    }

    private int glyphCount;

    private int[] charCodes;

    /**
     * Parallel to charCodes: k+1 selects main glyph k and -(k+1) selects extra glyph k, so 0 is
     * never stored and findGlyph can use it for "not found".
     */
    private int[] glyphIndexes;

    /**
     * One image holding every main glyph; originX and originY give each glyph's cell position
     * inside it.
     */
    private SpriteImage glyphImage;

    private short[] originX;

    private short[] originY;

    private byte[] glyphWidths;

    private byte[] glyphHeights;

    private int baseline;

    private int lineHeight;

    private byte[] glyphOffsetX;

    private byte[] glyphOffsetY;

    private byte[] advanceWidth;

    private int letterSpacing;

    private byte[] extraOffsetX;

    private byte[] extraAdvance;

    private Font font;

    private int color;

    private boolean outlined;

    /**
     * Only set for platform fonts and 0 in bitmap mode; it is added to y before drawing and is
     * included in lineHeight and baseline.
     */
    private int topPadding;

    /**
     * Reads the sheet from resourceId and metrics from dataId in a fixed layout: four skipped
     * bytes, baseline, lineHeight, signed letterSpacing, one skipped byte, two unsigned 16-bit
     * counts, the main character string with ten bytes per main glyph, then the extra character
     * string with two bytes per extra glyph. Any exception is swallowed, so a short or missing
     * stream leaves the font partly filled instead of failing the constructor.
     */
    private void load(int resourceId, int dataId) {
        try {
            this.glyphImage = new SpriteImage(Loader.loadResource(resourceId));
            DataInputStream dis = new DataInputStream(Loader.openStream(dataId));
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            this.baseline = dis.readUnsignedByte();
            this.lineHeight = dis.readUnsignedByte();
            this.letterSpacing = dis.readByte();
            dis.readByte();
            int mainCount = dis.readUnsignedShort();
            int extraCount = dis.readUnsignedShort();
            this.glyphCount = mainCount + extraCount;
            this.charCodes = new int[this.glyphCount];
            this.glyphIndexes = new int[this.glyphCount];
            this.originX = new short[mainCount];
            this.originY = new short[mainCount];
            this.glyphWidths = new byte[mainCount];
            this.glyphHeights = new byte[mainCount];
            this.glyphOffsetX = new byte[mainCount];
            this.glyphOffsetY = new byte[mainCount];
            this.advanceWidth = new byte[mainCount];
            this.extraOffsetX = new byte[extraCount];
            this.extraAdvance = new byte[extraCount];
            // readUTF must yield at least mainCount characters here, and at least extraCount for
            // extraChars, because the merge below indexes them by those counts.
            char[] mainChars = dis.readUTF().toCharArray();
            int i = 0;
            while (i < mainCount) {
                this.originX[i] = dis.readShort();
                this.originY[i] = dis.readShort();
                this.glyphWidths[i] = dis.readByte();
                this.glyphHeights[i] = dis.readByte();
                this.glyphOffsetX[i] = dis.readByte();
                this.glyphOffsetY[i] = dis.readByte();
                this.advanceWidth[i] = dis.readByte();
                dis.readByte();
                i++;
            }
            char[] extraChars = dis.readUTF().toCharArray();
            i = 0;
            while (i < extraCount) {
                this.extraOffsetX[i] = dis.readByte();
                this.extraAdvance[i] = dis.readByte();
                i++;
            }
            dis.close();
            // Merge both sorted character tables; positive entries point to
            // main glyphs (1-based), negative ones to extra glyphs.
            int written = 0;
            int mainPos = 0;
            int extraPos = 0;
            // Worked case: main "AC" and extra "B" give charCodes A, B, C and glyphIndexes 1, -1,
            // 2. On equal codes the extra entry is written first, and the output is sorted only if
            // both strings are.
            while (written < this.glyphCount) {
                if (extraPos == extraCount) {
                    this.glyphIndexes[written] = mainPos + 1;
                    this.charCodes[written] = mainChars[mainPos];
                    mainPos++;
                    written++;
                } else if (mainPos >= mainCount
                        || mainChars[mainPos] >= extraChars[extraPos]) {
                    this.glyphIndexes[written] = -extraPos - 1;
                    this.charCodes[written] = extraChars[extraPos];
                    extraPos++;
                    written++;
                } else {
                    this.glyphIndexes[written] = mainPos + 1;
                    this.charCodes[written] = mainChars[mainPos];
                    mainPos++;
                    written++;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Passes glyphCount - 1, the last index of charCodes, to CharSearch; a negative result means
     * no entry and yields 0.
     */
    private int findGlyph(char c) {
        int index = CharSearch.binarySearch(this.charCodes, c, this.glyphCount - 1);
        if (index >= 0) {
            return this.glyphIndexes[index];
        }
        return 0;
    }

    public final int getLineHeight() {
        return this.lineHeight;
    }

    /**
     * A platform font measures the string in one call; a bitmap font adds charWidth for each
     * character, control codes 1 and 2 included.
     */
    public final int stringWidth(String str) {
        int length = str.length();
        if (this.font != null) {
            return this.font.substringWidth(str, 0, length);
        }
        int total = 0;
        if (str != null) {
            int i = 0;
            while (i < length) {
                total += this.charWidth(str.charAt(i));
                i++;
            }
        }
        return total;
    }

    /**
     * In bitmap mode, codes 1 and 2 are spacing controls worth 0 and 1 pixel, matching how
     * drawCharsClipped moves over them. A main glyph counts its advance plus letterSpacing, so
     * advance 6 with spacing -1 gives 5. An extra glyph counts only its own advance, and an
     * unknown character counts 0.
     */
    public final int charWidth(char ch) {
        if (this.font != null) {
            return this.font.charWidth(ch);
        }
        if (ch == 1) {
            return 0;
        }
        if (ch == 2) {
            return 1;
        }
        int width = 0;
        int glyphIndex = this.findGlyph(ch);
        if (glyphIndex > 0) {
            int index = glyphIndex - 1;
            width = this.advanceWidth[index] + this.letterSpacing;
        } else if (glyphIndex < 0) {
            width = this.extraAdvance[-1 - glyphIndex];
        }
        return width;
    }

    /**
     * Sums charWidth from arr[start] to arr[start + len - 1]; len 0 gives 0, and the range must
     * lie inside arr.
     */
    private int rangeWidth(char[] arr, int start, int len) {
        int total = 0;
        int end = start + len;
        int i = start;
        while (i < end) {
            total += this.charWidth(arr[i]);
            i++;
        }
        return total;
    }

    public final int charsWidth(char[] arr) {
        return this.rangeWidth(arr, 0, arr.length);
    }

    /**
     * A descriptor whose top 24 bits are all set packs a platform font with color, padding,
     * spacing and outline into its low 40 bits. Any other value is split into two 32-bit resource
     * ids: the high word for the glyph image and the low word for the metrics.
     */
    public BitmapFont(long fontDescriptor) {
        // Top 24 bits all set: the descriptor encodes a system font
        if ((fontDescriptor & 0xFFFFFF0000000000L) == 0xFFFFFF0000000000L) {
            // The face, style and size masks line up with the MIDP Font constant bits, so the
            // masked values go straight to Font.getFont.
            int face = (int) (fontDescriptor & 0x0000000000000060L);
            int style = (int) (fontDescriptor & 0x0000000000000007L);
            int size = (int) (fontDescriptor & 0x0000000000000018L);
            this.font = Font.getFont(face, style, size);
            // Bits 16 to 39 give the RGB color, bits 12 to 15 topPadding, bits 8 to 11 extra line
            // spacing and bit 7 the outline flag.
            this.color = (int) ((fontDescriptor & 0x000000FFFFFF0000L) >> 16);
            this.topPadding = (int) ((fontDescriptor & 0x000000000000F000L) >> 12);
            int spacing = (int) ((fontDescriptor & 0x0000000000000F00L) >> 8);
            this.outlined = (fontDescriptor & 0x0000000000000080L) != 0L;
            // E.g. font height 14 with spacing 2 and topPadding 1 gives lineHeight 17; baseline
            // shifts by the same padding.
            this.lineHeight = this.font.getHeight() + spacing + this.topPadding;
            this.baseline = this.font.getBaselinePosition() + this.topPadding;
            this.font.charWidth('W');
        } else {
            int imageId = (int) (fontDescriptor >>> 32);
            int dataId = (int) fontDescriptor;
            this.load(imageId, dataId);
        }
    }

    /**
     * These three entry points draw the whole text through drawCharsClipped, using the current
     * Graphics clip as the glyph clip region; drawString and drawChars anchor at top-left.
     */
    public final void drawString(Graphics graphics, String str, int x, int y) {
        this.drawCharsClipped(graphics, str.toCharArray(), 0, str.length(), x,
                y, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
                graphics.getClipHeight(), Graphics.TOP | Graphics.LEFT);
    }

    public final void drawStringAligned(Graphics graphics, String str, int x,
            int y, int anchor) {
        this.drawCharsClipped(graphics, str.toCharArray(), 0, str.length(), x,
                y, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
                graphics.getClipHeight(), anchor);
    }

    public final void drawChars(Graphics graphics, char[] chars, int x, int y) {
        this.drawCharsClipped(graphics, chars, 0, chars.length, x, y,
                graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
                graphics.getClipHeight(), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws chars[start] to chars[start + len - 1] with (drawX, drawY) at the point named by
     * anchor, after moving y down by topPadding. The caller's clip is pushed first and popped
     * after the try block, so it is restored even when drawing throws. clipX, clipY, clipW and
     * clipH bound each bitmap glyph; a negative clipW or clipH leaves that side unbounded.
     */
    public final void drawCharsClipped(Graphics graphics, char[] chars,
            int start, int len, int drawX, int drawY, int clipX, int clipY,
            int clipW, int clipH, int anchor) {
        int x = drawX;
        int y = drawY + this.topPadding;
        ClipStack.pushClip(graphics);
        try {
            if (this.font != null) {
                int totalWidth = this.rangeWidth(chars, start, len);
                // Horizontal anchoring uses the measured width: with width 41, HCENTER moves x
                // left by 20 and RIGHT moves it left by 41.
                if ((anchor & Graphics.HCENTER) > 0) {
                    x -= totalWidth >> 1;
                } else if ((anchor & Graphics.RIGHT) > 0) {
                    x -= totalWidth;
                }
                if ((anchor & Graphics.BOTTOM) > 0) {
                    y -= this.lineHeight;
                }
                if ((anchor & Graphics.BASELINE) > 0) {
                    y -= this.baseline;
                } else if ((anchor & Graphics.VCENTER) > 0) {
                    y -= this.lineHeight >> 1;
                }
                graphics.setFont(this.font);
                // Outlined text first draws a black copy one pixel down and right, then the text
                // in the caller's restored color. Otherwise this.color replaces the caller's color
                // unless it equals 16777214.
                if (this.outlined) {
                    int prev = graphics.getColor();
                    graphics.setColor(0);
                    graphics.drawChars(chars, start, len, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(prev);
                } else if (this.color != 16777214) {
                    graphics.setColor(this.color);
                }
                graphics.drawChars(chars, start, len, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                int totalWidth = this.rangeWidth(chars, start, len);
                if ((anchor & Graphics.HCENTER) != 0) {
                    x -= totalWidth >> 1;
                } else if ((anchor & Graphics.RIGHT) != 0) {
                    x -= totalWidth;
                }
                // In bitmap mode the vertical anchors exclude each other, checked as BOTTOM, then
                // BASELINE, then VCENTER.
                if ((anchor & Graphics.BOTTOM) != 0) {
                    y -= this.lineHeight;
                } else if ((anchor & Graphics.BASELINE) != 0) {
                    y -= this.baseline;
                } else if ((anchor & Graphics.VCENTER) > 0) {
                    y -= this.lineHeight >> 1;
                }
                int end = start + len;
                int i = start;
                while (i < end) {
                    char ch = chars[i];
                    if (ch == 1) {
                    } else if (ch == 2) {
                        x++;
                    } else {
                        int glyphIndex = this.findGlyph(ch);
                        if (glyphIndex > 0) {
                            int index = glyphIndex - 1;
                            int w = this.glyphWidths[index];
                            int h = this.glyphHeights[index];
                            int offX = this.glyphOffsetX[index];
                            int offY = this.glyphOffsetY[index];
                            int adv = this.advanceWidth[index];
                            int glyphX = x + offX;
                            int glyphY = y + offY;
                            // The glyph box is intersected with the clip region: a glyph at x 10
                            // with width 8, against clipX 0 and clipW 14, gives px 10 and pw 4, so
                            // only its left four columns show. A glyph wholly outside is skipped
                            // but still advances x.
                            int px = Math.max(glyphX, clipX);
                            int py = Math.max(glyphY, clipY);
                            int rightEdge = clipW < 0 ? glyphX + w : Math.min(glyphX
                                    + w, clipX + clipW);
                            int bottomEdge = clipH < 0 ? glyphY + h : Math.min(glyphY
                                    + h, clipY + clipH);
                            int pw = rightEdge - px;
                            int ph = bottomEdge - py;
                            if (pw > 0 && ph > 0) {
                                // setClip replaces the whole clip, so the full sheet can be drawn
                                // shifted by the glyph's origin with only this glyph's cell inside
                                // the clip.
                                graphics.setClip(px, py, pw, ph);
                                this.glyphImage.draw(graphics, x + offX
                                        - this.originX[index], y + offY
                                        - this.originY[index]);
                            }
                            x += adv + this.letterSpacing;
                        } else if (glyphIndex < 0) {
                            x += this.extraAdvance[-1 - glyphIndex];
                        }
                    }
                    i++;
                }
            }
        } catch (Exception ignored) {
        }
        ClipStack.popClip(graphics);
    }

    /**
     * Splits str into lines under maxWidth and returns the characters, then one char per line for
     * its start, length and pixel width, so each value must fit 0 to 65535. Spaces mark break
     * points. Codes 3, 11 and 12 are skipped at a line's start and otherwise act as break points.
     * Code 10 ends a line at once and belongs to no line.
     */
    public final char[][] wrapText(String str, int maxWidth) {
        int pos = 0;
        int lineStart = 0;
        int cursor = 0;
        int lineWidth = 0;
        int len = str.length();
        StringBuffer starts = new StringBuffer(200);
        StringBuffer lengths = new StringBuffer(200);
        StringBuffer widths = new StringBuffer(200);
        char[] chars = str.toCharArray();
        while (cursor < len) {
            char c = chars[cursor];
            switch (c) {
                case 3:
                case 11:
                case 12:
                    if (lineWidth == 0) {
                        cursor++;
                        continue;
                    }
                    // falls through: treated as a break opportunity
                case 32:
                    pos = cursor;
                    break;
                case 10:
                    starts.append((char) lineStart);
                    lengths.append((char) (cursor - lineStart));
                    widths.append((char) lineWidth);
                    lineWidth = 0;
                    cursor++;
                    pos = cursor;
                    lineStart = cursor;
                    continue;
                default:
                    break;
            }
            int prevWidth = lineWidth;
            lineWidth += this.charWidth(c);
            // The test is >=, so a line that reaches exactly maxWidth also breaks. If a break
            // point lies after lineStart, the line ends there, one space is skipped, and the
            // carried text is re-measured: maxWidth 20 with 6-pixel glyphs turns "ab cd" into "ab"
            // and "cd", each 12 wide.
            if (lineWidth >= maxWidth) {
                starts.append((char) lineStart);
                // Broken at an earlier break point, the line ends there and its width too.
                if (lineStart != pos) {
                    prevWidth = this.rangeWidth(chars, lineStart, pos - lineStart);
                }
                widths.append((char) prevWidth);
                // Without a break point, the line ends before the current character, which starts
                // the next line: "abcd" under the same widths gives "abc" (18) and "d" (6).
                if (lineStart == pos) {
                    lengths.append((char) (cursor - lineStart));
                    pos = cursor;
                    lineWidth = this.charWidth(c);
                } else {
                    lengths.append((char) (pos - lineStart));
                    if (chars[pos] == ' ') {
                        pos++;
                    }
                    lineWidth = this.rangeWidth(chars, pos, cursor + 1 - pos);
                }
                lineStart = pos;
            }
            cursor++;
        }
        // The text after the last break becomes the final line; an empty tail adds none.
        if (len - lineStart > 0) {
            starts.append((char) lineStart);
            lengths.append((char) (len - lineStart));
            widths.append((char) this.rangeWidth(chars, lineStart, len - lineStart));
        }
        return new char[][] { chars, starts.toString().toCharArray(),
                lengths.toString().toCharArray(), widths.toString().toCharArray() };
    }
}
