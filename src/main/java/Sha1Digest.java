/**
 * SHA-1 message digest.
 */
public final class Sha1Digest extends Digest
{
    /**
     * h0 to h4 carry the hash state between blocks. words holds the block's 16 input words and
     * then its 80-word schedule, and wordCount counts the words filled so far.
     */
    private int h0, h1, h2, h3, h4;
    private int[] words = new int[80];
    private int wordCount;
    
    public Sha1Digest()
    {
        reset();
    }
    
    public static int getDigestLength()
    {
        return 20;
    }
    
    /**
     * Packs four bytes from inOff into one big-endian word; the sixteenth word completes a 64-byte
     * block, which is processed at once.
     */
    public final void addWord(byte[] in, int inOff)
    {
        words[wordCount] = (in[inOff] & 0xff) << 24 | (in[inOff + 1] & 0xff) << 16 | (in[inOff + 2] & 0xff) << 8 | (in[inOff + 3] & 0xff);
        wordCount++;
        if(wordCount == 16)
        {
            processBlock();
        }
    }
    
    private static void writeInt(int n, byte[] out, int outOff)
    {
        out[outOff] = (byte)(n >>> 24);
        out[outOff + 1] = (byte)(n >>> 16);
        out[outOff + 2] = (byte)(n >>> 8);
        out[outOff + 3] = (byte)n;
    }
    
    public final void finishLength(long bitLength)
    {
        // Words 14 and 15 must hold the length, so with more than 14 words filled the block is
        // processed first, which zeroes words and wordCount. This method does not process the
        // final block.
        if(wordCount > 14)
        {
            processBlock();
        }
        words[14] = (int)(bitLength >>> 32);
        // The high 32 bits of the length go in word 14 and the low 32 bits in word 15.
        words[15] = (int)(bitLength & ~0);
    }
    
    /**
     * Finishes with padMessage from Digest, then writes the five state words big-endian as 20
     * bytes from outOff. It then resets so the object can hash again, and returns 20.
     */
    public final int doFinal(byte[] out, int outOff)
    {
        padMessage();
        
        writeInt(h0, out, outOff);
        writeInt(h1, out, outOff + 4);
        writeInt(h2, out, outOff + 8);
        writeInt(h3, out, outOff + 12);
        writeInt(h4, out, outOff + 16);
        
        reset();
        return 20;
    }
    
    /*
     * reset the chaining variables
     */
    
    public final void reset()
    {
        // Restores the initial state and clears the buffer; the constructor and doFinal both call
        // it.
        super.reset();
        h0 = 0x67452301;
        h1 = 0xefcdab89;
        h2 = 0x98badcfe;
        h3 = 0x10325476;
        h4 = 0xc3d2e1f0;
        wordCount = 0;
        
        for(int i = 0; i != words.length; i++)
        {
            words[i] = 0;
        }
    }
    
    // f(u;v;w) = if u then v else w - for 0 <= t <= 19
    private static int choose(int u, int v, int w)
    {
        return (u & v) | ((~u) & w);
    }
    
    // f(u;v;w) = u xor v xor w - for 20 <= t <= 39
    private static int parity(int u, int v, int w)
    {
        return u ^ v ^ w;
    }
    
    // f(u;v;w) = (u and v) or (u and w) or (v and w) - for 40 <= t <= 59 
    private static int majority(int u, int v, int w)
    {
        return (u & v) | (u & w) | (v & w);
    }
    
    private static int rotateLeft(int n, int rotBits)
    {
        // Valid for rotBits from 1 to 31.
        return (n << rotBits) | (n >>> (32 - rotBits));
    }
    
    public final void processBlock()
    {
        
        // Expands the 16 input words to 80; each new word is the rotated XOR of four earlier ones.
        for(int j = 16; j <= 79; ++j)
        {
            words[j] = rotateLeft(words[j - 3] ^ words[j - 8] ^ words[j - 14] ^ words[j - 16], 1);
        }
        
        int a = h0;
        int b = h1;
        int c = h2;
        int d = h3;
        int e = h4;
        
        // round 1
        for(int j = 0; j <= 19; j++)
        {
            // Every addition wraps modulo 2^32 through int overflow.
            int t = rotateLeft(a, 5) + choose(b, c, d) + e + words[j] + 1518500249;
            
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = t;
        }
        
        // round 2
        for(int j = 20; j <= 39; j++)
        {
            int t = rotateLeft(a, 5) + parity(b, c, d) + e + words[j] + 1859775393;
            
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = t;
        }
        
        // round 3
        for(int j = 40; j <= 59; j++)
        {
            int t = rotateLeft(a, 5) + majority(b, c, d) + e + words[j] - 1894007588;
            
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = t;
        }
        
        // round 4
        for(int j = 60; j <= 79; j++)
        {
            int t = rotateLeft(a, 5) + parity(b, c, d) + e + words[j] - 899497514;
            
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = t;
        }
        
        // Adding the round result to the previous state chains this block onto the earlier ones.
        h0 += a;
        h1 += b;
        h2 += c;
        h3 += d;
        h4 += e;
        
        //
        // reset the offset and clean out the word buffer.
        //
        wordCount = 0;
        // Because words are zeroed, a partly filled block starts from zero in every slot that is
        // not written.
        for(int i = 0; i != words.length; i++)
        {
            words[i] = 0;
        }
    }
}
