/**
 * This is an unchecked exception with an optional message.
 */
public class AppException extends RuntimeException {

    public AppException() {
    }

    public AppException(String s) {
        super(s);
    }
}
