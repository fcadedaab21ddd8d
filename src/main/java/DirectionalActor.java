/*
 * An actor with three states: 0 is stopped and not drawn, 1 is set by startUp, and 2 is entered by
 * advance, which flips the vertical velocity and shows frame 1. Every change goes through
 * canChangeTo, so asking for the current state does nothing, and state 2 can't go back to 1 until
 * stop has set it to 0.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Directional-controlled Actor
 */
public final class DirectionalActor extends Actor
{
	public int state;

	public DirectionalActor(GameContext m, SpriteSheet s)
	{
		super(m, s);
		sprite.setFrame(0);
	}

	/**
	 * State 1 turns to moving down once the sprite's centre reaches topMargin; state 2 stops once
	 * the centre returns above it.
	 */
	public final void advance(int time)
	{
		super.advance(time);

		switch (state)
		{
		case 1:
			if (getSpriteTop() + (getSpriteWidth() >> 1) >= game.topMargin)
			{
				startDown();
				return;
			}
			break;

		case 2:
			if (getSpriteTop() + (getSpriteWidth() >> 1) <= game.topMargin)
			{
				stop();
			}
			break;

		default:
			break;
		}
	}

	public final void stop()
	{
		setState(0, 0);
	}

	public final void draw(Graphics g, int mx, int my)
	{
		if (state != 0)
		{
			super.draw(g, mx, my);
		}
	}

	private void setState(int newState, int animationFrame)
	{
		if (canChangeTo(newState))
		{
			state = newState;
			sprite.setFrame(animationFrame);
		}
	}

	public final boolean canChangeTo(int newState)
	{
		return ((state != newState) && !(state == 2 && newState == 1));
	}

	public final void startUp()
	{
		setState(1, 0);
	}

	private void startDown()
	{
		setState(2, 1);
		velY = -velY;
	}
}
