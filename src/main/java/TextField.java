/*
 * A single-line text entry widget for keypads with multi-tap input, drawn with a BitmapFont inside
 * a one-pixel border. handleKey edits text at cursorPos. moveLeft, moveRight and setText keep
 * cursorX, the caret's pixel offset, in step with the font's character widths. ensureCursorVisible
 * then shifts scrollX so the caret stays inside the box. advance counts idleTime: within 1000 ms
 * of a digit key, the same key replaces the last character with the next in its cycle, and
 * afterwards the caret blinks every 300 ms. paint redraws only when dirty is set or force is
 * passed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TextField implements Widget {
    public boolean dirty;
    public BitmapFont font = null;
    public int top = 0;
    public int left = 0;
    public int width;
    public String text;
    public int scrollX;
    public int cursorX;
    public int cursorPos;
    public int lastKey;
    /**
     * caseToggle capitalizes only the next fresh character; upperCase then keeps that character's
     * multi-tap cycle in upper case.
     */
    public boolean caseToggle;
    public boolean upperCase;
    public boolean allowSpaces;
    public boolean letterEntry;
    public boolean keyReady;
    public int idleTime;
    public int blinkTimer;
    public boolean cursorShown;
    public boolean focused;
    /**
     * -1 means no length limit.
     */
    public int maxLength;

    public TextField(GameContext ctx) {
        this.width = ctx.getScreenWidth();
        this.idleTime = 0;
        this.blinkTimer = 0;
        this.text = new String();
        this.cursorShown = true;
        this.dirty = true;
        this.cursorPos = 0;
        this.scrollX = 0;
        this.cursorX = 0;
        this.lastKey = -1;
        this.keyReady = false;
        this.caseToggle = false;
        this.upperCase = false;
        this.maxLength = -1;
        this.allowSpaces = true;
        this.letterEntry = true;
        this.focused = false;
    }

    /**
     * Like onEnter but leaves focus unchanged; idleTime 1000 ends any pending multi-tap so the
     * next key starts a new character.
     */
    public final void reset() {
        this.caseToggle = false;
        this.upperCase = false;
        this.idleTime = 1000;
        this.keyReady = true;
        this.cursorShown = true;
        this.dirty = true;
    }

    public final boolean isFull() {
        return true;
    }

    public final void update() {
    }

    /**
     * Deletes the character before the caret: moveLeft steps over it first, then the text is
     * rejoined around the new cursorPos.
     */
    private void backspace() {
        if (this.cursorPos != 0) {
            this.moveLeft();
            String head = this.text.substring(0, this.cursorPos);
            String tail = this.text.substring(this.cursorPos + 1);
            this.text = new StringBuffer(String.valueOf(head)).append(tail).toString();
        }
    }

    public final void paint(final Graphics g, final boolean force) {
        if (force || this.dirty) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            this.dirty = false;
            g.setColor(16777215);
            if (this.focused) {
                g.fillRect(this.left + 1, this.top + 1, this.width - 2, this.getContentHeight() - 2);
            }

            g.setColor(12112269);
            g.drawRect(this.left, this.top, this.width - 1, this.getContentHeight() - 1);
            // Border and padding take 2 pixels per side, so text and caret are clipped to the
            // inner box, with text shifted left by scrollX.
            int innerX = this.left + 1 + 1;
            int innerY = this.top + 1 + 1;
            int innerWidth = this.width - 2 - 2;
            int innerHeight = this.getContentHeight() - 2 - 2;
            g.setClip(innerX, innerY, innerWidth, innerHeight);
            this.font.drawString(g, this.text, innerX - this.scrollX, innerY);
            // The caret shows only after typing has paused a second, during the visible half of
            // its blink, while focused.
            if (this.cursorShown && this.idleTime >= 1000 && this.focused) {
                g.fillRect(innerX - this.scrollX + this.cursorX, innerY, 1, innerHeight);
            }

            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    private void ensureCursorVisible() {
        int innerX = this.left + 1 + 1;
        int innerWidth = this.width - 2 - 2;
        int caretX;
        // Scrolls just enough to bring the caret back inside. Example: left 0 and width 100 give
        // innerX 2 and an inner width of 96. cursorX 100 with scrollX 0 puts the caret at 102, so
        // scrollX grows by 5 and the caret lands on 97, the last inner column.
        if ((caretX = innerX - this.scrollX + this.cursorX) < innerX) {
            this.scrollX -= innerX - caretX;
        } else if (caretX >= innerX + innerWidth) {
            this.scrollX += caretX - (innerX + innerWidth - 1);
        }

    }

    public final void onEnter() {
        this.caseToggle = false;
        this.upperCase = false;
        this.idleTime = 1000;
        this.keyReady = true;
        this.cursorShown = true;
        this.dirty = true;
        this.focused = true;
    }

    public final int getContentHeight() {
        // With lineHeight 10 the box is 16 high and the inner area 12.
        return this.font.lineHeight + 4 + 2;
    }

    public final int getY() {
        return this.top;
    }

    public final boolean handleKey(final int key) {
        if (!this.focused) {
            return false;
        } else {
            char baseChar;
            switch (key) {
                // LEFT acts as delete; at the start of the text it returns false and leaves the
                // key unconsumed.
                case Canvas.LEFT:
                    if (this.cursorPos == 0) {
                        return false;
                    }

                    this.backspace();
                    this.lastKey = key;
                    return true;
                case Canvas.KEY_POUND:
                    // Setting lastKey to # makes the next digit start a new character rather than
                    // cycle; this happens only while the text has room.
                    this.caseToggle = !this.caseToggle;
                    if (this.maxLength == -1 || this.text.length() < this.maxLength) {
                        this.lastKey = key;
                    }

                    return true;
                case Canvas.KEY_STAR:
                    if ((this.maxLength == -1 || this.text.length() < this.maxLength) && this.allowSpaces) {
                        this.insertChar(' ');
                        this.lastKey = key;
                    }

                    return true;
                case Canvas.KEY_NUM0:
                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM5:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM7:
                case Canvas.KEY_NUM8:
                case Canvas.KEY_NUM9:
                    // Indexed by (previous character - 33), gives the next character of the multi-tap cycle
                    String multiTapTable = "1$+.*/-):#<?_,%0@adgjmptw;&=>\"!'BC2EF3HI4KL5NO6QRS7UV8XYZ9    ( bc2ef3hi4kl5no6qrs7uv8xyz9";
                    // Pressing the same digit again within 1000 ms replaces the character before
                    // the caret with its successor in the cycle; in digit-only mode it appends
                    // another digit instead.
                    if (this.idleTime < 1000 && this.lastKey == key) {
                        char previous = this.text.charAt(this.cursorPos - 1);
                        if (this.upperCase) {
                            this.backspace();
                            this.insertChar(toUpperChar(multiTapTable.charAt(previous - 33)));
                        } else if (!this.letterEntry) {
                            this.insertChar((char) ('0' + key - Canvas.KEY_NUM0));
                        } else {
                            this.backspace();
                            this.insertChar(multiTapTable.charAt(previous - 33));
                        }
                    } else {
                        if (this.maxLength != -1 && this.text.length() >= this.maxLength) {
                            return true;
                        }

                        if (this.caseToggle) {
                            // KEY_NUM0 to KEY_NUM9 are the consecutive codes 48 to 57, so key
                            // minus KEY_NUM0 indexes the base string (key 2 gives 'a') or builds
                            // the digit (key 5 gives '5').
                            baseChar = "0.adgjmptw".charAt(key - Canvas.KEY_NUM0);
                            this.insertChar(toUpperChar(baseChar));
                            this.upperCase = true;
                        } else if (!this.letterEntry) {
                            this.insertChar((char) ('0' + key - Canvas.KEY_NUM0));
                        } else {
                            this.insertChar("0.adgjmptw".charAt(key - Canvas.KEY_NUM0));
                            this.upperCase = false;
                        }

                        this.caseToggle = false;
                    }

                    // Every digit press restarts the multi-tap window; advance sets keyReady again
                    // after 1000 ms.
                    this.idleTime = 0;
                    this.keyReady = false;
                    this.lastKey = key;
                    return true;
                default:
                    return false;
            }
        }
    }

    public final boolean handleRelease(int keyCode) {
        return false;
    }

    /**
     * Drops a space when spaces are off, and drops any character once maxLength is reached. On
     * success moveRight steps over the new character, adding its width to cursorX.
     */
    private void insertChar(char c) {
        if ((c != ' ' || this.allowSpaces) && (this.maxLength == -1 || this.text.length() < this.maxLength)) {
            String s1 = this.text.substring(0, this.cursorPos);
            String s2 = this.text.substring(this.cursorPos);
            this.text = new StringBuffer(String.valueOf(s1)).append(c).append(s2).toString();
            this.moveRight();
        }
    }

    /**
     * Decrements first, then subtracts the width of the character now at cursorPos, which is the
     * one just stepped over; moveRight adds that width before moving.
     */
    private void moveLeft() {
        if (this.cursorPos != 0) {
            --this.cursorPos;
            this.cursorX -= font.charWidth(this.text.charAt(this.cursorPos));
            this.ensureCursorVisible();
            this.dirty = true;
        }
    }

    private void moveRight() {
        if (this.cursorPos != this.text.length()) {
            this.cursorX += font.charWidth(this.text.charAt(this.cursorPos));
            ++this.cursorPos;
            this.ensureCursorVisible();
            this.dirty = true;
        }
    }

    public final void invalidate() {
    }

    /**
     * Clamps cursorPos to the new length and rebuilds cursorX by summing widths; cursor 5 on "abc"
     * becomes 3, with cursorX the width of all three.
     */
    public final void setText(final String newText) {
        int i;
        this.text = newText;
        if (this.cursorPos > this.text.length()) {
            this.cursorPos = this.text.length();
        }

        this.cursorX = 0;

        for (i = 0; i < this.cursorPos; ++i) {
            this.cursorX += font.charWidth(this.text.charAt(i));
        }

        this.ensureCursorVisible();
        this.dirty = true;
    }

    public final void setWidth(final int newWidth) {
        if (newWidth != this.width) {
            this.width = newWidth;
            this.dirty = true;
        }

    }

    public final void setX(final int x) {
        if (this.left != x) {
            this.left = x;
            this.dirty = true;
        }

    }

    public final void setY(final int y) {
        if (this.top != y) {
            this.top = y;
            this.dirty = true;
        }

    }

    public final void layout() {
    }

    /**
     * Only a to z (97 to 122) are converted; digits and punctuation pass through unchanged.
     */
    private static char toUpperChar(final char c) {
        if (c >= 97 && c <= 122) {
            return String.valueOf(c).toUpperCase().charAt(0);
        } else {
            return c;
        }
    }

    public final void onExit() {
        this.focused = false;
        this.dirty = true;
    }

    public final void advance(final int dt) {
        if (this.focused) {
            this.idleTime += dt;
            if (this.idleTime >= 1000) {
                if (!this.keyReady) {
                    this.keyReady = true;
                    this.dirty = true;
                }

                // Once idle for a second the caret toggles every 300 ms; while typing it stays
                // visible and the blink count resets.
                this.blinkTimer += dt;
                if (this.blinkTimer >= 300) {
                    this.blinkTimer = 0;
                    this.cursorShown = !this.cursorShown;
                    this.dirty = true;
                }
            } else {
                this.blinkTimer = 0;
                this.cursorShown = true;
            }

        }
    }
}
