/*
 * A floating text label in a SpriteManager that moves for 750 ms and then removes itself. setKind
 * picks the text: a localized string for kinds 0 to 99, otherwise the number itself. It also sets
 * the label rising for kinds 0 and up or sinking for negative kinds. setDirection adds a sideways
 * drift that decelerates to a stop. It has no Animation and draws with the game font.
 */
import javax.microedition.lcdui.Graphics;

public final class ScorePopup extends Actor {
    public int timeLeft;
    public SpriteManager owner;
    public String text = null;
    public int kind;

    public ScorePopup(GameContext ctx, SpriteManager mgr) {
        super(ctx, null);
        owner = mgr;
        sprite = null;
    }

    /**
     * Unlike Actor.reset this leaves active false; velY starts at 50 pixels per second upward.
     */
    public final void reset() {
        posX = 0;
        posY = 0;
        velX = 0;
        velY = -FixedMath.toFixed(50);
        accelX = 0;
        accelY = 0;
        active = false;
        timeLeft = 750;
    }

    public final void advance(final int dt) {
        this.timeLeft -= dt;
        if (this.timeLeft <= 0) {
            this.owner.remove(this);
        } else {
            // The drift stops once the horizontal velocity changes sign or is zero. With velX 75
            // and accelX -250 per second that takes 300 ms. A popup with no drift has velX 0 and
            // freezes on its first step.
            final int oldVelX = this.velX;
            super.advance(dt);
            if (this.kind >= 0) {
                // Stop drifting once the horizontal velocity has crossed zero
                if (oldVelX * this.velX <= 0) {
                    this.velX = 0;
                    this.velY = 0;
                    this.accelX = 0;
                    this.accelY = 0;
                }
            }
        }
    }

    public final void draw(final Graphics g, final int screenX, final int screenY) {
        g.setClip(0, 0, game.getScreenWidth(), game.getScreenHeight());
        int x = FixedMath.toInt(this.posX) - screenX;
        int y = FixedMath.toInt(this.posY) - screenY;
        int half = game.font.stringWidth(this.text) >> 1;
        // Clamps the centre so the whole string stays on screen: a 40-pixel string has half 20, so
        // x 10 becomes 21.
        if (x < half) {
            x = half + 1;
        }

        if (x > game.getScreenWidth() - half) {
            x = game.getScreenWidth() - half - 1;
        }
        game.font.drawAligned(g, this.text, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    public final void setKind(final int newKind) {
        this.kind = newKind;
        int textId;
        String label;
        if (this.kind < 100 && this.kind >= 0) {
            textId = 34;
            switch (this.kind) {
                case 0:
                    // Later checks override earlier ones, so status 4 wins over 3, and 3 over 2.
                    if (game.player.findStatus(2) > 0) {
                        textId = 34;
                    }

                    if (game.player.findStatus(3) > 0) {
                        textId = 35;
                    }

                    if (game.player.findStatus(4) > 0) {
                        textId = 36;
                    }
                    break;
                case 1:
                    textId = 38;
                    break;
                case 2:
                    textId = 39;
                    break;
                case 3:
                    textId = 37;
                    break;
                default:
                    textId = 34;
            }

            label = game.getText(textId);
        } else {
            label = new StringBuffer("").append(this.kind).toString();
        }

        this.text = label;
        if (this.kind >= 0) {
            this.velY = -FixedMath.toFixed(50);
        } else {
            this.velY = FixedMath.toFixed(50);
        }
    }

    public final void setDirection(final boolean left) {
        if (this.kind >= 0) {
            if (left) {
                this.velX = -FixedMath.toFixed(75);
                this.accelX = FixedMath.toFixed(250);
            } else {
                this.velX = FixedMath.toFixed(75);
                this.accelX = -FixedMath.toFixed(250);
            }
        } else {
            this.velX = 0;
        }
    }
}
