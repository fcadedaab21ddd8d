/**
 * Thrown when a decrypted message is not validly padded.
 */
public final class InvalidCipherTextException extends CryptoException {
    /**
     * Checked through CryptoException, so callers of cbc must catch or declare it.
     */
    public InvalidCipherTextException() {
        super();
    }
	
    public InvalidCipherTextException( String s ) {
        super( s );
    }
}
