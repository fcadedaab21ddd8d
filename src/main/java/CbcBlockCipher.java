/**
 * Adds cipher block chaining to any BlockCipher: each block is XORed with the previous ciphertext
 * block, and the IV stands in for the first one. init records the direction and IV, then calls
 * reset, which reloads feedback from the IV. processBlock must then see blocks in stream order,
 * because feedback carries state from one call to the next.
 */
public final class CbcBlockCipher
        implements BlockCipher {

    public CbcBlockCipher(BlockCipher cipher) {
        this.cipher = null;
        this.cipher = cipher;
        blockSize = cipher.getBlockSize();
        iv = new byte[blockSize];
        feedback = new byte[blockSize];
        savedCipher = new byte[blockSize];
    }

    public final void init(boolean forEncryption, CipherParameters params)
            throws IllegalArgumentException {
        encrypting = forEncryption;
        if (params instanceof ParametersWithIv) {
            ParametersWithIv parametersWithIV = (ParametersWithIv) params;
            byte paramsIv[] = parametersWithIV.iv;
            // The IV must be exactly one block long; it is copied, so later changes to the
            // caller's array have no effect.
            if (paramsIv.length != blockSize)
                throw new IllegalArgumentException("initialisation vector must be the same length as block size");
            System.arraycopy(paramsIv, 0, iv, 0, paramsIv.length);
            reset();
            cipher.init(forEncryption, parametersWithIV.key);
        } else {
            // Without an IV parameter, iv keeps its earlier contents and the chain restarts from
            // them.
            reset();
            cipher.init(forEncryption, params);
        }
    }

    public final String getAlgorithmName() {
        return (new StringBuffer(String.valueOf(cipher.getAlgorithmName()))).append("/CBC").toString();
    }

    public final int getBlockSize() {
        return cipher.getBlockSize();
    }

    public final int processBlock(byte in[], int inOff, byte out[], int outOff)
            throws DataLengthException, IllegalStateException {
        return encrypting ? encryptBlock(in, inOff, out, outOff) : decryptBlock(in, inOff, out, outOff);
    }

    public final void reset() {
        System.arraycopy(iv, 0, feedback, 0, iv.length);
        cipher.reset();
    }

    private int encryptBlock(byte in[], int inOff, byte out[], int outOff)
            throws DataLengthException, IllegalStateException {
        if (inOff + blockSize > in.length)
            throw new DataLengthException("input buffer too short");
        // Plaintext is XORed into feedback in place and the result encrypted; the ciphertext is
        // then copied back as the next block's feedback.
        for (int i = 0; i < blockSize; i++)
            feedback[i] ^= in[inOff + i];

        int length = cipher.processBlock(feedback, 0, out, outOff);
        System.arraycopy(out, outOff, feedback, 0, feedback.length);
        return length;
    }

    private int decryptBlock(byte in[], int inOff, byte out[], int outOff)
            throws DataLengthException, IllegalStateException {
        if (inOff + blockSize > in.length)
            throw new DataLengthException("input buffer too short");
        // The ciphertext is saved first, so decrypting in place, with out overlapping in, does not
        // lose the feedback for the next block.
        System.arraycopy(in, inOff, savedCipher, 0, blockSize);
        int length = cipher.processBlock(in, inOff, out, outOff);
        for (int i = 0; i < blockSize; i++)
            out[outOff + i] ^= feedback[i];

        // Swapping makes this block's ciphertext the new feedback without allocating; the old
        // buffer is overwritten by the next save.
        byte temp[] = feedback;
        feedback = savedCipher;
        savedCipher = temp;
        return length;
    }

    private byte iv[];

    private byte feedback[];

    private byte savedCipher[];

    private int blockSize;

    private BlockCipher cipher;

    private boolean encrypting;
}
