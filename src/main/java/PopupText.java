import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/****** tutorial message box: a framed, wrapped text that opens in a few steps ****** */
public final class PopupText
{
    public BitmapFont font;

    /** 0 to 2 while the box opens, 3 once it is fully shown, 5 when idle (nothing drawn). */
    public int state = 5;

    private int x;
    private int y;
    private int width;
    private int height;
    private int requestedHeight;
    private int timer;
    private Vector lines;

    /** A height of -1 makes the box fit the text given to setMessage. */
    public final void setBounds(int x, int y, int w, int h)
    {
        this.x = x;
        this.y = y;
        width = w;
        requestedHeight = h;
        // With h of -1, the height stays -1 until setMessage fits it to the text.
        height = h;
    }

    /**
     * Wraps the text to the box width, less a two-space margin as in the game's other framed
     * boxes. A fitted box is one line taller than the text, half a line above and below.
     */
    public final void setMessage(String text)
    {
        lines = font.wrapText(text, width - font.stringWidth("  "));

        if (requestedHeight == -1)
        {
            // E.g. 3 lines of height 12 give a 48-pixel box.
            height = (lines.size() + 1) * font.lineHeight;
        }
    }

    /** Start state 0 opens the box; 5 hides it. */
    public final void start(int s)
    {
        state = s;
        timer = 0;
    }

    /** Steps the opening states every 100 ms until the box is fully shown at state 3. */
    public final void advance(int dt)
    {
        if (state >= 3)
        {
            return;
        }

        timer += dt;

        // Catches up on long frames: dt 250 from state 0 ends at state 2 with 50 left over.
        while (timer >= 100 && state < 3)
        {
            timer -= 100;
            state++;
        }
    }

    public final void draw(Graphics g)
    {
        // This also covers state 4, and a box that has no message yet.
        if (state > 3 || lines == null)
        {
            return;
        }

        if (state < 3)
        {
            // The frame grows from the middle of the box, a quarter of its height per state.
            int h = height * (state + 1) >> 2;
            // E.g. height 48 at state 0 gives a frame 12 high, 18 pixels down.
            BaseScreen.drawFrame(g, x, y + (height - h >> 1), width, h);

            return;
        }

        BaseScreen.drawFrame(g, x, y, width, height);

        int lineY = y;
        int cx = x + (width >> 1);

        for (int i = 0; i < lines.size(); i++)
        {
            // Stepping before drawing centres the first line a full line below the top, which
            // leaves half a line above it.
            lineY += font.lineHeight;
            font.drawAligned(g, (String) lines.elementAt(i), cx, lineY,
                    Graphics.VCENTER | Graphics.HCENTER);
        }
    }
}
