/**
 * Base of an MD-style digest: bytes are gathered into 4-byte words and handed to the subclass, and
 * the byte count gives the message length for the final padding.
 */
public abstract class Digest
{
    private byte[] wordBuffer = new byte[4];
    private int wordOff;
    private long byteCount;

    protected Digest()
    {
    }

    public void update(byte in)
    {
        // Each full 4-byte word goes to addWord at once, and the buffer is then reused.
        wordBuffer[wordOff++] = in;
        if(wordOff == wordBuffer.length)
        {
            addWord(wordBuffer, 0);
            wordOff = 0;
        }
        byteCount++;
    }

    public void update(byte[] in, int inOff, int len)
    {
        for(int i = 0; i < len; i++)
        {
            update(in[inOff + i]);
        }
    }

    /**
     * Appends 0x80, then zeros up to a word boundary, then the bit length, and compresses the
     * last block.
     */
    public void padMessage()
    {
        // Taken before the padding, because update counts the padding bytes too; 3 data bytes give
        // 24.
        long bitLength = byteCount << 3;

        update((byte)0x80);
        // Zeros only complete the word holding 0x80: after 3 data bytes, 0x80 fills the word and
        // no zeros follow.
        while(wordOff != 0)
        {
            update((byte)0);
        }
        finishLength(bitLength);
        processBlock();
    }

    public void reset()
    {
        byteCount = 0;
        wordOff = 0;
        for(int i = 0; i < wordBuffer.length; i++)
        {
            wordBuffer[i] = 0;
        }
    }

    protected abstract void addWord(byte[] in, int inOff);

    protected abstract void finishLength(long bitLength);

    protected abstract void processBlock();
}
