/**
 * Pool of the items the dropper lets fall, five of each kind: 0 score multiplier, 1 freeze,
 * 2 smash and shake, 3 speed boost. CoconutPool fills it with its own kinds.
 */
public class FallingPool extends SpriteManager {
	private int firstKind;
	private int kinds;

	public FallingPool(GameContext context) {
		this(context, 0, new SpriteSheet[] { context.sandwichSheet, context.cameraSheet, context.scrumpSheet, context.recordSheet });
	}

	/**
	 * Five items of each sheet, of the kinds first, first + 1, and so on.
	 */
	FallingPool(GameContext context, int first, SpriteSheet[] sheets) {
		super(context, 5 * sheets.length);
		firstKind = first;
		kinds = sheets.length;
		// Kinds interleave: first to first + kinds - 1, then the same run again, for five rounds.
		for (int i = 0; i < 5; ++i) {
			for (int k = 0; k < kinds; ++k) {
				add(new TimedSprite(context, sheets[k], this, first + k));
			}
		}
	}

	/**
	 * Returns an item of the requested kind, -1 meaning any kind at random, or null; wrong kinds
	 * are released straight back to the pool.
	 */
	public final TimedSprite acquire(int kind) {
		TimedSprite acquired;

		// Picks a kind from firstKind to firstKind + kinds - 1, e.g. 4 to 6 for CoconutPool.
		if (kind == -1) kind = firstKind + this.context.nextRandom() % kinds;

		if ((acquired = (TimedSprite)super.activate()) != null) {
			int availCheck = 0;
			// The search stops after pendingCount + 1 misses, counted before any item is released.
			int initialTotal = this.pendingCount;

			do {
				if (acquired.kind == kind) return acquired;

				++availCheck;

				// The wrong kind goes back before the next item is taken.
				super.remove(acquired);
				if ((acquired = (TimedSprite)super.activate()) == null) return null;
			}
			while (availCheck <= initialTotal);

			// On giving up, the item taken last is released as well, so none stays out.
			super.remove(acquired);
			return null;
		}

		return null;
	}
}
