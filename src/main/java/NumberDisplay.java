/*
 * Draws a number from a strip image of ten equally wide digit cells, where digit d sits at d times
 * digitWidth. draw writes the digits from last to first, clipping to one cell per digit and
 * shifting the strip left so that only that digit shows; 305 draws 5 at x+2w, 0 at x+w and 3 at x.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NumberDisplay
{
	public int digitHeight;
	public int digitWidth;
	public Image image;

	public NumberDisplay(String resource)
	{
		image = ImageLoader.load(resource);
		digitWidth = image.getWidth() / 10;
		digitHeight = image.getHeight();
	}

	public final void release()
	{
		image = null;
		System.gc();
	}

	public final void draw(Graphics imagePort, int number, int x, int y)
	{
		int size = digitCount(number);
		for (int i = 0; i < size; i++)
		{
			drawDigit(imagePort, number % 10, x + digitWidth * (size - i - 1), y);
			number /= 10;
		}
	}

	private void drawDigit(Graphics g, int digit, int x, int y)
	{
		g.setClip(x, y, digitWidth, digitHeight);
		g.drawImage(image, x - (digit * digitWidth), y, 0);
	}

	private static int digitCount(int number)
	{
		int count = 1;
		while (number >= 10)
		{
			number /= 10;
			count++;
		}

		return count;
	}

	public final int width(int number)
	{
		return digitWidth * digitCount(number);
	}
}
