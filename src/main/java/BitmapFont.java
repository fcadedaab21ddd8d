/*
 * Draws, measures and word-wraps text with a bitmap font whose glyph positions and widths come
 * from a data resource. The constructor fills three parallel 256-entry tables indexed through
 * glyphIndex. charWidth and stringWidth sum those widths plus charSpacing, and wrapText uses
 * stringWidth to choose line breaks. drawAligned draws each glyph by clipping the whole font image
 * to that glyph's rectangle.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    public BitmapFont(String imageName, String dataName) {
        glyphX = new int[256];
        glyphY = new int[256];
        glyphWidth = new int[256];
        try {
            fontImage = ImageLoader.load(imageName);
            RecordStoreLoader recordStoreLoader = new RecordStoreLoader();
            final DataReader dataReader = recordStoreLoader.loadData(dataName);
            // The header is four unsigned bytes: glyph count, space width, spacing after each
            // glyph and line height. Each glyph then gives a short x, a short y and a byte width
            // in the font image.
            final int glyphCount = dataReader.readUnsignedByte();
            spaceWidth = dataReader.readUnsignedByte();
            charSpacing = dataReader.readUnsignedByte();
            lineHeight = dataReader.readUnsignedByte();
            for (int i = 0; i < glyphCount; i++) {
                glyphX[i] = dataReader.readShort();
                glyphY[i] = dataReader.readShort();
                glyphWidth[i] = dataReader.readUnsignedByte();
            }

        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public final void drawString(Graphics g, String string, int x, int y) {
        drawAligned(g, string, x, y, 0);
    }

    public final void drawAligned(Graphics g, String string, int x, int y, int anchor) {
        int penX = x;
        int penY = y;
        // RIGHT is tested before HCENTER, and BOTTOM before VCENTER, so the string's right edge or
        // centre and the line's bottom or middle land on x and y.
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
            penX -= stringWidth(string);
        else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
            penX -= stringWidth(string) >> 1;
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
            penY -= lineHeight;
        else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
            penY -= lineHeight >> 1;
        final int length = string.length();
        for (int pos = 0; pos < length; pos++) {
            int glyphTop = penY;
            final char c = string.charAt(pos);
            int index = -1;
            // A space advances by spaceWidth alone, without charSpacing, which matches charWidth.
            if (c == ' ') {
                penX += spaceWidth;
            } else {
                index = glyphIndex(c);
            }
            if (index != -1) {
                int srcX = glyphX[index];
                int srcY = glyphY[index];
                int drawWidth = glyphWidth[index];
                int drawHeight = lineHeight;
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                int glyphLeft = penX;
                // The glyph rectangle is cut to the current clip, and the source offset moves by
                // the same amount; for penX 3, clip x 5 and width 8, cut is 2, so 6 columns are
                // drawn starting two columns into the glyph.
                if (glyphLeft < clipX) {
                    int cut = clipX - glyphLeft;
                    glyphLeft += cut;
                    drawWidth -= cut;
                    srcX += cut;
                }
                if (glyphLeft + drawWidth > clipX + clipWidth) {
                    int overflow = (glyphLeft + drawWidth) - clipX - clipWidth;
                    drawWidth -= overflow;
                }
                if (drawWidth > 0) {
                    if (glyphTop < clipY) {
                        int cut = clipY - glyphTop;
                        glyphTop += cut;
                        drawHeight -= cut;
                        srcY += cut;
                    }
                    if (glyphTop + drawHeight > clipY + clipHeight) {
                        int overflow = (glyphTop + drawHeight) - clipY - clipHeight;
                        drawHeight -= overflow;
                    }
                    // Letters with descenders are drawn a quarter line lower
                    switch ("gjpqy".indexOf(c, 0)) {
                        default:
                            break;

                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            glyphTop += drawHeight >> 2;
                            break;
                    }
                    if (drawHeight > 0) {
                        // With the clip set to the glyph's rectangle, drawing the whole font image
                        // shifted by the source offset shows only this glyph; the caller's clip is
                        // then restored.
                        g.setClip(glyphLeft, glyphTop, drawWidth, drawHeight);
                        g.drawImage(fontImage, glyphLeft - srcX, glyphTop - srcY, 0);
                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                    }
                }
                // The pen advances by the full glyph width even when clipping hid part or all of
                // the glyph.
                penX += glyphWidth[index];
                penX += charSpacing;
            }
        }

    }

    /**
     * Breaks text into a Vector of line Strings no wider than width. A line takes whole words
     * while they fit, keeps the spaces before a word that did not fit, and ends at a '\n', which
     * is consumed. For "ab cd" where only "ab " fits, the lines are "ab " and "cd".
     */
    public final Vector wrapText(String text, int width) {
        Vector vector = new Vector();
        int nextWord = 0;
        while (nextWord < text.length()) {
            int startPos = nextWord;
            int endPos = nextWord;
            while (nextWord < text.length() && !isWrapSpace(text.charAt(nextWord)))
                nextWord++;
            int len = stringWidth(text.substring(startPos, nextWord));
            // A word wider than width is cut from its end until it fits; with 10 characters 6 wide
            // and width 40, the width falls 60, 54, 48, 42, 36, so 6 characters stay and the rest
            // start the next line.
            if (len > width) {
                do
                    nextWord--;
                while ((len -= stringWidth(String.valueOf(text.charAt(nextWord)))) > width);
                endPos = nextWord;
            } else {
                for (boolean done = false; !done; ) {
                    int wordEnd = nextWord;
                    while (nextWord < text.length() && text.charAt(nextWord) == ' ')
                        nextWord++;
                    // Only trailing spaces remain, so the line ends at the last word and those
                    // spaces are consumed.
                    if (nextWord == text.length()) {
                        endPos = wordEnd;
                        done = true;
                        continue;
                    }
                    int newWidth;
                    switch (text.charAt(nextWord)) {
                        case 10: // '\n'
                            endPos = wordEnd;
                            nextWord++;
                            done = true;
                            continue;

                        default:
                            newWidth = stringWidth(text.substring(startPos, nextWord));
                            // The spaces alone overflow, so the line ends before them and the next
                            // line starts at the following word.
                            if (newWidth > width) {
                                endPos = wordEnd;
                                done = true;
                            }
                            break;
                    }
                    if (done)
                        continue;
                    wordEnd = nextWord;
                    do
                        nextWord++;
                    while (nextWord < text.length() && !isWrapSpace(text.charAt(nextWord)));
                    if (startPos > nextWord)
                        continue;
                    newWidth = stringWidth(text.substring(startPos, nextWord));
                    // The next word does not fit, so this line keeps the spaces before it and the
                    // word starts the next line.
                    if (newWidth > width) {
                        endPos = wordEnd;
                        nextWord = wordEnd;
                        done = true;
                    }
                }
            }

            vector.addElement(text.substring(startPos, endPos));
        }
        return vector;
    }

    /**
     * A tab counts as 0, and any other character as its glyph width plus charSpacing.
     */
    public final int charWidth(char c) {
        if (c == ' ')
            return spaceWidth;
        else {
            switch (c) {
                default:
                    return glyphWidth[glyphIndex(c)] + charSpacing;

                case 9: // '\t'
                    return 0;
            }
        }
    }

    /**
     * Glyph slots start at '!' (code 33), so 'A' (65) maps to 32; '|' takes slot 95 instead of 91.
     */
    private static int glyphIndex(char c) {
        switch (c) {
            case 124: // '|'
                return 95;
        }
        return c - 33;
    }

    public final int stringWidth(String string) {
        int j = 0;
        final int length = string.length();
        for (int i = 0; i < length; i++)
            j += charWidth(string.charAt(i));

        return j;
    }

    private static boolean isWrapSpace(char c) {
        return c == ' ' || c == '\n';
    }

    public Image fontImage;
    public int lineHeight;
    public int glyphX[];
    public int glyphY[];
    public int spaceWidth;
    public int charSpacing;
    public int glyphWidth[];
}
