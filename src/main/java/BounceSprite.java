/*
 * A jumping figure that hops between lanes given by game.laneX, where index -1 means a spot
 * maxJump pixels left of the screen. setTarget starts a jump (phase 0), and during it advance
 * interpolates x from startX to targetX over duration milliseconds. Once x passes the target, turn
 * snaps it onto the lane and sets phase 1. The body uses the inherited sprite. A head, a gun and a
 * stun overlay are separate Animations drawn over it, and the head sits at landingY, which trails
 * posY by two frames.
 */
import javax.microedition.lcdui.Graphics;

public final class BounceSprite extends Actor implements AnimationListener {
    public int offsetX;
    public int tilt;
    public int landingY;
    public boolean flipped;
    public int duration;
    public int targetIndex;
    public int currentIndex;
    public int swing;
    public int swingStep;
    public int maxJump;
    public Animation bodyAnim;
    public Animation mainSprite;
    public Animation gun;
    public int baseCatchChance;
    public int catchChance;
    public int targetX;
    public int startX;
    public int elapsed;
    public boolean newTarget;
    public int stunTimer;
    public Animation stunAnim;
    public boolean caught;
    public int[] yHistory;
    public int phase;

    /**
     * maxJump is a third of the screen width. bodyAnim aliases the inherited sprite, so Actor.draw
     * and Actor.advance drive the body, and the body Animation gets this actor as its owner.
     */
    public BounceSprite(GameContext ctx, SpriteSheet sheet) {
        super(ctx, sheet);
        this.yHistory = new int[3];
        this.currentIndex = 0;
        this.setPosX(0);
        this.maxJump = game.getScreenWidth() / 3;
        this.bodyAnim = this.sprite;
        this.mainSprite = new Animation();
        this.mainSprite.sheet = game.jumbaHead;
        this.mainSprite.setFrame(0);
        this.gun = new Animation();
        this.gun.sheet = game.jumbaGun;
        this.gun.setFrame(0);
        this.bodyAnim.owner = this;
        this.stunAnim = new Animation();
        this.stunAnim.sheet = game.jumbaHurtSheet;
    }

    public final void draw(final Graphics g, final int screenX, final int screenY) {
        super.draw(g, screenX, screenY);
        this.mainSprite.draw(g, FixedMath.toInt(this.posX) - screenX, FixedMath.toInt(this.landingY));
        if (this.stunTimer > 0) {
            this.stunAnim.draw(g, FixedMath.toInt(this.posX) - screenX, FixedMath.toInt(this.landingY) - (this.mainSprite.getFrameHeight() >> 1));
        }

        this.gun.draw(g, FixedMath.toInt(this.posX) - screenX + this.offsetX, FixedMath.toInt(this.posY) + this.tilt);
    }

    /**
     * Readies a landing: gun frame 1, a head frame matching the facing, and catch state restored
     * so setTarget can roll again.
     */
    public final void prepare() {
        this.gun.setFrame(1);
        if (this.flipped) {
            this.mainSprite.setFrame(10);
        } else {
            this.mainSprite.setFrame(8);
        }

        this.caught = false;
        this.catchChance = this.baseCatchChance;
    }

    public final int getAnchorX() {
        return this.getPixelX() + this.offsetX;
    }

    public final int getWidth() {
        return this.mainSprite.getFrameHeight();
    }

    public final int getHeight() {
        return this.mainSprite.getFrameWidth();
    }

    public final int getLeft() {
        return this.mainSprite.getFrameX(this.getPixelX());
    }

    public final int getTop() {
        return this.mainSprite.getFrameY(this.getPixelY());
    }

    /**
     * Starts a 400 ms stun; while stunTimer is positive the head sinks 2 pixels and the overlay is
     * drawn above it.
     */
    public final void stun() {
        if (this.flipped) {
            this.mainSprite.setFrame(13);
        } else {
            this.mainSprite.setFrame(12);
        }

        this.stunTimer = 400;
        this.stunAnim.setFrame(0);
    }

    /**
     * Ends a jump by snapping x exactly onto the target lane. Even lanes face unflipped and odd
     * lanes flipped; -1 % 2 is -1 in Java, so the off-screen spot counts as odd. Frames change
     * only when the facing actually flips.
     */
    public final void turn() {
        this.velX = 0;
        this.currentIndex = this.targetIndex;
        if (this.currentIndex == -1) {
            this.setPosX(-this.maxJump);
        } else {
            this.setPosX(game.laneX[this.currentIndex]);
        }

        if (this.currentIndex % 2 == 0) {
            if (this.flipped) {
                this.mainSprite.setFrame(1);
                this.bodyAnim.setFrame(1);
            }

            this.flipped = false;
        } else {
            if (!this.flipped) {
                this.mainSprite.setFrame(5);
                this.bodyAnim.setFrame(4);
            }

            this.flipped = true;
        }

        this.phase = 1;
    }

