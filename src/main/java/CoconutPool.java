/**
 * Pool of the bonus items thrown onto the columns, five of each kind: 4, 5 and 6 are worth 2000,
 * 3000 and 4000 points.
 */
public final class CoconutPool extends SpriteManager {

	public CoconutPool(GameContext context) {
		super(context, 15);
		for (int i = 0; i < 5; ++i) {
			add(new TimedSprite(context, context.coffeeSheet, this, 4));
			add(new TimedSprite(context, context.guitarSheet, this, 5));
			add(new TimedSprite(context, context.gunSheet, this, 6));
		}
	}

	/**
	 * Returns an item of the requested kind, -1 meaning any kind at random, or null; wrong kinds
	 * are released straight back to the pool.
	 */
	public final TimedSprite acquire(int kind) {
		TimedSprite acquired;

		if (kind == -1) kind = 4 + this.context.nextRandom() % 3;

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
