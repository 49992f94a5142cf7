/*
 * Loads a proportional bitmap font from a binary resource, then measures and draws strings with
 * it. The constructor reads the header metrics, a character table searched by hashing, an atlas
 * rectangle and metrics for each glyph, and an embedded image that becomes the glyph atlas.
 * Measuring and drawing use the same advance rules: a space uses spaceWidth, a character missing
 * from the table uses fallbackAdvance, and spacing goes between characters. If loading throws, the
 * exception is swallowed and the fields keep whatever was read so far.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    public int spacing;
    public int spaceWidth;
    public int lineHeight;
    private int defaultAdvance;
    public int cellHeight;
    private char[] charCodes;
    private short hashMask;
    private int charCount;
    private short[] glyphX;
    private short[] glyphY;
    private byte[] glyphAdvance;
    private byte[] glyphHeight;
    private byte[] glyphOffsetY;
    private Image atlas;
    private int fallbackAdvance;

    public BitmapFont(String resourcePath) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resourcePath));
            // The first header byte is read and discarded. Every later read must match the
            // resource layout byte for byte, or all fields after it shift.
            in.readByte();
            this.spacing = in.readByte();
            this.spaceWidth = in.readByte();
            this.lineHeight = in.readByte();
            this.defaultAdvance = in.readByte();
            this.cellHeight = in.readByte();
            // Characters absent from the table advance by this width, which is copied from
            // defaultAdvance.
            this.fallbackAdvance = this.defaultAdvance;
            // readUTF takes a two-byte length followed by modified UTF-8. The position of each
            // character here is the glyph index used by every per-glyph array.
            this.charCodes = in.readUTF().toCharArray();
            // indexOf ANDs a character code with this mask to choose its first probe slot.
            this.hashMask = in.readShort();
            this.charCount = this.charCodes.length;
            this.glyphX = new short[this.charCount];
            this.glyphY = new short[this.charCount];
            this.glyphAdvance = new byte[this.charCount];
            this.glyphHeight = new byte[this.charCount];
            this.glyphOffsetY = new byte[this.charCount];
            // Each glyph record is seven bytes: atlas x and y as shorts, then advance, height and
            // vertical offset as signed bytes in the range -128..127.
            for (int i = 0; i < this.charCount; i++) {
                this.glyphX[i] = in.readShort();
                this.glyphY[i] = in.readShort();
                this.glyphAdvance[i] = in.readByte();
                this.glyphHeight[i] = in.readByte();
                this.glyphOffsetY[i] = in.readByte();
            }
            // The image bytes follow the glyph records, prefixed by their length as a short.
            byte[] imgData = new byte[in.readShort()];
            in.readFully(imgData);
            this.atlas = Image.createImage(imgData, 0, imgData.length);
            in.close();
        } catch (Exception e) {
        }
    }

    public final int measureWidth(String s) {
        return measureChars(s.toCharArray(), 0, s.length());
    }

    /**
     * Returns the lowest glyph bottom (height plus vertical offset) over the known characters.
     * Spaces and unknown characters add nothing, and an empty string gives 0. For example, a glyph
     * of height 7 with offset 2 reaches 9.
     */
    public final int measureHeight(String s) {
        char[] buffer = s.toCharArray();
        int i = s.length();
        int idx = 0;
        int maxH = 0;
        while (true) {
            i--;
            if (i >= 0) {
                int glyph = indexOf(buffer[idx]);
                if (glyph >= 0) {
                    int h = this.glyphHeight[glyph] + this.glyphOffsetY[glyph];
                    if (h > maxH) {
                        maxH = h;
                    }
                }
                idx++;
            } else {
                return maxH;
            }
        }
    }

    /**
     * Sums advanceOf for i characters starting at off, with spacing between neighbours but not
     * after the last one. For example, three characters of advance 5 with spacing 1 give 5+1+5+1+5
     * = 17.
     */
    private int measureChars(char[] buffer, int off, int i) {
        int width = 0;
        int idx = off;
        while (true) {
            i--;
            if (i >= 0) {
                width += advanceOf(buffer[idx]);
                if (i != 0) {
                    width += this.spacing;
                }
                idx++;
            } else {
                return width;
            }
        }
    }

    public final int advanceOf(char c) {
        int glyph;
        int adv = this.spaceWidth;
        if (c != ' ') {
            if ((glyph = indexOf(c)) < 0) {
                adv = this.fallbackAdvance;
            } else {
                adv = this.glyphAdvance[glyph];
            }
        }
        return adv;
    }

    // Open-addressing lookup in the character table
    private int indexOf(int code) {
        // The probe starts at code & hashMask and moves linearly, wrapping to 0 at charCount,
        // because a masked start can lie past the table. remaining allows charCount+1 comparisons
        // before a missing code returns -1.
        int hash = code & this.hashMask;
        int remaining = this.charCount;
        while (true) {
            if (hash >= this.charCount) {
                hash = 0;
            }
            if (this.charCodes[hash] != code) {
                if (remaining-- == 0) {
                    return -1;
                }
                hash++;
            } else {
                return hash;
            }
        }
    }

    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawChars(g, s.toCharArray(), x, y, anchor);
    }

    public final void drawChars(Graphics g, char[] buffer, int x, int y, int anchor) {
        int nextX;
        // The width is measured only when an anchor needs it. Vertical alignment uses cellHeight,
        // not the actual glyph heights.
        if ((anchor & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) > 0) {
            int totalW = measureChars(buffer, 0, buffer.length);
            // For example, a string 40 wide drawn at x=100 starts at 60 with RIGHT and at 80 with
            // HCENTER.
            if ((anchor & Graphics.RIGHT) > 0) {
                x -= totalW;
            } else if ((anchor & Graphics.HCENTER) > 0) {
                x -= totalW / 2;
            }
            // With cellHeight 12, BOTTOM moves y up by 12 and VCENTER moves it up by 6.
            if ((anchor & Graphics.BOTTOM) > 0) {
                y -= this.cellHeight;
            } else if ((anchor & Graphics.VCENTER) > 0) {
                y -= this.cellHeight / 2;
            }
        }
        // The pen advances by the same amounts as in measureChars. It also adds spacing after the
        // last character, which has no effect because penX is not returned.
        int penX = x;
        for (char c : buffer) {
            if (c == ' ') {
                penX += this.spaceWidth;
                nextX = penX + this.spacing;
            } else {
                int idx = indexOf(c);
                if (idx < 0) {
                    penX += this.fallbackAdvance;
                    nextX = penX + this.spacing;
                } else {
                    // The glyph's advance doubles as the width of its source rectangle, so a glyph
                    // cannot be drawn wider than it advances.
                    byte w = this.glyphAdvance[idx];
                    byte h = this.glyphHeight[idx];
                    short srcX = this.glyphX[idx];
                    short srcY = this.glyphY[idx];
                    int dstY = y + this.glyphOffsetY[idx];
                    // Transform 0 draws the atlas region unrotated, with its top-left corner at
                    // the pen and the glyph's vertical offset added to y.
                    g.drawRegion(this.atlas, srcX, srcY, w, h, 0, penX, dstY, Graphics.TOP | Graphics.LEFT);
                    penX += w;
                    nextX = penX + this.spacing;
                }
            }
            penX = nextX;
        }
    }

    /**
     * Gives the height of a block of lines: cellHeight for the first line and lineHeight for each
     * further line. For example, 3 lines with cellHeight 12 and lineHeight 14 give 12 + 2*14 = 40,
     * and 0 or fewer lines give 0.
     */
    public final int spanOfChars(int lines) {
        int span = 0;
        if (lines > 0) {
            span = this.cellHeight;
        }
        if (lines > 1) {
            span += (lines - 1) * this.lineHeight;
        }
        return span;
    }
}
