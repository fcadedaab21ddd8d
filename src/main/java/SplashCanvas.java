/*
 * Shows a full-screen splash with a background image, a bordered panel holding the wrapped
 * message, two soft-key labels in the bottom corners, and arrows that signal scrolling. paint
 * draws the text at scrollY and records lineCount. keyPressed reads lineCount to decide whether
 * scrolling is allowed, so scrolling responds only after a first paint. Key presses change
 * scrollY, leave through SystemCommands, or in screen 2 show returnScreen, and every press ends
 * with a repaint.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class SplashCanvas extends Canvas {

    private MIDlet midlet;
    private Displayable returnScreen;
    private int screenId; // 1 or 2 select labels and keys; any other value exits on key press
    private String message;
    public Image splashImage;
    public Image arrowImage;
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Width of the one-character string, used as the unit for footer bar width and label insets.
     */
    public static final int glyphWidth = font.stringWidth("\u7530");
    public static final int lineHeight = font.getHeight() + 5;
    private int scrollY;
    public int lineCount;
    public boolean scrollable;
    public boolean showArrow;

    public SplashCanvas(MIDlet midlet, Displayable returnScreen, int screenId, String message) {
        this.showArrow = false;
        // Starts at the top of the text clip set by drawFooter, which is also the upper scroll
        // limit.
        this.scrollY = 106 + lineHeight;
        this.midlet = midlet;
        this.returnScreen = returnScreen;
        this.screenId = screenId;
        this.message = message;
        try {
            splashImage = Image.createImage("/splash.png");
            arrowImage = Image.createImage("/triangle.png");
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        setFullScreenMode(true);
    }

    public final void paint(Graphics g) {
        g.setFont(font);
        g.drawImage(splashImage, 0, 0, 0);
        g.setColor(0xffff00);
        // The panel uses fixed coordinates for a 240 by 320 screen, and the fill sits one pixel
        // inside the yellow border.
        g.drawRect(5, 106, 230, 213 - lineHeight);
        g.setColor(0x339966);
        g.fillRect(6, 107, 229, (213 - lineHeight) - 1);
        switch (screenId) {
            case 1:
                // drawFooter must run before the text, because it leaves the clip set to the text
                // area that hides lines scrolled outside it.
                drawFooter(g, SystemCommands.leftLabel, SystemCommands.rightLabel, 240, 320);
                lineCount = drawWrappedText(g, message, 10, scrollY, 220, font, 0);
                break;
            case 2:
                drawFooter(g, SystemCommands.altLeftLabel, SystemCommands.altRightLabel, 240, 320);
                lineCount = drawWrappedText(g, message, 10, scrollY, 220, font, 0);
                break;
        }
        g.setClip(0, 0, 240, 320);
        // Text may scroll when its height exceeds 203 minus six line heights: for lineHeight 20
        // the limit is 83, so five lines (100) scroll and four (80) do not. At the lowest
        // position, scrollY at or below -lineHeight, the down arrow is hidden.
        if (lineCount * lineHeight > ((213 - lineHeight * 6) - 10)) {
            scrollable = true;
        }
        if (scrollY <= -lineHeight) {
            scrollable = false;
        }
        if (scrollable) {
            // The arrow image is drawn rotated 180 degrees at bottom centre; unrotated at the top,
            // it shows that the text has been scrolled.
            g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), Sprite.TRANS_ROT180, 120, 320 - lineHeight - 7, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (showArrow) {
            g.drawImage(arrowImage, 120, 114, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public final void keyPressed(int keyCode) {
        switch (screenId) {
            case 1:
                switch (keyCode) {
                    case -7:
                        SystemCommands.session.setActive(true);
                        SystemCommands.session.release();
                        splashImage = null;
                        break;
                    case -6:
                        SystemCommands.begin();
                        SystemCommands.finished = true;
                        splashImage = null;
                        break;
                    case -2:
                        // Key -2 moves the text up one line, but only when it is tall enough and
                        // not yet at the lowest position.
                        if (lineCount * lineHeight > ((213 - lineHeight * 6) - 10) && scrollY > -lineHeight) {
                            scrollY -= lineHeight;
                            showArrow = true;
                        }
                        break;
                    case -1:
                        // Key -1 moves back one line until the start position; a press at the
                        // start clears the top arrow instead.
                        if (scrollY < 106 + lineHeight) {
                            scrollY += lineHeight;
                        } else {
                            showArrow = false;
                        }
                        break;
                }
                break;
            case 2:
                switch (keyCode) {
                    case -7:
                        Display.getDisplay(midlet).setCurrent(returnScreen);
                        splashImage = null;
                        break;
                    case -6:
                        SystemCommands.begin();
                        SystemCommands.finished = true;
                        splashImage = null;
                        break;
                    case -2:
                        if (lineCount * lineHeight > ((213 - lineHeight * 6) - 10) && scrollY > -lineHeight) {
                            scrollY -= lineHeight;
                            showArrow = true;
                        }
                        break;
                    case -1:
                        if (scrollY < 106 + lineHeight) {
                            scrollY += lineHeight;
                        } else {
                            showArrow = false;
                        }
                        break;
                }
                break;
            // For any other screenId, every key calls SystemCommands.exit and then destroys the
            // MIDlet.
            default:
                SystemCommands.exit();
                midlet.notifyDestroyed();
                break;
        }
        repaint();
    }

    /**
     * Draws the footer bars, their borders and soft-key labels, then clips
     * drawing to the text area.
     */
    private static void drawFooter(Graphics g, String leftLabel, String rightLabel, int x, int y) {
        g.setClip(0, 0, 240, 320);
        // Background bars
        g.setColor(0x339966);
        // Each bar is three glyph widths wide at a bottom corner; the border rectangles are 10
        // pixels shorter than the fill.
        g.fillRect(0, (320 - lineHeight) + 5, glyphWidth * 3, lineHeight + 5);
        g.fillRect(240 - glyphWidth * 3, (320 - lineHeight) + 5, glyphWidth * 3, lineHeight + 5);
        // Borders
        g.setColor(0xffff00);
        g.drawRect(0, (320 - lineHeight) + 5, glyphWidth * 3, lineHeight - 5);
        g.drawRect(240 - glyphWidth * 3, (320 - lineHeight) + 5, glyphWidth * 3 - 1, lineHeight - 5);
        // Footer labels
        g.setColor(0xffffff);
        // Only the labels use x and y, as the right and bottom edges; the bars use the fixed 240
        // by 320 layout.
        g.drawString(leftLabel, glyphWidth / 2, y, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(rightLabel, (x - glyphWidth / 2) + 2, y, Graphics.BOTTOM | Graphics.RIGHT);
        // Clip to the text area
        g.setClip(10, 106 + lineHeight, 220, lineHeight * 5 + 10);
    }

    /**
     * Wraps text greedily, character by character, at width and draws each line lineHeight below
     * the last. It returns the line count, including the final, possibly empty, line. A character
     * that does not fit is retried on the next line; "ab|cd" draws "ab" and "cd" and returns 2,
     * and empty text returns 1.
     */
    private static int drawWrappedText(Graphics g, String text, int x, int y, int width, Font font, int anchor) {
        StringBuffer stringBuffer = new StringBuffer();
        int lineWidth = 0;
        int lineIndex = 0;
        for (int pos = 0; pos < text.length(); ) {
            char ch = text.charAt(pos);
            // Append the character while it fits and is not a '|' line break
            if ((lineWidth + font.charWidth(text.charAt(pos))) <= width && ch != '|') {
                lineWidth += font.charWidth(text.charAt(pos));
                stringBuffer.append(text.charAt(pos));
                pos++;
            } else {
                // Draw the finished line and start a new one
                g.drawString(stringBuffer.toString(), x, y + lineIndex * lineHeight, anchor);
                stringBuffer.delete(0, stringBuffer.length());
                lineWidth = 0;
                // Increments the line counter
                lineIndex++;
                // Skip the '|' line break itself
                if (ch == '|') {
                    pos++;
                }
            }
        }
        g.drawString(stringBuffer.toString(), x, y + lineIndex * lineHeight, anchor);
        return lineIndex + 1;
    }
}
