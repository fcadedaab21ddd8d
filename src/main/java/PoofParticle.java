/**
 * One puff of a hit effect: kind 0 is the poof, kind 1 the bang. It plays its frames once from
 * frame 0 and then goes back to its pool.
 */
public final class PoofParticle extends Actor implements AnimationListener {
    public SpriteManager owner;
    public int kind;

    /**
     * kind is not set here, so it stays 0, the poof, until a caller sets it.
     */
    public PoofParticle(GameContext ctx, SpriteSheet sheet, SpriteManager mgr) {
        super(ctx, sheet);
        owner = mgr;
        sprite.owner = this;
    }

    public final void reset() {
        posX = 0;
        posY = 0;
        velX = 0;
        velY = 0;
        accelX = 0;
        accelY = 0;
        active = true;
        // Restarting at frame 0 plays the whole sequence again before the end check releases it.
        sprite.setFrame(0);
    }

    public final void onAnimationEnd(Animation ani, int event) {
        // A frame whose successor is itself or an earlier frame is the last one of the sequence.
        if (ani.sheet.getNextFrame(event) <= event) {
            owner.remove(this);
        }
    }
}
