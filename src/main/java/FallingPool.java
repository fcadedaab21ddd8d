/**
 * Pool of the items the dropper lets fall, five of each kind: 0 score multiplier, 1 freeze,
 * 2 smash and shake, 3 speed boost.
 */
public final class FallingPool extends SpriteManager {

	public FallingPool(GameContext context) {
		super(context, 20);
		for (int i = 0; i < 5; ++i) {
			add(new TimedSprite(context, context.sandwichSheet, this, 0));
			add(new TimedSprite(context, context.cameraSheet, this, 1));
			add(new TimedSprite(context, context.scrumpSheet, this, 2));
			add(new TimedSprite(context, context.recordSheet, this, 3));
		}
	}

	/**
	 * Returns an item of the requested kind, -1 meaning any kind at random, or null; wrong kinds
	 * are released straight back to the pool.
	 */
	public final TimedSprite acquire(int kind) {
		TimedSprite acquired;

		if (kind == -1) kind = this.context.nextRandom() % 4;

		if ((acquired = (TimedSprite)super.activate()) != null) {
			int availCheck = 0;
			int initialTotal = this.pendingCount;

			do {
				if (acquired.kind == kind) return acquired;

				++availCheck;

				super.remove(acquired);
				if ((acquired = (TimedSprite)super.activate()) == null) return null;
			}
			while (availCheck <= initialTotal);

			super.remove(acquired);
			return null;
		}

		return null;
	}
}
