/**
 * Checked exception with an optional message; InvalidCipherTextException extends it.
 */
public class CryptoException extends Exception {

    public CryptoException() {
    }

    public CryptoException(String s) {
        super(s);
    }
}
