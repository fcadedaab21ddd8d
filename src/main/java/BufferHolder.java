/**
 * Makes its buffer on first request and returns the same instance after that.
 */
public final class BufferHolder implements Callback {

	public Callback listener;
	private DigestRandom buffer;

	public final DigestRandom getBuffer() {
		if (buffer == null) {
			buffer = new DigestRandom();
		}

		return buffer;
	}
}
