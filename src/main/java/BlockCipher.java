/**
 * A cipher that works on one fixed-size block at a time.
 */
public interface BlockCipher {

    void init(boolean forEncryption, CipherParameters params) throws IllegalArgumentException;

    String getAlgorithmName();

    int getBlockSize();

    /**
     * Handles one block from in at inOff into out at outOff and returns the bytes written.
     */
    int processBlock(byte in[], int inOff, byte out[], int outOff)
            throws DataLengthException, IllegalStateException;

    void reset();
}
