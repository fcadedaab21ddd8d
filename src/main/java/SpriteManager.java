/*
 * Keeps actors in two arrays of equal capacity: objects holds the active ones in slots 0 to
 * activeCount-1, and pending is a queue of idle ones. add queues a new actor, activate resets the
 * head of the queue and appends it to the active list, and remove moves an active actor to the end
 * of the queue; advance calls remove for actors that leave the screen, and clear calls it too.
 * Drawing, advancing and hit tests walk the active slots in order.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Class Actor manager
 */
public class SpriteManager
{
	public Actor[] objects;
	public int activeCount;
	public Actor[] pending;
	public int pendingCount;
	public GameContext context;
	public int capacity;

	public SpriteManager(GameContext main, int maxobjects)
	{
		context = main;
		pendingCount = 0;
		activeCount = 0;
		capacity = maxobjects;
		objects = new Actor[capacity];
		pending = new Actor[capacity];
	}

	/**
	 * Releases the actors in both lists but leaves them in their slots, with the counts unchanged.
	 */
	public void release()
	{
		for (int i = 0; i < capacity; i++)
		{
			if (objects[i] != null)
			{
				objects[i].release();
			}

			if (pending[i] != null)
			{
				pending[i].release();
			}
		}

		System.gc();
	}

	/**
	 * Returns null when the queue is empty; otherwise the rest of the queue shifts down one slot
	 * so its head stays at index 0.
	 */
	public final Actor activate()
	{
		if (pendingCount > 0)
		{
			Actor spr = null;
			try
			{
				spr = pending[0];
				spr.reset();
				objects[activeCount] = spr;
				pendingCount--;

				for (int i = 0; i < pendingCount; i++)
				{
					pending[i] = pending[i + 1];
				}

				activeCount++;
			} catch (RuntimeException e)
			{
				e.printStackTrace();
			}

			return spr;
		} else
		{
			return null;
		}
	}

	public final void add(Actor gameobject)
	{
		// group records the queue slot at insertion, and remove matches actors through sameGroup
		// rather than identity. The combined count of both lists must stay within capacity, or the
		// array store fails.
		gameobject.group = pendingCount;
		pending[pendingCount] = gameobject;
		pendingCount++;
	}

	public final int size()
	{
		return activeCount + pendingCount;
	}

	/**
	 * Only the first active match is handled; an actor already being removed is left where it
	 * is.
	 */
	public final void remove(Actor gameobject)
	{
		for (int i = 0; i < activeCount; i++)
		{
			boolean remove = false;
			try
			{
				remove = objects[i].sameGroup(gameobject);
			} catch (RuntimeException e)
			{
				e.printStackTrace();
			}

			if (remove)
			{
				// the flag guards against removing the same object twice
				if (!gameobject.removing)
				{
					gameobject.removing = true;

					for (int j = i; j < activeCount - 1; j++)
					{
						objects[j] = objects[j + 1];
					}

					activeCount--;

					try
					{
						pending[pendingCount] = gameobject;
					} catch (RuntimeException e)
					{
						e.printStackTrace();
					}

					pendingCount++;
					gameobject.removing = false;
					break;
				}
				break;
			}
		}
	}

	public void draw(Graphics g, int ox, int oy)
	{
		for (int i = 0, objectcount = activeCount; i < objectcount; i++)
		{
			objects[i].draw(g, ox, oy);
		}
	}

	/**
	 * Returns the first active actor in array order whose sprite box overlaps the rectangle, or
	 * null; because the comparisons are strict, boxes that only touch at an edge don't count.
	 */
	public Actor findAt(int xa, int ya, int wa, int ha)
	{
		for (int i = 0, objectcount = activeCount; i < objectcount; i++)
		{
			Actor gob = objects[i];
			if (gob.isActive())
			{
				int xb = gob.getSpriteLeft();
				int yb = gob.getSpriteTop();
				int hb = gob.getSpriteHeight();
				int wb = gob.getSpriteWidth();

				if (xa < xb + hb && ya < yb + wb && xb < xa + wa && yb < ya + ha)
				{
					return gob;
				}

				gob.active = true;
			}
		}

		return null;
	}

	public void clear()
	{
		while (activeCount > 0)
		{
			remove(objects[0]);
		}
	}

	public void advance(int time)
	{
		// objectcount is a snapshot, so actors activated during this pass are not advanced until
		// the next one.
		for (int j = 0, objectcount = activeCount; j < objectcount; j++)
		{
			Actor gameobject = objects[j];

			gameobject.advance(time);

			int y = gameobject.getSpriteTop();
			int height = gameobject.getSpriteWidth();
			int x = gameobject.getSpriteLeft();
			int width = gameobject.getSpriteHeight();

			// objects leaving the screen go back to the pending list
			if ((y > context.getScreenHeight()) || (y + height < 0) || (x > context.getScreenWidth())
					|| (x + width < 0))
			{
				remove(gameobject);
				// remove shifts the later actors down one slot, so the index and the count step
				// back to visit the actor that moved into slot j.
				j--;
				objectcount--;
			}
		}
	}
}
