/**
 * Exception type for load failures, with or without a message.
 */
public final class LoadException extends AppException
{
	public LoadException()
	{
	}
	
	public LoadException(String message)
	{
		super(message);
	}
}
