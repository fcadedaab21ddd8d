/**
 * Pool of 90 hazards, 30 of each kind 0, 1 and 2, built in that order so the kinds interleave.
 */
public final class HazardList extends SpriteManager {

	public HazardList(GameContext context) {
		super(context, 90);

		try {
			for (int i = 0; i < 30; i++) {
				add(new Hazard(context, context.plasmaSheet, this, 0));
				add(new Hazard(context, context.netSheet, this, 1));
				add(new Hazard(context, context.coconutSheet, this, 2));
			}
		} catch (RuntimeException e) {
			// A failed construction is only printed, so the pool may hold fewer than 90 hazards.
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first active hazard whose box overlaps the given rectangle under its kind's
	 * rule, or null.
	 */
	public final Actor findAt(final int x, final int y, final int width, final int height) {
		for (int i = 0, total = this.activeCount; i < total; i++) {
			final Hazard q = (Hazard) objects[i];
			boolean collide = false;
			if (q.isActive()) {
				// Left and top are stored crosswise here, so qY holds the horizontal edge and qX
				// the vertical one.
				final int qY = q.getSpriteLeft();
				final int qX = q.getSpriteTop();
				final int qWidth = q.getSpriteHeight();
				final int qHeight = q.getSpriteWidth();
				final int playerY = context.player.state;

				if (x >= context.getScreenWidth() / 4) {
					context.getScreenWidth();
				}
				switch (q.kind) {
				case 0: // AABB
					collide = (x < qY + qWidth) && (y < qX + qHeight) &&
							(qY < (x + width)) && (qX < (y + height));
					if (collide) {
						return q;
					}
					q.active = true;
					break;

				// Hits either when the player rule holds (state 6 or 5 with the player straddling
				// the hazard) or when the hazard moves toward x and the boxes overlap in their
				// middle bands.
				case 1:
					boolean targetCollide =
							(playerY == 6) &&
							(context.player.tag < qY) &&
							((context.player.getSpriteLeft() +
									context.player.getSpriteHeight()) > qY + qWidth) &&
							(y + (height >> 2)) < qX + (qHeight * 3 >> 2) &&
							(qX + (qHeight >> 2)) < y + (height * 3 >> 2);

					collide = targetCollide ||
							( (playerY == 5) &&
							(context.player.tag > (qY + qWidth)) &&
							(context.player.getSpriteLeft() < (qY)) );

					// the hazard only hits when it moves towards x
					boolean balls = q.velX > 0 ? qY < x : qY > x;

						if (!collide
								&& !(balls && (x < (qY + qWidth))
										&&
										(y + (height >> 2)) < (qX + (qHeight * 3 >> 2))
										&&
										(qY < x + width) && (qX + (qHeight >> 2)) < (y + (height * 3 >> 2))
										))
										{
							q.active = true;
							break;
						}
					return q;

				case 2: // AABB

					// Plain overlap test on the hazard's full box.
					if (!((x < (qY + qWidth)) && (y < (qX + qHeight)) && (qY < (x + width)) && (qX < (y + height))))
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