    public final void setTarget(final int index) {
        // From level 8, before any catch, a jump into a different lane pair (index >> 1 puts lanes
        // 0 and 1 in pair 0, 2 and 3 in pair 1) rolls against catchChance. Each miss raises the
        // chance by a quarter, for example 25, then 31, then 38.
        if (game.level >= 8 && !this.caught && index >> 1 != this.currentIndex >> 1) {
            if (game.nextRandom() % 100 < this.catchChance) {
                this.playCaught();
            } else {
                this.catchChance = this.catchChance * 125 / 100;
            }
        }

        this.newTarget = true;
        this.startX = this.getPixelX();
        if (index >= 0) {
            this.targetX = game.laneX[index];
        } else {
            this.targetX = -this.maxJump;
        }

        // velX carries only the direction (1 or -1 raw), since advance sets x by interpolation.
        // velY takes four times the previous direction, which turn has zeroed if the last jump
        // ended.
        this.velY = this.velX << 2;
        this.phase = 0;
        this.targetIndex = index;
        if (this.targetX > this.startX) {
            this.velX = 1;
            if (!this.flipped) {
                this.mainSprite.setFrame(5);
                this.bodyAnim.setFrame(4);
            }

            this.flipped = true;
            // The gun offset is placed on the side opposite the travel direction.
            this.offsetX = -18;
        } else {
            this.velX = -1;
            if (this.flipped) {
                this.mainSprite.setFrame(1);
                this.bodyAnim.setFrame(1);
            }

            this.offsetX = 18;
            this.flipped = false;
        }
    }

    public final void onAnimationEnd(final Animation ani, final int event) {
    }

    public final void resetForLevel() {
        this.mainSprite.setFrame(0);
        this.bodyAnim.setFrame(0);
        this.gun.setFrame(0);
        this.flipped = true;
        this.setPosY(game.getScreenHeight());

        for (int i = 0; i < 3; ++i) {
            this.yHistory[i] = this.posY;
        }

        this.landingY = this.posY;
        // Jump time shrinks by 83 ms per level from 2250 and floors at 1669, which level 8
        // reaches: 2250 - 7 * 83 = 1669.
        this.duration = 2250 - (game.level - 1) * 83;
        if (this.duration < 1669) {
            this.duration = 1669;
        }

        int durationFixed = FixedMath.toFixed(this.duration) / 1000;
        this.swing = FixedMath.divide(FixedMath.fixedPercent(this.maxJump, 0), durationFixed);
        this.swingStep = this.swing >> 2;
        // The chance is 25 at level 8, 30 at level 9 and capped at 35 from level 10. Lower levels
        // give smaller or negative values, but setTarget rolls only from level 8.
        this.baseCatchChance = 25;
        this.baseCatchChance += (game.level - 8) * 5;
        if (this.baseCatchChance > 35) {
            this.baseCatchChance = 35;
        }

        this.catchChance = this.baseCatchChance;
        this.caught = false;
    }

    private void playCaught() {
        this.caught = true;
        this.gun.setFrame(3);
    }

    public final void advance(final int dt) {
        if (this.stunTimer > 0) {
            this.stunTimer -= dt;
        }

        // Shifts history up from the top index down; index 2 then holds the value from two frames
        // back.
        for (int i = 2; i > 0; --i) {
            this.yHistory[i] = this.yHistory[i - 1];
        }

        // yHistory[0] takes posY before this step's integration, so landingY equals posY from the
        // start of the advance two calls earlier.
        this.yHistory[0] = this.posY;
        super.advance(dt);
        this.landingY = this.yHistory[2];
        // Tilt moves 3 per frame: it rises to 24 after landing (eight frames from 0) and falls
        // back to 0 while jumping.
        if (this.phase == 1) {
            if (this.tilt < 24) {
                this.tilt += 3;
            }
        } else if (this.tilt > 0) {
            this.tilt -= 3;
        }

        if (this.stunTimer > 0) {
            this.landingY += FixedMath.toFixed(2);
            this.stunAnim.advance(dt);
        }

        this.mainSprite.advance(dt);
        this.gun.advance(dt);
        int pixelX = this.getPixelX();
        int step = 0;
        int targetPos;
        if (this.targetIndex == -1) {
            targetPos = -this.maxJump;
        } else {
            targetPos = game.laneX[this.targetIndex];
        }

        // This check runs before the frame's interpolation, so a jump whose elapsed time passes
        // duration overshoots and turns on the next frame.
        if (this.phase == 0) {
            if (this.velX > 0 && pixelX > targetPos) {
                this.turn();
            }

            if (this.velX < 0 && pixelX < targetPos) {
                this.turn();
            }
        }

        if (game.gameMode != 2) {
            // Outside mode 2, drifting past the left edge by about half a sprite height sends a
            // jump to lane 0. Passing the right edge by a full sprite height sends one to lane 5.
            if (pixelX < -this.getSpriteHeight() >> 1) {
                this.setTarget(0);
            }

            if (pixelX > game.getScreenWidth() + this.getSpriteHeight()) {
                this.setTarget(5);
            }
        }

        if (this.phase == 1) {
            this.velY = 0;
        }

        int pixelY;
        // The vertical bob stays between screen height + w/16 and + w/4, where w is
        // getSpriteWidth(). Below the lower bound y is reset and velY becomes -swingStep. Above
        // the upper bound it becomes 2 * swingStep. This can override the zeroed velY of phase 1.
        // With w 64 the band runs from H+4 to H+16.
        if ((pixelY = this.getPixelY()) > game.getScreenHeight() + (this.getSpriteWidth() >> 2)) {
            this.setPosY(game.getScreenHeight() + (this.getSpriteWidth() >> 2));
            this.velY = -this.swingStep;
        } else if (pixelY < game.getScreenHeight() + (this.getSpriteWidth() >> 4)) {
            this.setPosY(game.getScreenHeight() + (this.getSpriteWidth() >> 4));
            this.velY = this.swingStep << 1;
        }

        if (this.phase == 0) {
            if (this.newTarget) {
                this.newTarget = false;
                this.elapsed = 0;
            }

            // Linear interpolation from startX towards targetX over the jump duration
            this.elapsed += dt;
            // Example: startX 0, targetX 90, duration 1800 and elapsed 600 give step 30.
            step = this.elapsed * (this.targetX - this.startX) / this.duration;
            this.setPosX(this.startX + step);
        }

    }
}
