/**
 * Base of a block cipher that buffers input until a whole block is available.
 */
public class BufferedCipher
{
	protected byte[] buffer;
	protected int bufOff;
	protected BlockCipher cipher;
	protected boolean encrypting;

	protected BufferedCipher()
	{
	}

	/**
	 * Clears the buffer and restarts the underlying cipher.
	 */
	public void reset()
	{
		// Zeroing wipes any partial block still held; bufOff 0 then marks the buffer empty.
		for (int i = 0; i < buffer.length; i++)
		{
			buffer[i] = 0;
		}

		bufOff = 0;
		cipher.reset();
	}

	public int blockSize()
	{
		return cipher.getBlockSize();
	}
}
