/*
 * Base class for a moving sprite. Its position, velocity and acceleration are kept in FixedMath
 * fixed point and become whole pixels only when drawn or queried. Each frame, advance integrates
 * the motion over the elapsed milliseconds and then advances the Animation. draw subtracts the
 * screen origin to get screen coordinates. ScorePopup runs with no Animation, so most accessors
 * return 0 or do nothing when sprite is null.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {
    public GameContext game;
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public Animation sprite;
    public boolean active;
    public boolean removing;
    public int group;
    public int tag;

    /**
     * Always builds an Animation over the given sheet and selects frame 0; a subclass that needs
     * none sets sprite to null afterwards.
     */
    public Actor(final GameContext ctx, final SpriteSheet sheet) {
        this.game = ctx;
        this.sprite = new Animation();
        this.sprite.sheet = sheet;
        this.sprite.setFrame(0);
    }

    public void release() {
        if (this.sprite != null) {
            this.sprite.clearOwner();
        }
    }

    public void reset() {
        this.active = true;
    }

    public boolean isActive() {
        return this.active;
    }

    public void draw(final Graphics g, final int screenX, final int screenY) {
        if (this.sprite != null) {
            this.sprite.draw(g, FixedMath.toInt(this.posX) - screenX, FixedMath.toInt(this.posY) - screenY);
        }

    }

    public final boolean sameGroup(final Actor other) {
        if (this.group == other.group) {
            return true;
        } else {
            return false;
        }
    }

    public final int getFrame() {
        return this.sprite != null ? this.sprite.frame : 0;
    }

    /**
     * Reads getFrameHeight, while the paired getSpriteHeight reads getFrameWidth.
     */
    public final int getSpriteWidth() {
        return this.sprite == null ? 0 : this.sprite.getFrameHeight();
    }

    public final int getSpriteLeft() {
        return this.sprite == null ? 0 : this.sprite.getFrameX(FixedMath.toInt(this.posX));
    }

    public final int getSpriteTop() {
        return this.sprite == null ? 0 : this.sprite.getFrameY(FixedMath.toInt(this.posY));
    }

    public final int getSpriteHeight() {
        return this.sprite == null ? 0 : this.sprite.getFrameWidth();
    }

    public final int getPixelX() {
        return FixedMath.toInt(this.posX);
    }

    public final int getPixelY() {
        return FixedMath.toInt(this.posY);
    }

    /**
     * setSheet and setGroundY dereference sprite with no null check, so they must not be called on
     * an actor without an Animation.
     */
    public final void setSheet(final SpriteSheet sheet) {
        this.sprite.sheet = sheet;
    }

    public final void setFlipped(final boolean flipped) {
        if (this.sprite != null) {
            this.sprite.setFlipX(flipped);
        }

    }

    public final void setAnim(final int anim) {
        if (this.sprite != null) {
            this.sprite.setFrame(anim);
        }

    }

    public final void setGroundY(final int y) {
        // The sheet's per-frame anchor y is added to y as a vertical offset before converting
        // to fixed point.
        this.posY = FixedMath.toFixed(y + this.sprite.sheet.getAnchorY(this.sprite.frame));
    }

    public final void setPosX(final int x) {
        this.posX = FixedMath.toFixed(x);
    }

    public final void setPosY(final int y) {
        this.posY = FixedMath.toFixed(y);
    }

    public void advance(final int dt) {
        // Fixed-point integration of position and velocity over dt milliseconds
        final int dtFixed = FixedMath.toFixed(dt) / 1000;
        // dtFixed is the step in seconds as fixed point, so dt 50 becomes 0.05. Horizontal motion
        // uses velocity only, and vertical motion adds the half-acceleration term a*t*t/2.
        // Velocities change after both positions, so the step uses the velocities it started with.
        this.posX += FixedMath.multiply(this.velX, dtFixed);
        this.posY += (FixedMath.multiply(this.accelY, FixedMath.square(dtFixed)) >> 1) + FixedMath.multiply(this.velY, dtFixed);
        this.velX += FixedMath.multiply(this.accelX, dtFixed);
        this.velY += FixedMath.multiply(this.accelY, dtFixed);
        if (this.sprite != null) {
            this.sprite.advance(dt);
        }

    }
}
