import javax.microedition.lcdui.Graphics;

public final class Animation {

	// the listener notified when a frame ends
	public AnimationListener owner = null;

	// animation data
	public SpriteSheet sheet;
	public int frame;
	public int ticks = 0;
	
	public boolean flipX;
	public boolean flipY;


	public Animation() {
		owner = null;
		flipX = false;
		flipY = false;
	}


	public final void clearOwner() {
		owner = null;
	}

	/**
	 * Horizontal and vertical flips are exclusive; a request is ignored when the sheet lacks that
	 * image.
	 */
	public final void setFlipX(boolean flipX) {
		// don't bother setting if there isn't a
		// flipped image available
		if (sheet.flippedImage == null) return;

		this.flipX = flipX;

		// if flipx true, set flipy to false
		if (this.flipX) this.flipY = false;
	}

	public final void setFlipY(boolean flipY) {
		// don't bother setting if there isn't a
		// flipped image available
		if (sheet.rotatedImage == null) return;

		this.flipY = flipY;

		// if flipy true, set flipx to false
		if (this.flipY) this.flipX = false;
	}

	
	public final void setFrame(int frame) {
		this.frame = frame;

		ticks = 0;

	}

	
	
	public final void advance(int ticksArg) {
		ticks += ticksArg;

		// Several frames may be passed in one call; the loop keeps the remainder of ticks.
		while (ticks >= sheet.getDelay(frame)) {
			ticks -= sheet.getDelay(frame);

			if (owner != null) {
				owner.onAnimationEnd(this, frame);
			}

			// Each frame names its successor, so looping and one-shot sequences come from the
			// sheet data.
			frame = sheet.getNextFrame(frame);

		}
	}


	public final void draw(Graphics g, int xArg, int yArg) {
		
		final int x = getFrameX(xArg);
		final int y = getFrameY(yArg);

		// draw depending on flip flags
		if (flipX) {
			g.setClip(x, y, sheet.getFrameWidth(frame), sheet.getFrameHeight(frame));

			// The flipped image is mirrored, so the frame's source x is counted from the right
			// edge.
			g.drawImage(sheet.flippedImage, (x - (sheet.flippedImage.getWidth() - sheet.getFrameX(frame) - sheet.getFrameWidth(frame))), y, 0);
		}

		else if (flipY) {
			// The rotated image is addressed from its bottom, with the frame's x used as a
			// vertical offset.
			final int yoff = sheet.rotatedImage.getHeight() - sheet.getFrameWidth(frame);
			g.setClip(x, y, sheet.getFrameHeight(frame), sheet.getFrameWidth(frame));
			g.drawImage(sheet.rotatedImage, x, y - yoff + sheet.getFrameX(frame), 0);
		}

		else {

			g.setClip(x, y, sheet.getFrameWidth(frame), sheet.getFrameHeight(frame));

			g.drawImage(sheet.image, x - sheet.getFrameX(frame), y, 0);
		}
	}

	public int getFrameX(int xArg) {
		return flipX ? (xArg - (sheet.getFrameWidth(frame) - sheet.getAnchorX(frame) - 1)) : (xArg - sheet.getAnchorX(frame));
	}

	public int getFrameY(int yArg) {
		return  (yArg - sheet.getAnchorY(frame));
	}


	public final int getFrameWidth() {
		return sheet.getFrameWidth(frame);
	}

	
	public final int getFrameHeight() {
		return sheet.getFrameHeight(frame);
	}

}
