/**
 * This is a checked exception with an optional message.
 */
public class AppException2 extends Exception {

    public AppException2() {
    }

    public AppException2(String s) {
        super(s);
    }
}
