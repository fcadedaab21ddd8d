/**
 * Thrown when the data handed to a cipher, or the room for its output, has the wrong length.
 */
public final class DataLengthException extends RuntimeCryptoException
{
	/**
	 * Unchecked through RuntimeCryptoException, so code that throws it need not declare it.
	 */
	public DataLengthException()
	{
	}
	
	public DataLengthException(String message)
	{
		super(message);
	}
}
