/**
 * Pools 90 hazards, thirty of each of three kinds built from separate sheets, and finds which
 * active one a rectangle touches. findAt checks active hazards in slot order and returns the first
 * hit. Kinds 0 and 2 use a plain rectangle overlap; kind 1 also looks at the player's state and at
 * which way the hazard travels.
 */
public final class HazardList extends SpriteManager {

	public HazardList(GameContext context) {
		super(context, 90);

		// One try surrounds the whole loop, so a failure stops filling the pool but keeps the
		// hazards already added.
		try {
			for (int i = 0; i < 30; i++) {
				add(new Hazard(context, context.plasmaSheet, this, 0));
				add(new Hazard(context, context.netSheet, this, 1));
				add(new Hazard(context, context.coconutSheet, this, 2));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	public final Actor findAt(final int x, final int y, final int width, final int height) {
		for (int i = 0, total = this.activeCount; i < total; i++) {
			final Hazard q = (Hazard) objects[i];
			boolean collide = false;
			if (q.isActive()) {
				final int qLeft = q.getSpriteLeft();
				final int qTop = q.getSpriteTop();
				final int qWidth = q.getSpriteHeight();
				final int qHeight = q.getSpriteWidth();
				final int playerState = context.player.state;

				if (x >= context.getScreenWidth() / 4) {
					context.getScreenWidth();
				}
				switch (q.kind) {
				case 0: // AABB
					collide = (x < qLeft + qWidth) && (y < qTop + qHeight) &&
							(qLeft < (x + width)) && (qTop < (y + height));
					if (collide) {
						return q;
					}
					q.active = true;
					break;

				case 1:
					// Kind 1 hits in player state 6 or 5 when the span between player.tag and an
					// edge of the player covers the hazard horizontally; state 6 also needs the
					// middle halves to overlap vertically.
					boolean targetCollide =
							(playerState == 6) &&
							(context.player.tag < qLeft) &&
							((context.player.getSpriteLeft() +
									context.player.getSpriteHeight()) > qLeft + qWidth) &&
							(y + (height >> 2)) < qTop + (qHeight * 3 >> 2) &&
							(qTop + (qHeight >> 2)) < y + (height * 3 >> 2);

					collide = targetCollide ||
							( (playerState == 5) &&
							(context.player.tag > (qLeft + qWidth)) &&
							(context.player.getSpriteLeft() < (qLeft)) );

					// the hazard only hits when it moves towards x
					boolean approaching = q.velX > 0 ? qLeft < x : qLeft > x;

						// Otherwise it hits only while approaching and when the middle halves
						// overlap: a rectangle at y 0, height 16 spans 4 to 12, a hazard at qTop
						// 10, height 8 spans 12 to 16, and 12 < 12 fails, so there is no hit even
						// though the full boxes overlap.
						if (!collide
								&& !(approaching && (x < (qLeft + qWidth))
										&&
										(y + (height >> 2)) < (qTop + (qHeight * 3 >> 2))
										&&
										(qLeft < x + width) && (qTop + (qHeight >> 2)) < (y + (height * 3 >> 2))
										))
										{
							q.active = true;
							break;
						}
					return q;

				case 2: // AABB

					if (!((x < (qLeft + qWidth)) && (y < (qTop + qHeight)) && (qLeft < (x + width)) && (qTop < (y + height))))
					{
						q.active = true;
						break;
					}
					return q;

				default:
					break;
				}
			}
		}

		return null;
	}

}
