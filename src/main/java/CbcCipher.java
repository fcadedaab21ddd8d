/**
 * Buffered block cipher with padding
 */
public final class CbcCipher extends BufferedCipher
{
	public Pkcs7Padding padding;

	/**
	 * Sizes the holding buffer to exactly one block of the wrapped cipher, so each full buffer is
	 * handled by one processBlock call.
	 */
	private CbcCipher(BlockCipher c, Pkcs7Padding padding)
	{
		cipher = c;
		this.padding = padding;
		buffer = new byte[cipher.getBlockSize()];
		bufOff = 0;
	}

	public CbcCipher(BlockCipher c)
	{
		this(c, new Pkcs7Padding());
	}

	/**
	 * Records the direction and clears buffered input before the wrapped cipher is initialised;
	 * parameters wrapped with a random source are unwrapped, and only the inner parameters reach
	 * the cipher.
	 */
	public final void init(boolean forEncryption, CipherParameters params)
			throws IllegalArgumentException
	{
		encrypting = forEncryption;
		reset();

		if (params instanceof ParametersWithRandom)
		{
			ParametersWithRandom p = (ParametersWithRandom) params;
			p.getRandom();
			cipher.init(forEncryption, p.parameters);
		} else
		{
			cipher.init(forEncryption, params);
		}
	}

	/**
	 * Counts the bytes a following doFinal writes after len more input: an encryption that ends on
	 * a block boundary adds a whole padding block, and any other total rounds up to a block. With
	 * 16-byte blocks, 32 bytes while encrypting give 48, and 20 bytes give 32.
	 */
	public final int getOutputSize(int len)
	{
		int total = len + bufOff;
		int leftOver = total % buffer.length;

		if (leftOver == 0)
		{
			if (encrypting)
			{
				return total + buffer.length;
			}

			return total;
		}

		return total - leftOver + buffer.length;
	}

	/**
	 * Bytes processBytes would emit for len more input; a whole buffered block is always held back
	 * for doFinal, so with 16-byte blocks 32 bytes give 16 and 40 give 32.
	 */
	public final int getUpdateOutputSize(int len)
	{
		int total = len + bufOff;
		int leftOver = total % buffer.length;

		if (leftOver == 0)
		{
			return total - buffer.length;
		}

		return total - leftOver;
	}

	public final int processBytes(byte[] in, int inOff, int len, byte[] out,
			int outOff) throws DataLengthException, IllegalStateException
	{
		if (len < 0)
		{
			throw new IllegalArgumentException(
					"Can't have a negative input length!");
		}

		int blockSize = blockSize();
		// Checks the output room before any state changes, so a short output buffer leaves the
		// buffered input untouched.
		int length = getUpdateOutputSize(len);

		if (length > 0)
		{
			if ((outOff + length) > out.length)
			{
				throw new DataLengthException("output buffer too short");
			}
		}

		int resultLen = 0;
		int gapLen = buffer.length - bufOff;

		// The strict comparisons keep the last full block in the buffer: with 16-byte blocks, an
		// empty buffer and 40 bytes, two blocks are written and 8 bytes stay buffered; with 32
		// bytes, one block is written and 16 stay.
		if (len > gapLen)
		{
			System.arraycopy(in, inOff, buffer, bufOff, gapLen);

			resultLen += cipher.processBlock(buffer, 0, out, outOff);

			bufOff = 0;
			len -= gapLen;
			inOff += gapLen;

			while (len > buffer.length)
			{
				resultLen += cipher.processBlock(in, inOff, out, outOff
						+ resultLen);
				len -= blockSize;
				inOff += blockSize;
			}
		}

		System.arraycopy(in, inOff, buffer, bufOff, len);

		bufOff += len;

		return resultLen;
	}

	/**
	 * When encrypting, a full buffer is flushed first and the padded block follows, so up to two
	 * blocks are written; when decrypting, exactly one full buffered block is needed, decrypted in
	 * place, and the count returned by unpad is taken off before copying out.
	 */
	public final int doFinal(byte[] out, int outOff)
			throws DataLengthException, IllegalStateException, InvalidCipherTextException
	{
		int blockSize = cipher.getBlockSize();
		int length = 0;

		if (encrypting)
		{
			if (bufOff == blockSize)
			{
				if ((outOff + 2 * blockSize) > out.length)
				{
					reset();
					throw new DataLengthException("output buffer too short");
				}

				length = cipher.processBlock(buffer, 0, out, outOff);
				bufOff = 0;
			}

			padding.pad(buffer, bufOff);
			length += cipher.processBlock(buffer, 0, out, outOff + length);
			reset();
		} else
		{
			if (bufOff == blockSize)
			{
				length = cipher.processBlock(buffer, 0, buffer, 0);
				bufOff = 0;
				try
				{
					// reset sits in the finally block, so the buffer is cleared even when unpad
					// rejects the block.
					length -= padding.unpad(buffer);
					System.arraycopy(buffer, 0, out, outOff, length);
				} finally
				{
					reset();
				}
			} else
			{
				reset();
				throw new DataLengthException("last block incomplete in decryption");
			}
		}

		return length;
	}
}
