import javax.microedition.lcdui.Graphics;

/**
 * Pools 90 lizard sprites, thirty in each of three phases drawn from green, yellow and red sheets,
 * and decides which phase and lane the next one gets. reset derives level-based limits, fills a
 * 20-slot phase pattern and picks the first target column. Each acquire then activates a sprite of
 * the wanted phase, places it, and picks the next targetColumn from its lane. advance moves
 * sprites and returns idle off-screen ones to the pool; findAt hit-tests them and draw paints them
 * phase by phase.
 */
public final class LizardList extends SpriteManager {
	public int targetColumn;
	/**
	 * Phase wanted by each of the next 20 acquisitions, read cyclically through patternIndex.
	 */
	public int[] pattern;
	public int patternIndex;
	/**
	 * Percent chances for chooseColumn; the two direction chances drift from their bases, the rest
	 * stay fixed per level.
	 */
	public int baseChanceA, baseChanceB, directionChanceA, directionChanceB, nextPairChance, middlePairChance;
	public SpriteSheet[] pillarSheets;

	public LizardList(GameContext context) {
		super(context, 90);
		pattern = new int[20];
		pillarSheets = new SpriteSheet[3];
		pillarSheets[2] = new SpriteSheet(context, "/lizard_red.png", "/lizard_red.dat", true);
		pillarSheets[2].loadFlipped("/lizard_red.png", true);
		pillarSheets[2].loadRotated("/lizard_red.png", true);

		pillarSheets[1] = new SpriteSheet(context, "/lizard_yellow.png", "/lizard_yellow.dat", true);
		pillarSheets[1].loadFlipped("/lizard_yellow.png", true);
		pillarSheets[1].loadRotated("/lizard_yellow.png", true);

		pillarSheets[0] = new SpriteSheet(context, "/lizard_green.png", "/lizard_green.dat", true);
		pillarSheets[0].loadFlipped("/lizard_green.png", true);
		pillarSheets[0].loadRotated("/lizard_green.png", true);

		for (int i = 0; i < 30; i++) {
			// The try sits inside the loop, so a failure skips the rest of that trio while later
			// trios are still built.
			try {
				final PillarSprite g1 = new PillarSprite(context, pillarSheets[0]);
				g1.phase = 0;
				add(g1);
				final PillarSprite g2 = new PillarSprite(context, pillarSheets[1]);
				g2.phase = 1;
				add(g2);
				final PillarSprite g3 = new PillarSprite(context, pillarSheets[2]);
				g3.phase = 2;
				add(g3);
			} catch (final RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	public final void release() {
		pillarSheets[0].release();
		pillarSheets[1].release();
		pillarSheets[2].release();
		System.gc();
	}

	public final void advance(final int rate) {
		for (int i = 0, total = activeCount; i < total; i++) {
			final PillarSprite lizard = (PillarSprite) objects[i];
			final int y = lizard.getSpriteTop();
			final int height = lizard.getSpriteWidth();
			final int x = lizard.getSpriteLeft();
			final int width = lizard.getSpriteHeight();
			// A sprite goes back to the pool only when fully off screen, with 15 pixels of slack
			// on the left, not moving up, and not bouncing, waiting or returning.
			if ((y > context.getScreenHeight() || y + height < 0 || x > context.getScreenWidth() || x + width < -15)
					&& lizard.velY >= 0 && lizard.bouncing == false && lizard.waiting == false
					&& lizard.returning == false) {
				remove(lizard);
				i--;
				total--;
			}
			if (y < context.bottomY) {
				lizard.startDescent();
			}
			if (rate > 0) {
				lizard.advance(rate);
			} else if (lizard.velX != 0 && lizard.velY != 0) {
				lizard.advance(-rate);
			}
		}
	}

	public final void reset() {
		/**
		 * speed between 5 and 50 should be a function of level
		 */
		context.speedLimit = 5 + 5 * (context.level - 1);
		// Example: level 1 gives 5, level 10 gives 50, and level 12 would give 60 and is capped to
		// 50.
		if (context.speedLimit > 50) {
			context.speedLimit = 50;
		}
		context.shotsLeft = context.speedLimit;
		fillPattern();
		patternIndex = 0;
		computeChances();
		targetColumn = chooseColumn(context.nextRandom() % 6);
	}

	private void computeChances() {
		// Each chance falls 5 per level down to a floor: at level 5 they are 40, 60, 70 and 80,
		// and the floors 20, 30, 35 and 40 are reached at levels 9, 11, 12 and 13.
		baseChanceA = (60 - 5 * (context.level - 1));
		if (baseChanceA < 20) {
			baseChanceA = 20;
		}
		directionChanceA = baseChanceA;
		baseChanceB = 80 - (5 * (context.level - 1));
		if (baseChanceB < 30) {
			baseChanceB = 30;
		}
		directionChanceB = baseChanceB;
		nextPairChance = 90 - 5 * (context.level - 1);
		if (nextPairChance < 35) {
			nextPairChance = 35;
		}
		middlePairChance = 100 - 5 * (context.level - 1);
		if (middlePairChance < 40) {
			middlePairChance = 40;
		}
	}

	private final void fillPattern() {
		for (int i = 0; i < 20; i++) {
			pattern[i] = 0;
		}
		// from level 6 on, random slots get yellow (1) and later red (2) lizards
		if (context.level >= 6) {
			// Each block keeps drawing random slots until it has filled its quota of still-green
			// ones, so level 12 gives 5 yellow, 2 red and 13 green entries; at most 7 of 20 slots
			// are ever taken.
			int created = 0;
			while (true) {
				final int profile = context.nextRandom() % 20;
				if (created < 3) {
					if (pattern[profile] == 0) {
						pattern[profile] = 1;
						created++;
					}
				} else {
					break;
				}
			}
		}

		if (context.level >= 8) {

			int created = 0;
			while (true) {
				final int profile = context.nextRandom() % 20;
				if (created < 2) {
					if (pattern[profile] == 0) {
						pattern[profile] = 1;
						created++;
					}
				} else {
					break;
				}
			}
		}

		if (context.level > 10) {

			int created = 0;
			while (true) {
				final int profile = context.nextRandom() % 20;
				if (created < 1) {
					if (pattern[profile] == 0) {
						pattern[profile] = 2;
						created++;
					}
				} else {
					break;
				}
			}
		}
		if (context.level >= 12) {
			int created = 0;
			while (true) {
				final int profile = context.nextRandom() % 20;
				if (created < 1) {
					if (pattern[profile] == 0) {
						pattern[profile] = 2;
						created++;
					}
				} else {
					break;
				}
			}
		}
	}

	private int chooseColumn(final int current) {
		// Stage one keeps the current column with chance directionChanceA, lowering it by 10 each
		// time so repeated stays grow rarer; for example, at level 1 a roll of 37 is below 60,
		// keeps the column, and leaves 50.
		int a = context.nextRandom() % 100;
		if (a < directionChanceA) {
			directionChanceA -= 10;
			return current;
		}
		directionChanceA = baseChanceA;

		a = context.nextRandom() % 100;
		// Stage two moves to the other column of the same pair, such as 2 to 3 or 3 to 2, lowering
		// directionChanceB by 10 each time.
		if (a < directionChanceB) {
			directionChanceB -= 10;
			if ((current >> 1) << 1 == current) {
				return current + 1;
			}
			return current - 1;
		}
		directionChanceA = baseChanceA;
		directionChanceB = baseChanceB;

		a = context.nextRandom() % 100;
		// Columns pair up as 0-1, 2-3 and 4-5 by current >> 1, and this step goes to the nearest
		// column of a neighbouring pair, such as 1 to 2 or 3 to 4.
		if (a < nextPairChance) {
			switch (current >> 1) {
			case 0:
				return 2;
			case 1:
				if (current == 2) {
					return 1;
				}
				return 4;
			case 2:
				return 3;
			}
		} else {
			// Otherwise the middle columns jump to the far column beside them, 2 to 0 and 3 to 5.
			// The outer pairs jump to the middle pair with middlePairChance and to the opposite
			// pair otherwise: 0 goes to 3 or 4, 5 to 2 or 1.
			if (current == 2) {
				return 0;
			}
			if (current == 3) {
				return 5;
			}
			a = context.nextRandom() % 100;
			if (a < middlePairChance) {
				switch (current >> 1) {
				case 0:
					return 3;
				case 1:
					break;
				case 2:
					return 2;
				}
			} else {
				switch (current >> 1) {
				case 0:
					return 4;
				case 1:
					break;
				case 2:
					return 1;
				}
			}

		}
		return 0;
	}

	/**
	 * A color of -1 takes the next color from pattern; otherwise it looks for the given phase.
	 * Either way it gives up after size() tries, keeping whatever was last activated.
	 */
	public final Actor acquire(final int position, final int color) {
		PillarSprite nextLizard = (PillarSprite) activate();
		if (color == -1) {
			int count = 0;
			while (nextLizard != null && count < size()) {
				if (nextLizard.phase == pattern[patternIndex]) {
					break;
				}
				// A sprite of the wrong phase is handed back to the pool before another is
				// activated.
				remove(nextLizard);
				nextLizard = (PillarSprite) activate();
				count++;
			}
		} else if (nextLizard != null) {
			int count = 0;
			while (nextLizard.phase != color && count < size()) {
				remove(nextLizard);
				nextLizard = (PillarSprite) activate();
				count++;
			}
		}

		if (nextLizard != null) {
			// The index advances even when a color was forced, and wrapping back to 0 refills the
			// pattern, so each 20 acquisitions use a fresh random layout.
			patternIndex++;
			patternIndex %= 20;
			if (patternIndex == 0) {
				fillPattern();
			}

			nextLizard.setLane(position);
			// The next target column is chosen starting from the lane just used.
			targetColumn = chooseColumn(position);
			nextLizard.setAnim(0);
		}
		return nextLizard;
	}

	public final Actor findAt(final int x, final int y, final int width, final int height) {
		for (int i = 0, total = activeCount; i < total; i++) {
			final PillarSprite g = (PillarSprite) objects[i];
			if (g.isActive()) {
				int gX = g.getSpriteLeft();
				final int gY = g.getSpriteTop();
				int hh = g.getSpriteHeight() >> 1;
				int gW = g.getSpriteWidth();
				// Odd lanes are shifted right by half their height, and the test width is that
				// half height.
				if ((g.laneIndex & 1) == 1) {
					gX += hh;
				}
				if (g.landed) {
					// gW, taken from getSpriteWidth, bounds the y axis here, and landed sprites
					// keep only its upper half.
					gW = g.getSpriteWidth() >> 1;
				}
				final boolean collide = x < (gX + hh) && y < (gY + gW) && gX < (x + width) && gY < (y + height);
				if (collide) {
					return g;
				}
			}
		}
		return null;
	}
		
	public final void draw(final Graphics g, final int xOffset, final int yOffset) {
		for (int i = 0, total = activeCount; i < total; i++) {
			final PillarSprite g1 = (PillarSprite) objects[i];
			// Three passes draw every green sprite, then every yellow, then every red, so red ones
			// land on top where they overlap.
			if (g1.phase == 0) {
				g1.draw(g, xOffset, yOffset);
			}
		}
		for (int i = 0, total = activeCount; i < total; i++) {
			final PillarSprite g1 = (PillarSprite) objects[i];
			if (g1.phase == 1) {
				g1.draw(g, xOffset, yOffset);
			}
		}
		for (int i = 0, total = activeCount; i < total; i++) {
			final PillarSprite g1 = (PillarSprite) objects[i];
			if (g1.phase == 2) {
				g1.draw(g, xOffset, yOffset);
			}
		}
	}

	public final void tickAll() {
		for (int i = 0, total = activeCount; i < total; i++) {
			((PillarSprite) objects[i]).updateBounds();
			
		}
	}

	
	
}
