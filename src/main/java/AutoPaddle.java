/*
 * Drives an actor that slides in from a screen edge, parks there and later slides off again,
 * stepping through modes 0 to 3 held in mode. serve chooses the entry side from the player's lane
 * and a speed and timeout from the level, then starts mode 1. advance pins the paddle near its
 * edge, and when delay runs out hold moves it outward into mode 2. stun starts mode 3, which after
 * its own delay sends the paddle off the nearer edge and back to mode 0, which draw skips.
 */
import javax.microedition.lcdui.Graphics;

public final class AutoPaddle extends Actor implements AnimationListener {

    public AutoPaddle(GameContext game, SpriteSheet sheet) {
        super(game, sheet);
        delay = 2000;
        sprite.setFrame(0);
        sprite.owner = this;
    }

    /**
     * Pushes the paddle out to a quarter sprite height from its edge, unless it is already past
     * that point, then enters mode 2; with screen width 240 and sprite height 40, a paddle at 200
     * moves to 230 and one at 40 moves to 10.
     */
    private void hold() {
        int height = getSpriteHeight() >> 2;
        if (getPixelX() > game.getScreenWidth() >> 1) {
            if (getPixelX() < game.getScreenWidth() - height) {
                velX = 0;
                setPosX(game.getScreenWidth() - height);
            }
        } else {
            if (getPixelX() > height) {
                velX = 0;
                setPosX(height);
            }
        }
        setState(2);
    }

    private boolean isFlipped() {
        return sprite.flipX;
    }

    public final void advance(int delta) {
        super.advance(delta);
        int height = getSpriteHeight();
        // On the right half the paddle stops at screen width minus sprite height; on the left
        // half, once x passes half a sprite height, it is placed at x equal to the sprite height.
        if (mode == 1) {
            if (getPixelX() > game.getScreenWidth() >> 1) {
                if (getPixelX() < game.getScreenWidth() - height) {
                    velX = 0;
                    setPosX(game.getScreenWidth() - height);
                }
            } else {
                if (getPixelX() > getSpriteHeight() >> 1) {
                    velX = 0;
                    setPosX(height);
                }
            }
            // hold leaves mode 1, so this timeout fires only once per serve.
            delay -= delta;
            if (delay <= 0)
                hold();
        } else if (mode == 3) {
            delay -= delta;
            if (delay <= 0) {
                if (getPixelX() > game.getScreenWidth() >> 1)
                    velX = speed;
                else
                    velX = -speed;
                // The huge delay keeps this branch from firing again while the paddle travels
                // off-screen.
                delay = 100000000;
            }
            // Flipped means the paddle is leaving to the left. It hides once it reaches x < 0, or
            // x > the screen width on the right.
            if (!isFlipped()) {
                if (getPixelX() > game.getScreenWidth()) {
                    velX = 0;
                    setState(0);
                }
            } else {
                if (getPixelX() < 0) {
                    velX = 0;
                    setState(0);
                }
            }
        }
    }

    public final void draw(Graphics g, int offX, int offY) {
        switch (mode) {
            case 1:
            case 2:
            case 3:
                super.draw(g, offX, offY);
                break;
        }
    }

    /**
     * Parks the paddle hidden in mode 0, unflipped, half a sprite height in from the right edge
     * and at mid-height.
     */
    public final void resetForLevel() {
        sprite.setFrame(0);
        setFlipped(false);
        setPosX(game.getScreenWidth() - (getSpriteHeight() >> 1));
        setPosY(game.getScreenHeight() >> 1);
        setState(0);
    }

    /**
     * Modes 1 and 3 keep the current sprite frame.
     */
    private void setState(int state) {
        applyState(state);
        mode = state;
    }

    private void applyState(int newMode) {
        switch (newMode) {
            case 0:
                sprite.setFrame(0);
                break;

            case 1:
                break;

            case 2:
                sprite.setFrame(1);
                break;
        }
    }

    public final void onAnimationEnd(Animation animation, int frame) {
    }

    public final void serve() {
        setPosY(game.player.getSpriteTop() + (game.player.getSpriteWidth() >> 1));
        int temp = 2000;
        if (game.level > 5) {
            // The timeout drops by 50 per level above 5, floored at 1000: level 15 gives 1500, and
            // level 25 or later gives 1000.
            temp = 2000 - 50 * (game.level - 5);
            if (temp < 1000)
                temp = 1000;
        }
        delay = temp;
        // For temp 2000 this gives 200 percent, so 512 in 8.8 fixed point, which is 2.0. The speed
        // then becomes the sprite height divided by 2.0, scaled by FIXED_SCALE.
        speed = FixedMath.fixedPercent(0, temp / 10);
        // A shorter timeout gives a smaller divisor: at 1000 the percent value is 256 (1.0), so
        // the speed is twice that at 2000.
        speed = FixedMath.divide(FixedMath.toFixed(getSpriteHeight()), speed);
        speed = FixedMath.multiply(speed, GameContext.FIXED_SCALE);
        if (game.player.lane > 2) {
            setPosX(game.getScreenWidth());
            setFlipped(false);
            velX = -speed;
        } else {
            setPosX(0);
            setFlipped(true);
            velX = speed;
        }
        setState(1);
    }

    public final void stun() {
        setState(3);
        delay = 500;
    }

    /**
     * Counts down by advance's delta: the serve timeout in mode 1 and the pause before leaving in
     * mode 3.
     */
    public int delay;
    public int speed;
    public int mode;
}
