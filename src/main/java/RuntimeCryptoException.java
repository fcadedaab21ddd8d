/**
 * This is an unchecked exception with an optional message.
 */
public class RuntimeCryptoException extends RuntimeException {

    /**
     * Unchecked, so cipher methods can throw it without declaring it.
     */
    public RuntimeCryptoException() {
    }

    public RuntimeCryptoException(String s) {
        super(s);
    }
}
