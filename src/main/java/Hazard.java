/**
 * Enemy object with TimedSprite's shape. Kind 0 is the shot rising from the bouncer, kind 1 the
 * side shot from the auto paddle, kind 2 the coconut or bulb falling down a lane. Frame 0 is the
 * flying frame and frame 1 the hit frame.
 */
public final class Hazard extends Actor implements AnimationListener {
    public SpriteManager owner;
    public int kind;
    public int lane;

    public Hazard(GameContext ctx, SpriteSheet sheet, SpriteManager mgr, int type) {
        super(ctx, sheet);
        kind = type;
        owner = mgr;
        sprite.owner = this;
    }

    /**
     * The spawner sets the motion of kinds 0 and 1; kind 2 is only placed, so it gets its fall
     * speed here: the playfield below topMargin in 3.910 seconds, as the bouncer speed is set.
     */
    public final void reset() {
        posX = 0;
        posY = 0;
        velX = 0;
        velY = 0;
        accelX = 0;
        accelY = 0;
        active = true;
        sprite.setFrame(0);
        if (kind == 2) {
            // toFixed(3910) / 1000 is 3.91 in fixed point; e.g. 300 pixels below topMargin gives
            // about 76.7 per second.
            velY = FixedMath.divide(FixedMath.toFixed(game.getScreenHeight() - game.topMargin), FixedMath.toFixed(3910) / 1000);
        }
    }

    /**
     * Shows the hit frame. Kind 2 is flung off like a smashed lizard, even lanes to the left and
     * odd lanes to the right; kinds 0 and 1 keep the motion the caller gave them.
     */
    public final void launch() {
        sprite.setFrame(1);
        if (kind == 2) {
            // Odd lanes fly right and even lanes left, at 100; velY -70 throws it up before
            // gravity brings it down.
            if ((lane & 1) == 1) {
                velX = FixedMath.toFixed(100);
            } else {
                velX = -FixedMath.toFixed(100);
            }
            velY = -FixedMath.toFixed(70);
            accelY = GameContext.GRAVITY;
        }
    }

    /**
     * Stops the hazard where it is, so onAnimationEnd releases it once it is also inactive.
     */
    public final void stop() {
        velX = 0;
        velY = 0;
        accelY = 0;
    }

    /**
     * A hazard taken out of play that no longer moves leaves when its frame ends; moving ones go
     * back to the pool once they leave the screen.
     */
    public final void onAnimationEnd(Animation ani, int event) {
        // Active hazards never leave here, and neither do inactive ones that are still moving.
        if (!active && velX == 0 && velY == 0) {
            owner.remove(this);
        }
    }
}
