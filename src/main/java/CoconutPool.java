/**
 * Pool of the bonus items thrown onto the columns, five of each kind: 4, 5 and 6 are worth 2000,
 * 3000 and 4000 points.
 */
public final class CoconutPool extends FallingPool {

	public CoconutPool(GameContext context) {
		// Kinds start at 4, after FallingPool's 0 to 3: coffee is 4, guitar 5, gun 6.
		super(context, 4, new SpriteSheet[] { context.coffeeSheet, context.guitarSheet, context.gunSheet });
	}
}
