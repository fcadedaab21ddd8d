/**
 * Cipher parameters with an initialisation vector; key holds the parameters for the wrapped cipher.
 */
public final class ParametersWithIv implements CipherParameters {

    public ParametersWithIv(CipherParameters key, byte iv[]) {
        this.key = key;
        // The iv array is held as given, so later writes to it show through.
        this.iv = iv;
    }

    public byte iv[];

    public CipherParameters key;
}
