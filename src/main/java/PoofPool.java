public final class PoofPool extends SpriteManager {
	/**
	 * Built as a field initializer, so it runs after the super constructor has set context.
	 */
	public SpriteSheet poofSprite = new SpriteSheet(this.context, "/poof.png", "/poof.dat", true);

	public PoofPool(GameContext context) {
		super(context, 20);
		// Twenty particles, ten of each kind, interleaved.
		for (int i = 0; i < 10; ++i) {
			PoofParticle poof = new PoofParticle(this.context, poofSprite, this);
			poof.kind = 0;
			add(poof);

			PoofParticle poofAlt = new PoofParticle(this.context, this.context.bangSheet, this);
			poofAlt.kind = 1;
			add(poofAlt);
		}
	}

	/**
	 * Returns a particle of the requested kind or null; wrong kinds are released straight back to
	 * the pool.
	 */
	public final PoofParticle acquire(int kind) {
		PoofParticle acquired;

		if ((acquired = (PoofParticle)super.activate()) != null) {
			int availCheck = 0;
			int initialTotal = this.pendingCount;

			do {
				if (acquired.kind == kind) return acquired;

				++availCheck;

				// if not the right type of poof, immediately return
				// it and take the next one
				super.remove(acquired);
				// abort if no more poofs are available
				if ((acquired = (PoofParticle)super.activate()) == null) return null;
			}
			while (availCheck <= initialTotal);

			// no poof of the requested kind was found
			super.remove(acquired);
			return null;
		}

		return null;
	}
}
