/**
 * Marker for the parameters handed to a cipher's init; it declares nothing.
 */
public interface CipherParameters {
}
