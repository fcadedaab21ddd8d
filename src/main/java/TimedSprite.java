/*
 * An item or effect actor owned by a SpriteManager, whose behaviour depends on kind. Kinds above 3
 * also draw a halo Animation while lifetime lasts. Once lifetime drops below 500 ms a delay starts
 * (1750 ms in game mode 2, otherwise 5000), and these kinds are removed when it runs out. activate
 * reacts to the actor being used. onAnimationEnd reacts to event codes from its own Animation,
 * which has this actor as owner.
 */
import javax.microedition.lcdui.Graphics;

public final class TimedSprite extends Actor implements AnimationListener {
    public SpriteManager owner;
    public int kind;
    public int delay;
    public Animation effect;
    public int lifetime;

    public TimedSprite(GameContext ctx, SpriteSheet sheet, SpriteManager mgr, int type) {
        super(ctx, sheet);
        kind = type;
        owner = mgr;
        sprite.owner = this;
        effect = new Animation();
        effect.sheet = game.haloSheet;
        effect.setFrame(0);
    }

    public final void reset() {
        posX = 0;
        posY = 0;
        velX = 0;
        velY = 0;
        accelX = 0;
        accelY = 0;
        active = true;
        sprite.setFrame(0);
        lifetime = 1000;
        delay = -1;
    }

    public final void onAnimationEnd(Animation ani, int event) {
        switch (kind) {
            case 2:
                if (event == 3) {
                    owner.remove(this);
                }
                break;
            case 7:
                if (event == 4) {
                    game.dispatcher.dispatch(102);
                }
                if (event == 9) {
                    owner.remove(this);
                }
                break;
        }
    }

    public final void draw(final Graphics g, final int screenX, final int screenY) {
        // Kinds 4 to 6 show their body only while the delay counts down; kinds below 4 and kind 7
        // always show it.
        if (kind > 3 && lifetime > 0) {
            effect.draw(g, FixedMath.toInt(posX) - screenX, FixedMath.toInt(posY) - screenY);
        }
        if (delay > 0 || kind < 4 || kind == 7) {
            super.draw(g, screenX, screenY);
        }

    }

    public final void advance(int dt) {
        super.advance(dt);
        if (lifetime > 0) {
            lifetime -= dt;
            effect.advance(dt);
            // Example with dt 50: lifetime reaches 450 on the eleventh step, delay is set to 5000,
            // and the same step cuts it to 4950.
            if (lifetime < 500 && delay < 0) {
                if (game.gameMode == 2) {
                    delay = 1750;
                } else {
                    delay = 5000;
                }
            }
        }

        if (lifetime < 500) {
            if (delay >= 0 && lifetime <= 500) {
                if (kind > 3) {
                    delay -= dt;
                }
            } else if (kind > 3) {
                // Reached only after a started delay has run below 0.
                owner.remove(this);
            }
        }
    }

    public final void activate() {
        switch (kind) {
            case 0:
                owner.remove(this);
                break;
            case 1:
                owner.remove(this);
                break;
            case 2:
                // Kind 2 only switches to frame 2 here; its removal waits for animation event 3.
                sprite.setFrame(2);
                break;
            case 3:
                game.music.play("/hounddog.mid");
                owner.remove(this);
                break;
            case 4:
            case 5:
            case 6:
                owner.remove(this);
                break;
        }
    }

    public final boolean isActive() {
        // Kinds 4 to 6 report inactive until their delay starts and again once it runs out.
        return kind >= 4 && kind <= 6 && delay < 0 ? false : super.isActive();
    }
}
