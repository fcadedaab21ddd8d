/*
 * Reuses one shared wrapper: each wrap call rebinds it to the given Graphics, so references
 * returned earlier draw there too.
 */
import javax.microedition.lcdui.Graphics;

public final class ClipHelper
{
	public Graphics graphics;
	
	private static ClipHelper instance = new ClipHelper();
	
	public static ClipHelper wrap(Graphics g)
	{
		
		instance.graphics = g;
		return instance;
	}
	
	public final void setClip(int x, int y, int width, int height)
	{
		graphics.setClip(x, y, width, height);
	}
}
