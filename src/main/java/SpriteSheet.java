import javax.microedition.lcdui.Image;

/**
 * Holds one sheet image and a table of animation frames read from a resource, plus flipped and
 * rotated images loaded from derived names. Frame data lives in parallel arrays indexed by frame
 * number and is read through the getters. release drops every image and array, after which any
 * getter throws NullPointerException.
 */
public final class SpriteSheet {
	/**
	 * The data file starts with the frame count, then eight shorts per frame: x, y, width, height,
	 * delay, next frame, anchor x and y.
	 */
	public SpriteSheet(GameContext midlet, String imageName, String resourceName, boolean fallBack) {
		this.flippedImage = null;
		this.rotatedImage = null;
		this.image = ImageLoader.load(imageName);
		final DataReader in = midlet.recordLoader.loadData(resourceName);
		this.frameCount = in.readShort();
		// Every array is sized from the count, so frame indexes run from 0 to frameCount - 1 and
		// any other index throws ArrayIndexOutOfBoundsException.
		this.frameX = new int[this.frameCount];
		this.frameY = new int[this.frameCount];
		this.frameWidth = new int[this.frameCount];
		this.frameHeight = new int[this.frameCount];
		this.delays = new int[this.frameCount];
		this.nextFrames = new int[this.frameCount];
		this.anchorX = new int[this.frameCount];
		this.anchorY = new int[this.frameCount];
		for (int i = 0; i < this.frameCount; i++) {
			this.frameX[i] = in.readShort();
			this.frameY[i] = in.readShort();
			this.frameWidth[i] = in.readShort();
			this.frameHeight[i] = in.readShort();
			this.delays[i] = in.readShort();
			this.nextFrames[i] = in.readShort();
			this.anchorX[i] = in.readShort();
			this.anchorY[i] = in.readShort();
		}
	}

	public final void release() {
		this.image = null;
		this.flippedImage = null;
		this.rotatedImage = null;
		this.frameX = null;
		this.frameY = null;
		this.frameWidth = null;
		this.frameHeight = null;
		this.delays = null;
		this.nextFrames = null;
		this.anchorX = null;
		this.anchorY = null;
		System.gc();
	}

	public final int getFrameHeight(int frameIndex) {
		return frameHeight[frameIndex];
	}

	public final int getFrameWidth(int frameIndex) {
		return frameWidth[frameIndex];
	}

	public final int getFrameX(int frameIndex) {
		return frameX[frameIndex];
	}

	public final int getDelay(int animationFrame) {
		return delays[animationFrame];
	}

	/**
	 * Gives the frame index stored as the sixth short of this frame's record.
	 */
	public final int getNextFrame(int animationFrame) {
		return nextFrames[animationFrame];
	}

	public final int getAnchorX(int animationFrame) {
		return anchorX[animationFrame];
	}

	public final int getAnchorY(int animationFrame) {
		return anchorY[animationFrame];
	}

	public final void loadFlipped(String imageName, boolean fallBack) {
			// The name is cut at its first .png and a suffix appended, so "/lizard_red.png"
			// becomes "/lizard_red_flipped.png"; a name without .png makes substring throw
			// StringIndexOutOfBoundsException.
			String flippedImageName = imageName.substring(0, imageName.indexOf(".png"));
		this.flippedImage = ImageLoader.load(new StringBuffer(String.valueOf(flippedImageName))
				.append("_flipped.png").toString());
	}

	public final void loadRotated(String imageName, boolean fallBack) {
		// The same rule gives "/lizard_yellow_rotated.png" from "/lizard_yellow.png".
		String rotatedName = imageName.substring(0, imageName.indexOf(".png"));
		this.rotatedImage = ImageLoader.load(new StringBuffer(String.valueOf(rotatedName))
				.append("_rotated.png").toString());
	}

	public Image image;
	public Image flippedImage;
	public Image rotatedImage;

	private int[] frameX;
	private int[] frameY;
	private int[] frameHeight;
	private int[] frameWidth;
	private int[] delays;
	private int[] nextFrames;
	private int[] anchorX;
	private int[] anchorY;
	private int frameCount;
}
