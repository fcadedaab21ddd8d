/**
 * Adds and checks PKCS#7-style padding, where every pad byte holds the number of pad bytes.
 */
public final class Pkcs7Padding {

    public Pkcs7Padding() {
    }

    public final int pad(byte bytes[], int i) {
        byte padValue;
        // For a 16-byte block with data ending at index 13, bytes 13 to 15 become 3, and 3 is
        // returned.
        for (padValue = (byte) (bytes.length - i); i < bytes.length; i++)
            bytes[i] = padValue;

        return padValue;
    }

    public final int unpad(byte bytes[])
            throws InvalidCipherTextException {
        int i = bytes[bytes.length - 1] & 0xff;
        if (i > bytes.length || i == 0)
            throw new InvalidCipherTextException("pad block corrupted");
        for (int j = 1; j <= i; j++)
            if (bytes[bytes.length - j] != i)
                throw new InvalidCipherTextException("pad block corrupted");

        return i;
    }
}
