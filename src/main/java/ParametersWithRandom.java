/**
 * Makes its random source on first request and returns the same instance after that.
 */
public final class ParametersWithRandom implements CipherParameters {

	/**
	 * Holds the wrapped parameters; getRandom never reads them.
	 */
	public CipherParameters parameters;
	private DigestRandom random;

	public final DigestRandom getRandom() {
		if (random == null) {
			random = new DigestRandom();
		}

		return random;
	}
}
